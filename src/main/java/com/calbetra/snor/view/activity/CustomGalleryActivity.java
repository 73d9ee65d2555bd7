package com.calbetra.snor.view.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calbetra.snor.R;
import com.calbetra.snor.core.adapter.PictureGalleryAdapter;
import com.calbetra.snor.core.adapter.VideoGalleryAdapter;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.service.BluetoothService;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.MediaUtils;
import com.calbetra.snor.view.Items.FileItem;
import com.calbetra.snor.view.Items.FileItemView;
import com.calbetra.snor.view.base.BaseActivity;
import com.calbetra.snor.view.application.SnorApplication;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder browser over external storage in one of two modes, read from the "custom_gallery" extra.
 * When true it lists videos starting in Movies and returns the tapped files under "videoList".
 * When false it lists images starting in Pictures and returns the open folder under "folderName".
 * While visible it keeps BluetoothService started and bound.
 */
public class CustomGalleryActivity extends BaseActivity  implements Handler.Callback {

    //Constant used to request permissions.
    private int permissionRequestCode = 103;

    //Path to directory where images/videos are loaded from.
    private String currentPath = Environment.getExternalStorageDirectory().getPath();

    //Default path to root directory. Used when directory is empty or there's no access to gallery folder.
    private String rootPath = Environment.getExternalStorageDirectory().getPath();

    //ListView element which is used to display images/videos/folders.
    private ListView listView = null;

    //Textview to display empty folder message.
    private TextView emptyView;

    // Button to confirm selection.
    private Button okButton = null;

    // Button to cancel selection and exit from activity.
    private Button cancelButton = null;

    //ImageView to return to root directory.
    private ImageView returnButton = null;

    //List of items of current directory.
    private List<FileItem> items = null;

    //Indexes of selected items
    private ArrayList<Integer> selectedPositions;

    //Adapter used to show elements(folders, files, etc) of current directory.
    private BaseAdapter adapter = null;

    // True if custom gallery is running, false otherwise.
    private boolean isCustomGallery = false;

    //True if bound to background Bluetooth service.
    private boolean serviceBound = false;

    //Defines callbacks for service binding, passed to bindService().
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;
            BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
            CustomGalleryActivity.this.service = binder.getService();
            // isDebug resumes even when already connected or connecting. Otherwise only an
            // idle connection is resumed.
            if (AppState.isDebug) {
                if (CustomGalleryActivity.this.service != null) {
                    CustomGalleryActivity.this.service.resumeConnection();
                }
            } else {
                if (CustomGalleryActivity.this.service != null && !getConnectionManager().isConnected() && !getConnectionManager().isConnecting()) {
                    CustomGalleryActivity.this.service.resumeConnection();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            logMessage("Service is disconnected");
            serviceBound = false;
            // Cleared so the lifecycle methods skip service calls until the binding connects
            // again.
            CustomGalleryActivity.this.service = null;
        }
    };

    //Bluetooth service which reconnects Bluetooth connection to camera.
    private BluetoothService service;

    //Allows to load all directory elements(folders, images/videos) which were filtered.
    private List<FileItem> loadItems(String rootPath) {
        List<FileItem> items = new ArrayList<FileItem>();

        //Creates filter which keeps only folders and media files of the current mode.
        FileFilter filter;
        //Check parameter received in getIntent()
        if (isCustomGallery) {
            //Extends FileFilter, to receive only video files from specified path.
            filter = new MediaUtils.VideoFileFilter();
        } else {
            //Extends FileFilter, to receive only image files from specified path.
            filter = new MediaUtils.ImageFileFilter();
        }
        //List of directory objects which were filtered.
        File[] files = new File(rootPath).listFiles(filter);

        //If gallery folder (Pictures or Movies) is not created.
        if (files == null) {
            // This is the rootPath field, which the parameter of the same name shadows. listFiles
            // returns null when the folder is missing or unreadable, so the storage root is listed
            // instead.
            files = new File(this.rootPath).listFiles(filter);
            currentPath = this.rootPath;
        }
        // An unreadable storage root, as without storage permission, shows as empty.
        if (files == null) {
            files = new File[0];
        }

        for (File file : files) {
            // Items keep the order listFiles returns, which is unspecified. A list position only
            // means something for the list it was taken from.
            items.add(new FileItem(file.getAbsolutePath(), file.getName(), file.isDirectory()));
        }
        //Check amount of files.
        if (items.size() <= 0) {
            //Set empty folder message visible.
            emptyView.setVisibility(View.VISIBLE);
            //Set list of items invisible.
            listView.setVisibility(View.INVISIBLE);
        } else {
            //Set empty folder message invisible.
            emptyView.setVisibility(View.INVISIBLE);
            //Set list of items visible.
            listView.setVisibility(View.VISIBLE);
        }
        return items;
    }

