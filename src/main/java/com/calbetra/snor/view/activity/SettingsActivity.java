package com.calbetra.snor.view.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.service.BluetoothService;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.view.base.BaseActivity;
import com.calbetra.snor.view.fragment.Refreshable;
import com.calbetra.snor.view.fragment.SettingsFragment;

/**
 * Activity hosting the settings fragment.
 * */
public class SettingsActivity extends BaseActivity implements Refreshable {

    //True if bound to background Bluetooth service.
    private boolean serviceBound = false;

    //Defines callbacks for service binding, passed to bindService().
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;
            BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
            SettingsActivity.this.service = binder.getService();
            // Unlike the other activities, there is no isDebug or isConnecting check: any
            // state other than connected triggers resumeConnection.
            if (SettingsActivity.this.service != null && !getConnectionManager().isConnected()) {
                SettingsActivity.this.service.resumeConnection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            logMessage("Service is disconnected");
            serviceBound = false;
            SettingsActivity.this.service = null;
        }
    };

    //Bluetooth service which reconnects Bluetooth connection to camera.
    private BluetoothService service;

    /* showFragment(Class<? extends Fragment> fragmentClass, Bundle args) loads fragment into activity.
    * @param fragmentClass - class of fragment.
    * @param args - arguments for fragment.
    */
    private void showFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        // newInstance needs a public no-argument constructor. On failure the trace is printed and
        // the container stays empty.
        try {
            //Create fragment instance.
            Fragment fragment = fragmentClass.newInstance();
            //Set fragment arguments.
            fragment.setArguments(args);
            //Put fragment into the container and commit the transaction.
            getSupportFragmentManager().beginTransaction().replace(R.id.settingFragmentContainer, fragment).commit();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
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

    //Return instance of ConnectionManager class.
    // @return instance of ConnectionManager class.
    private ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    /**
     * Requests needed storage permissions.
     */
    @Override
    public void refresh() {
        logMessage("requestPermissionsStorage");
        // Both storage permissions are asked in one request under code 101, which
        // onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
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
        setContentView(R.layout.activity_settings);
        // No arguments are passed, so the fragment gets null from getArguments().
        showFragment(SettingsFragment.class, null);
    }

    //Binds the Bluetooth service, starting it first when it is not running.
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, BluetoothService.class);
        if (!isServiceRunning(BluetoothService.class)) {
            // Started before binding so it keeps running after unbindService in onStop.
            startService(intent);
        }
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    //Is called as part of the activity lifecycle when an activity is going into the background.
    @Override
    protected void onPause() {
        super.onPause();
        AppState.isActivityResumed = false;
    }

    /**
     * Shows necessary warning message to user based on permissions response.
     *
     * @param requestCode  int with permission request code.
     * @param permissions  String[] array with permission names.
     * @param grantResults int[] array with permission grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // 0 is PackageManager.PERMISSION_GRANTED. Only the first result,
            // READ_EXTERNAL_STORAGE, is checked. An empty array from an interrupted request also
            // shows the warning.
            if (grantResults.length > 0 && grantResults[0] == 0) {
            } else {
                Toast.makeText(getApplicationContext(), this.getString(R.string.add_storage_pref_msg), Toast.LENGTH_LONG).show();

            }
        }
    }

    //Is called as part of the activity lifecycle when an activity is coming to the foreground.
    @Override
    protected void onResume() {
        super.onResume();
        AppState.isActivityResumed = true;
        if (service != null) {
            if (!getConnectionManager().isConnected()) {
                service.resumeConnection();
            }
        }
    }

    //Is called when the activity is no longer visible.
    @Override
    protected void onStop() {
        super.onStop();
        AppState.isActivityStarted = false;
        // service is set only in the serviceConnection callbacks; until they run, this block is
        // skipped.
        if (service != null) {
            if (AppState.stopServiceOnStop) {
                //Stop the service work when leaving the app.
                service.stop();
            }
        }
        // Reset so the next stop stops the service unless a path clears it again, as onBackPressed
        // does.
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
