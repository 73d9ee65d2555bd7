package com.calbetra.snor.view.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.github.barteksc.pdfviewer.PDFView;
import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.service.BluetoothService;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.view.base.BaseActivity;
import com.calbetra.snor.view.application.SnorApplication;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

/**
 * Activity showing the help manual.
 * */
public class ManualActivity extends BaseActivity implements Handler.Callback {

    /**
     * Null until the binding connects, and again after it drops, so every use checks for null.
     */
    private BluetoothService service;
    /**
     * Matched in onRequestPermissionsResult to recognise the RECORD_AUDIO answer.
     */
    private int permissionRequestCode = 103;
    //True if bound to background Bluetooth service.
    private boolean serviceBound = false;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;
            BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
            ManualActivity.this.service = binder.getService();
            // isDebug resumes unconditionally. Otherwise resumeConnection runs only when
            // neither connected nor connecting.
            if (AppState.isDebug) {
                if (ManualActivity.this.service != null) {
                    ManualActivity.this.service.resumeConnection();
                }
            } else {
                if (ManualActivity.this.service != null && !getConnectionManager().isConnected()&& !getConnectionManager().isConnecting()) {
                    ManualActivity.this.service.resumeConnection();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            logMessage("Service is disconnected");
            serviceBound = false;
            ManualActivity.this.service = null;
        }
    };

    //Hides the top bar with status, back button.
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            //Hide system bars again once they became visible.
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
    }

    // Prints message with current class name to log.
    private void logMessage(String message) {
        Log.i("AppLog", this.getClass().getSimpleName() + " " + message);
    }

    //Checks if service is running.
    //@param serviceClass Class name of service
    //@return True if service is running, false otherwise.
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //Returns instance of ConnectionManager class.
    //@return instance of ConnectionManager class.
    private ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    //Method used for audio permission.
    //Starts audio directly up to API 21, otherwise requests RECORD_AUDIO permission.
    private void requestAudioPermission() {
        //Checks Android API level.
        if (Build.VERSION.SDK_INT <= 21) {
            // Up to API 21 audio starts at once. Later levels go through the permission request
            // and onRequestPermissionsResult.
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
        //Go to previous activity.
        super.onBackPressed();
    }

    //Initializes the activity.
    //@param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        Fabric.with(this, new Crashlytics());

        //Disables screen sleeping & screen off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Button closeButton = (Button) findViewById(R.id.manual_close_button);
        closeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to previous activity.
                onBackPressed();
            }
        });

        ((SnorApplication) this.getApplication()).setCallback(this);

        // One zoom value per screen size bucket: 2.2 on xlarge screens, 2.4 on all others.
        float nominalZoom;
        if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            nominalZoom = 2.2F;
        } else {
            nominalZoom = 2.4F;
        }
        PDFView pdfView = (PDFView) findViewById(R.id.manual_web_view);
        // Min, mid and max all get the same value, so the zoom range collapses to that one level.
        pdfView.setMinZoom(nominalZoom);
        pdfView.setMidZoom(nominalZoom);
        pdfView.setMaxZoom(nominalZoom);
        // Only languages starting with "ru" get help_ru.pdf; every other locale gets help.pdf.
        if (Locale.getDefault().getLanguage().toLowerCase().startsWith("ru")) {
            pdfView.a("help_ru.pdf")
                    .d(false)
                    .b(true)
                    .a(0)
                    .c(false)
                    .a((String)null)
                    .a((com.github.barteksc.pdfviewer.c.a)null)
                    .a(true)
                    .a();
            pdfView.a(nominalZoom);
        } else {
            // Same call chain as the branch above; only the asset name differs.
            pdfView.a("help.pdf")
                    .d(false)
                    .b(true)
                    .a(0)
                    .c(false)
                    .a((String)null)
                    .a((com.github.barteksc.pdfviewer.c.a)null)
                    .a(true)
                    .a();
            pdfView.a(nominalZoom);
        }
    }

    //Is called as part of the activity lifecycle when an activity is going into the background.
    @Override
    protected void onPause() {
        super.onPause();

        AppState.isActivityResumed = false;
    }

    /**
     * Starts audio if the audio permission was granted.
     *
     * @param requestCode  int with permission request code.
     * @param permissions  String[] array with permission names.
     * @param grantResults int[] array with permission grant results.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Checks if response is for RECORD_AUDIO permission and permission is granted.
        if (requestCode == permissionRequestCode &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // service may be null when the answer arrives, and then audio is not started.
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
        // Unlike onServiceConnected, this also resumes while a connection is in progress.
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
            // Started before binding so it keeps running after unbindService in onStop.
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
            // Stops only when no navigating path cleared the flag. The close button goes through
            // onBackPressed, which clears it.
            if (AppState.stopServiceOnStop) {
                //Stop the service work when leaving the app.
                service.stop();
            }
        }
        // Reset so the next stop defaults to stopping the service.
        AppState.stopServiceOnStop = true;
        // Unbind the ServiceConnection, this prevents a leak.
        if (serviceBound) {
            // unbindService throws for a connection that is not bound, hence the flag.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