    //Create list of selected file paths(based on provided list of files).
    //@param items List of items of current directory.
    //@return List of selected file paths.
    private List<String> getSelectedFilePaths(List<FileItem> items) {
        // Indexes are positions in the items list shown when they were tapped. The result follows
        // tap order: taps on rows 3 then 1 give the path of 3 followed by the path of 1.
        List<String> newItems = new ArrayList<String>();
        //Go through selected items by index(=position).
        for (int i : selectedPositions ){
            //Add complete path of selected item.
            newItems.add(items.get(i).getPath());
        }
        return newItems;
    }

    //Hides the top bar with status, back button.
    private void hideSystemUi() {
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly without clearing these flags. The
        // listener below covers cases where the system clears them anyway.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-applies the same three flags whenever the FULLSCREEN bit has been
                        // cleared.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            //Hide system bars again once they became visible.
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
    }

    //Checks if service is running.
    // @param serviceClass Class name of service
    // @return True if service is running, false otherwise.
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list. Services are matched by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //Creates list file paths adhering to file filter.
    private ArrayList<String> getFilePaths(List<FileItem> items) {
        ArrayList<String> newItems = new ArrayList<String>();
        //Go through all items received from selected directory.
        for (FileItem element : items) {
            //Check if item is not a folder.
            if (!element.isDirectory()) {
                //Add complete path of item.
                newItems.add(element.getPath());
            }
        }
        return newItems;
    }

    //Setup buttons and it's listeners.
    private void setupPictureButtons() {
        //Set up OK button with listener.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so the onStop that follows finish() leaves the Bluetooth service
                // running. onStop sets it back to true.
                AppState.stopServiceOnStop = false;
                //Return selected folder to the calling activity.
                File file = new File(currentPath);
                // A result is returned only if the open folder holds at least one file that passes
                // the filter. Otherwise the activity finishes without setResult, so the caller
                // gets RESULT_CANCELED.
                if (getFilePaths(items).size() > 0) {
                    Intent intent = new Intent();
                    // The folder path is returned, not the individual files in it.
                    intent.putExtra("folderName", file.getAbsolutePath());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_folder_msg), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        //Set up cancel button with listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to previous activity.
                onBackPressed();
            }
        });

        //Set up return button with listener.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the storage root, not to the Pictures folder opened first.
                refreshItems();
            }
        });
    }

    /*
     * Prints message with current class name to log.
     * @param message String to print.
     */
    private void logMessage(String message) {
        Log.i("AppLog", this.getClass().getSimpleName() + " " + message);
    }

    //Loads root directory elements(folders,files) and updates data set of elements displayed.
    private void refreshItems() {
        currentPath = rootPath;
        items = loadItems(rootPath);
        selectedPositions.clear();
        // The cast has to match the adapter chosen in onCreate from the same flag.
        if (isCustomGallery) {
            ((VideoGalleryAdapter) adapter).updateItems(items);
        } else {
            ((PictureGalleryAdapter) adapter).updateItems(items);
        }
        listView.smoothScrollToPosition(0);
    }

    //Setup buttons and it's listeners.
    private void setupVideoButtons() {
        //Set up OK button with listener.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in picture mode, this keeps the service running across the finish() below.
                AppState.stopServiceOnStop = false;
                //Get list of selected file paths to pass back to the calling activity.
                List<String> paths = getSelectedFilePaths(items);
                //Check number of selected items and go back.
                if (paths.size() > 0) {
                    Intent intent = new Intent();
                    // Put list of selected file paths into intent.
                    intent.putStringArrayListExtra("videoList", (ArrayList<String>) paths);
                    // Set resultCode as Activity.RESULT_OK.
                    setResult(RESULT_OK, intent);
                    // Finish CustomGalleryActivity.
                    finish();
                } else {
                    //Show the message if folder is empty.
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_folder_msg), Toast.LENGTH_LONG).show();
                }
            }
        });

        //Set up cancel button with listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Keep the service running while returning to the previous activity.
                AppState.stopServiceOnStop = false;
                //Return to previous activity.
                onBackPressed();
            }
        });

        //Set up return button with listener.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshItems();
            }
        });
    }

    //Setup list listener.
    private void setupListListener() {
        //Set adapter to listView
        listView.setAdapter(adapter);

        //Set on click listener on listItem
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Files can be selected only in video mode. In picture mode only folder taps do
                // anything, and folder taps navigate in both modes by replacing items.
                if (isCustomGallery) {
                    //Check currently selected items are not folders.
                    if (!items.get(position).isDirectory()) {
                        //Check if current position exist in table of selected positions.
                        if (((VideoGalleryAdapter) adapter).selectedPositions.indexOf(position) > -1) {
                            //Removes position value from list of selected items.
                            ((VideoGalleryAdapter) adapter).selectedPositions.remove(Integer.valueOf(position));
                            //Unselect item.
                            ((FileItemView) view).setItemSelected(false);
                            // Integer.valueOf makes this remove(Object), which deletes the value.
                            // remove(int) would drop whatever sits at that index, so position 5 in
                            // a two-element list would throw.
                            selectedPositions.remove(Integer.valueOf(position));
                        } else {
                            //Add current position to table of selected positions.
                            ((VideoGalleryAdapter) adapter).selectedPositions.add(position);
                            //Select item.
                            ((FileItemView) view).setItemSelected(true);
                            selectedPositions.add(position);
                        }
                    }
                }
                // Check currently selected items are folders.
                if (items.get(position).isDirectory()) {
                    //Set path of current directory.
                    currentPath = items.get(position).getPath();
                    //Update list of items with selected directory items.
                    items = loadItems(items.get(position).getPath());
                    selectedPositions.clear();
                    if (isCustomGallery) {
                        ((VideoGalleryAdapter) adapter).updateItems(items);
                    } else {
                        ((PictureGalleryAdapter) adapter).updateItems(items);
                    }
                    //Move selector to start position.
                    listView.smoothScrollToPosition(0);
                }
            }
        });
    }

    //Return instance of ConnectionManager class.
    // @return instance of ConnectionManager class.
    private ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    //Method used for audio permission.
    //Starts audio directly up to API 21, otherwise requests RECORD_AUDIO permission.
    private void requestAudioPermission() {
        //Checks Android API level.
        if (Build.VERSION.SDK_INT <= 21) {
            // Up to API 21 audio starts without a request. From API 22 on,
            // onRequestPermissionsResult starts it if granted. In both cases service may still be
            // null if the binding has not connected.
            if (service != null) {
                service.startAudio();
            }
        } else {
            //Request RECORD_AUDIO permission from user
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, permissionRequestCode);
        }
    }

    //Enables handleMessage() in current class.
    @Override
    public boolean handleMessage(Message msg) {
        // This activity is registered as the application callback in onCreate. Only what == 25 is
        // handled, logged as a permission request.
        switch (msg.what) {
            // Request for audio permission.
            case 25:
                Log.i("AppLog", "MESSAGE_REQUEST_PERMISSION: ");//handle requestAudioPermission()
                requestAudioPermission();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    //This is called when user presses back button and the activity is destroyed.
    @Override
    public void onBackPressed() {
        //Keep the service running while returning to the previous activity.
        AppState.stopServiceOnStop = false;
        super.onBackPressed();
    }

    //Initializes the activity.
    //@param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_folders);

        Fabric.with(this, new Crashlytics());

        //Disables screen sleeping & screen off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Get list view reference.
        listView = (ListView) findViewById(R.id.custom_gallery_gridView);
        //Get empty folder view reference.
        emptyView = (TextView) findViewById(R.id.emptyTextView);
        //Gets view reference.
        okButton = (Button) findViewById(R.id.custom_gallery_ok_button);
        cancelButton = (Button) findViewById(R.id.custom_gallery_cancel_button);
        returnButton = (ImageView) findViewById(R.id.returnImageView);

        emptyView.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);

        //Read gallery mode from the intent.
        isCustomGallery = getIntent().getBooleanExtra("custom_gallery", false);
        // The mode must be read before the adapter and buttons are set up, since both depend on
        // it. The folder name is appended to the storage root path, giving the root plus "/Movies"
        // or "/Pictures".
        if (isCustomGallery) {
            //Add folder name Movies to current path.
            currentPath += "/Movies";
            //Initialise video adapter.
            adapter = new VideoGalleryAdapter(this);
            //Setup video mode buttons.
            setupVideoButtons();
        } else {
            //Add folder name Pictures to current path.
            currentPath += "/Pictures";
            //Initialise picture adapter.
            adapter = new PictureGalleryAdapter(this);
            //Setup photo mode buttons.
            setupPictureButtons();
        }
        //Setup Click listener on list item.
        setupListListener();

        // Update list of items with items from current directory.
        items = loadItems(currentPath);
        // setupListListener attached the adapter before items existed, and this fills it.
        // selectedPositions is created after this, but taps are delivered only after onCreate
        // returns.
        if (isCustomGallery) {
            ((VideoGalleryAdapter) adapter).updateItems(items);
        } else {
            ((PictureGalleryAdapter) adapter).updateItems(items);
        }

        //Set activity callback to return data to
        ((SnorApplication) this.getApplication()).setCallback(this);
        //Initialise arrayList.
        selectedPositions = new ArrayList<Integer>();
    }

    //Is called as part of the activity lifecycle when an activity is going into the background.
    @Override
    protected void onPause() {
        super.onPause();
        // Static flag shared with the other activities; it is set again in onResume.
        AppState.isActivityResumed = false;
    }

    /*
     * Starts audio if the audio permission was granted.
     *
     * @param requestCode  int with permission request code.
     * @param permissions  String[] array with permission names.
     * @param grantResults int[] array with permission grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked because only RECORD_AUDIO is requested. grantResults is
        // empty when the request was interrupted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Checks if response is for RECORD_AUDIO permission and permission is granted.
        if (requestCode == permissionRequestCode &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // service is null until the binding connects; a grant arriving before then does not
            // start audio.
            if (service != null) {
                service.startAudio();
            }
        }
    }

    //Is called as part of the activity lifecycle when an activity is coming to the foreground.
    @Override
    protected void onResume() {
        super.onResume();
        AppState.isActivityResumed = true;
        // Unlike onServiceConnected, a connection still in progress also gets resumeConnection
        // here.
        if (service != null) {
            if (!getConnectionManager().isConnected()) {
                service.resumeConnection();
            }
        }
    }

    //Is called when the activity becomes visible to the user.
    @Override
    protected void onStart() {
        super.onStart();
        //Hides the top bar with status, back button.
        hideSystemUi();
        // Monitors Bluetooth event.
        if (isServiceRunning(BluetoothService.class)) {
            // Intent which is sent to BluetoothService to monitor Bluetooth Connection.
            Intent intent = new Intent(this, BluetoothService.class);
            // Bind this activity to BluetoothService.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent intent = new Intent(this, BluetoothService.class);
            // Starting before binding keeps the service alive after unbindService in onStop. A
            // service that is only bound would be destroyed once unbound.
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    //Is called when the activity is no longer visible.
    @Override
    protected void onStop() {
        super.onStop();
        AppState.isActivityStarted = false;
        if (service != null) {
            // The flag is true unless the leaving path cleared it (back, cancel, OK). So the
            // service is stopped only when the activity is left some other way, such as going
            // home.
            if (AppState.stopServiceOnStop) {
                //Stop the service work when leaving the app.
                service.stop();
            }
        }
        // Reset so the next stop stops the service unless a path clears it again.
        AppState.stopServiceOnStop = true;
        // Unbind the ServiceConnection, this prevents a leak.
        if (serviceBound) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // hence the flag.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
