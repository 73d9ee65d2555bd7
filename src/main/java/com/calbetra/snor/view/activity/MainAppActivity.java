/*
 * Hosts the main screen: a left menu that switches screens through Navigator and the AppState mode
 * flags, a live level bar fed from ConnectionManager, a battery indicator and a firmware update
 * dialog. onCreate reads preferences and gain settings, adds placeholder measurement rows for the
 * current series through createSession, asks for storage access, starts Bluetooth and builds a
 * DrawTaskTimer that ticks every 125 ms. onStart binds BluetoothService, and serviceConnection
 * stores the bound instance. handleMessage turns numbered messages into timer, battery, firmware
 * and audio permission actions. A firmware update unbinds the service and marks ConnectionManager
 * as updating; FirmwareUpdater then reports pages and a result, and cancelFirmwareUpdate clears
 * the flag and rebinds. Shared state lives in static AppState flags and in the ConnectionManager
 * and Navigator singletons, which the lifecycle methods check before starting the timer or
 * resuming the connection.
 */
package com.calbetra.snor.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.bluetooth.firmware.FirmwareUpdater;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.model.Measurement;
import com.calbetra.snor.service.BluetoothService;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.GainSettings;
import com.calbetra.snor.utils.GainSettingsStore;
import com.calbetra.snor.utils.ParamStorage;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.utils.log.Logger;
import com.calbetra.snor.utils.bluetooth.SampleParser;
import com.calbetra.snor.view.Items.BatteryView;
import com.calbetra.snor.view.application.SnorApplication;
import com.calbetra.snor.view.base.BaseActivity;
import com.calbetra.snor.view.navigation.Navigator;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.LinkedList;

public class MainAppActivity extends BaseActivity implements Handler.Callback,
        FirmwareUpdater.FirmwareListener, MainActivity {

    private Button startButton = null;
    private Button stopButton = null;
    private Button movieButton = null;
    private Button resultsButton = null;
    private Button exitButton = null;
    private Button manualButton = null;

    /**
     * Shown only while setShowRedLine(true) is in effect; onCreate hides it at start.
     */
    LinearLayout redLine = null;
    private LinearLayout statusLine;
    private FrameLayout statusBlock;
    private FrameLayout mainMenuLayout;
    private BluetoothDevice selectedDevice = null;
    private BatteryView batteryView;
    /**
     * flagData and flagDataCount together count consecutive failed level reads in
     * DrawTaskTimer.onTick. flagData stays false after a forced disconnect until a read succeeds
     * again, so the disconnect fires only once per run of failures.
     */
    private boolean flagData = true;
    private int flagDataCount;
    /**
     * Counts failed firmware updates for this activity instance only; onComplete resets it to 0 on
     * success.
     */
    private int firmwareErrorCount = 0;
    private Handler uiHandler;
    private boolean showRedLine;
    /**
     * Created in onCreate, cancelled in onPause, disconnectBluetooth and setShowRedLine(false),
     * and set to null in onDestroy, so every caller checks for null before starting or cancelling
     * it.
     */
    private CountDownTimer drawTask;
    private boolean destroyed;
    /**
     * Grows by one entry per successful tick and is cleared when the red line is toggled, on stop
     * and on destroy; onDestroy also sets it to null.
     */
    private LinkedList<Integer> levelHistory;
    /**
     * Pixels of status block height per gain unit, 0 until the first layout pass or the first tick
     * computes it.
     */
    private float heightCoefficient;
    /**
     * True only between onServiceConnected and an unbind, so unbindService is never called without
     * a live binding.
     */
    private boolean serviceBound = false;
    private FirmwareUpdater firmwareUpdateTask;
    private AlertDialog firmwareDialog;
    /**
     * The primary bar shows pages written; the secondary bar is shown instead during the wait
     * after onComplete.
     */
    private ProgressBar primaryProgressBar, secondaryProgressBar;
    private GainSettings settings;
    private SampleParser stateHolder;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; most callers check
     * it before use.
     */
    private BluetoothService bluetoothService;
    private SnorPreferences prefs;
    private Toast toast;

    /**
     * The start button is styled red for buttonTheme 1 and blue otherwise. Every other button uses
     * the common menu style. Disabled buttons get the passive drawable and grey text.
     */
    private void setMenuButtonsEnabled(boolean enabled, Button... buttons) {
        // Each button passed is handled on its own, so one call can enable or disable any mix of
        // menu buttons.
        for (Button button : buttons) {
            button.setEnabled(enabled);
            // The start button is recognised by its view id, so it gets the themed drawable at any
            // position in the argument list.
            if (button.getId() == R.id.left_menu_start_button) {
                if (AppState.buttonTheme == 1) {
                    if (enabled) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                } else {
                    if (enabled) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                }
            } else {
                if (enabled) {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
                    button.setTextColor(getResources().getColor(R.color.font_black));
                } else {
                    button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
                    button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            }
        }
    }

    /**
     * Compares the full class name against each running service entry; Integer.MAX_VALUE asks for
     * the list without a size limit.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void logInfo(String s) {
        // All log lines from this class share the tag "Esfer0" and are prefixed with the simple
        // class name.
        Log.i("Esfer0", this.getClass().getSimpleName() + " " + s);
    }

    /**
     * A cur_devise value of 1 skips the adapter entirely. With no adapter nothing happens. A
     * disabled adapter leads to a system enable request whose result arrives in onActivityResult
     * with code 101. That code is also used for the storage permission request, but permission
     * results go to onRequestPermissionsResult instead, so the two do not mix.
     */
    private void startBluetooth() {
        if (prefs.getInt("cur_devise") == 1) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 101);
            } else {
                if (!isServiceRunning(BluetoothService.class)) {
                    startService(new Intent(MainAppActivity.this, BluetoothService.class));
                }
            }
        }
    }

    /**
     * Called from onCreate and again from showButtons; setOnClickListener keeps one listener per
     * view, so each call replaces the previous listeners instead of adding more.
     */
    private void setupButtonListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        movieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three mode flags are set so that exactly one is true after a tap. Tapping
                // the button of the mode already active does nothing, so the same screen is not
                // shown twice.
                if (!AppState.movieMode) {
                    AppState.manualMode = false;
                    AppState.resultsMode = false;
                    AppState.movieMode = true;
                    // Navigator shows the screen with id 10 and the button is then given the
                    // active drawable.
                    getNavigator().showScreen(MainAppActivity.this, 10);
                    highlightMovieButton();
                }
            }
        });

        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppState.resultsMode) {
                    AppState.manualMode = false;
                    AppState.resultsMode = true;
                    AppState.movieMode = false;
                    getNavigator().showScreen(MainAppActivity.this, 11);
                    highlightResultsButton();
                }
            }
        });

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppState.manualMode) {
                    AppState.manualMode = true;
                    AppState.resultsMode = false;
                    AppState.movieMode = false;
                    getNavigator().showScreen(MainAppActivity.this, 8);
                    highlightManualButton();
                }
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit always goes through the confirmation dialog instead of closing at once.
                showExitDialog();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. "No" dismisses it and reapplies the
     * fullscreen flags; "Exit" calls exitApp.
     */
    private void showExitDialog() {
        new android.support.v7.app.AlertDialog.Builder(MainAppActivity.this)
                .setTitle(getString(R.string.dialog_exit))
                .setIcon(R.drawable.ic_alert_black_48dp)
                .setMessage(getString(R.string.alert_dialog_message))
                .setPositiveButton(getString((R.string.dialog_button_exit)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitApp();
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_button_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                hideSystemUi();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Runs only when a device_address is stored and an adapter returns a device for it; otherwise
     * nothing happens. The order matters: the updater and dialog are built first, then the service
     * is disconnected, and only then is the dialog shown and the updater started with execute().
     */
    private void startFirmwareUpdate() {
        String deviceAddress = prefs.getString("device_address");
        if (deviceAddress != null) {
            BluetoothDevice device = getRemoteDevice(deviceAddress);
            if (device != null) {
                firmwareUpdateTask = new FirmwareUpdater(device, this, this);
                // The dialog layout must contain views with android.R.id.progress and
                // android.R.id.secondaryProgress, which are looked up below.
                View firmewareDialogView = getLayoutInflater()
                        .inflate(R.layout.firmware_update, null, false);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelFirmwareUpdate();
                    }
                };
                firmwareDialog = new AlertDialog.Builder(MainAppActivity.this)
                        .setTitle(R.string.firmwareUpdateTitle)
                        .setOnCancelListener(cancelListener)
                        .setView(firmewareDialogView)
                        .create();

                primaryProgressBar = (ProgressBar) firmewareDialogView
                        .findViewById(android.R.id.progress);
                secondaryProgressBar = (ProgressBar) firmewareDialogView
                        .findViewById(android.R.id.secondaryProgress);
                // The secondary bar stays hidden until onComplete swaps it in for the primary one.
                secondaryProgressBar.setVisibility(View.GONE);

                // disconnectService sets ConnectionManager's firmware updating flag. onStart,
                // onResume and serviceConnection all check that flag, so they do not rebind or
                // resume the connection while the updater owns the device.
                disconnectService();

                // With the dialog not cancellable, the update normally ends through onComplete,
                // whose delayed runnable dismisses the dialog and calls cancelFirmwareUpdate.
                firmwareDialog.setCancelable(false);
                firmwareDialog.show();
                firmwareUpdateTask.execute();
            }
        }
    }

    private void createSession() {
        // AppState.maxGain must be set before the layout listener and the draw timer divide by
        // it. For that reason onCreate calls this method before the views and the timer are set
        // up.
        AppState.maxGain = settings.getInt("gain_limit_1");
        // createSession also reads prefs, so prefs must be assigned before onCreate calls it.
        SeriesDatabase series = new SeriesDatabase(getApplicationContext());
        FilmCleaner filmCleaner = new FilmCleaner(getApplicationContext());

        int user = prefs.getInt("cur_user");
        int seriesNumber;

        // User 1 has its own series counter; every other user value uses the second one.
        if (user == 1) {
            seriesNumber = prefs.getInt("cur_series_one");
        } else {
            seriesNumber = prefs.getInt("cur_series_two");
        }

        boolean isSessionCreate = true;
        try {
            // The call only checks that a session row exists. Any exception from find or getId,
            // such as getId on a null result, marks the session as missing, and then no rows are
            // added and no counter is advanced.
            filmCleaner.find(user, seriesNumber).getId();
        } catch (Exception e) {
            isSessionCreate = false;
        }
        logInfo("isSessionCreate " + isSessionCreate);
        if (isSessionCreate) {
            int barsStored = series.countMeasurements(user, seriesNumber, 1);

            // Rows are added from the last stored number + 1 up to the expected count. For
            // example, last = 3 and count = 5 inserts rows 4 and 5. If the count is already
            // reached, nothing is inserted. The new rows carry average -2, percent -1 and the
            // series row id.
            for (int i = barsStored + 1; i <= getConnectionManager().getBarsCycleCount(seriesNumber); i++) {
                Measurement m = new Measurement();
                m.setSeriesRow(filmCleaner.find(user, seriesNumber).getId());
                m.setType(1);
                m.setAverage(-2);
                m.setPercent(-1);
                m.setCycle(i);
                m.setSeries(seriesNumber);
                series.insert(m);
            }

            // Same fill as the loop above for type 2 rows, up to getMovieCycleCount. For example,
            // 0 stored rows and a count of 2 inserts cycles 1 and 2.
            int moviesStored = series.countMeasurements(user, seriesNumber, 2);
            for (int i = moviesStored + 1; i <= getConnectionManager().getMovieCycleCount(seriesNumber); i++) {
                Measurement m = new Measurement();
                m.setSeriesRow(filmCleaner.find(user, seriesNumber).getId());
                m.setType(2);
                m.setAverage(-2);
                m.setPercent(-1);
                m.setCycle(i);
                m.setSeries(seriesNumber);
                series.insert(m);
            }

            // The counter moves on only when a session row was found, so the next onCreate works
            // on the following series number.
            if (user == 1) {
                prefs.setInt("cur_series_one", seriesNumber + 1);
            } else {
                prefs.setInt("cur_series_two", seriesNumber + 1);
            }
        }
    }

    private ConnectionManager getConnectionManager() {
        // A process-wide singleton; its connected and firmware updating flags are shared with the
        // service and read by the lifecycle methods here.
        return ConnectionManager.getInstance();
    }

    private Navigator getNavigator() {
        return Navigator.getInstance();
    }

    /**
     * Leaves ConnectionManager marked as updating; only cancelFirmwareUpdate clears that flag
     * again.
     */
    private void disconnectService() {
        bluetoothService.stop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        getConnectionManager().setConnected(false);
        getConnectionManager().setFirmwareUpdating(true);
    }

    /**
     * Reached from the dialog cancel listener and from the delayed runnable in onComplete. The
     * updating flag is cleared before binding so that onServiceConnected sees it false and resumes
     * the connection. The service is started first when it is not running, so it keeps running
     * after a later unbind.
     */
    private void cancelFirmwareUpdate() {
        logInfo("cancelUpdateFirmware");
        hideSystemUi();
        if (firmwareUpdateTask != null) {
            firmwareUpdateTask.cancel(true);
            firmwareUpdateTask = null;
        }
        getConnectionManager().setFirmwareUpdating(false);

        if (isServiceRunning(BluetoothService.class)) {
            Intent intent = new Intent(MainAppActivity.this, BluetoothService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent intent = new Intent(MainAppActivity.this, BluetoothService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On Lollipop and earlier, audio starts at once if the service is bound. On later versions the
     * result for code 104 arrives in onRequestPermissionsResult, which starts audio only when the
     * permission is granted.
     */
    private void requestAudioPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothService != null) {
                bluetoothService.startAudio();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO},
                    104);
        }
    }

    @Override
    public void hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars until the user swipes.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        final View decorView = getWindow().getDecorView();
        // A view keeps a single visibility listener, so each call replaces the previous one.
        // Whenever the fullscreen flag is found cleared, the same three flags are set again.
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
    }

    @Override
    public void onTotalPages(final int totalPages) {
        // uiHandler was created on the main thread in onCreate, so the progress bar changes run on
        // that thread whatever thread reports the page count.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                secondaryProgressBar.setVisibility(View.GONE);
                primaryProgressBar.setMax(totalPages);
                primaryProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setStartButtonBackground(Drawable drawable) {
        startButton.setBackground(drawable);
    }

    @Override
    public void shareImage(Uri uri) {
        // Keeps the service running through the onStop that follows while the share target is in
        // front; onStop sets the flag back to true afterwards.
        AppState.stopServiceOnStop = false;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/jpeg");
        startActivity(shareIntent);
    }

    @Override
    public void shareResultFile(String fileName) {
        AppState.stopServiceOnStop = false;
        // The file is expected under external storage, for example a fileName of "a.csv" resolves
        // to <external storage>/SnorFiles/Results/a.csv.
        String paths = "SnorFiles/Results/" + fileName;
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), paths);
        Uri uri = Uri.fromFile(file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("vnd.android.cursor.dir/email");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        startActivity(shareIntent);
    }

    @Override
    public void onComplete(final boolean success) {
        // Everything runs on the main thread, including creating the Handler below, so the delayed
        // runnable also runs on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.log("FW_UPDATE ", "onReady " + success, getClass().getSimpleName());
                int messageId;
                int delay;

                if (success) {
                    messageId = R.string.firmwareUpdateDone;
                    AppState.firmwareOk = true;
                    firmwareErrorCount = 0;
                    AppState.firmwareChecked = false;
                    // Stores a fixed firmware value in preferences once an update succeeds.
                    prefs.setInt("device_firmware", 1612162);
                    // A success waits 70000 ms, that is 70 s, before the toast and the rebind; a
                    // failure waits 40 s.
                    delay = 70000;
                } else {
                    messageId = R.string.firmwareUpdateError;
                    // The error count lives in this activity instance and is reset only by a
                    // success. The second failure sets firmwareChecked. Later failures leave
                    // it set.
                    ++firmwareErrorCount;
                    AppState.firmwareOk = false;
                    Logger.log("FW_UPDATE ", "numberErrorUpdate " + firmwareErrorCount,
                            getClass().getSimpleName());
                    if (firmwareErrorCount == 2) {
                        AppState.firmwareChecked = true;
                    }
                    delay = 40000;
                }

                // During the wait the primary bar is replaced by the secondary bar.
                secondaryProgressBar.setVisibility(View.VISIBLE);
                primaryProgressBar.setVisibility(View.GONE);
                final int id = messageId;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainAppActivity.this, id, Toast.LENGTH_LONG).show();
                        firmwareDialog.dismiss();
                        // After dismissing, cancelFirmwareUpdate clears the updating flag and
                        // rebinds the service, whatever the result was.
                        cancelFirmwareUpdate();
                    }
                }, delay);
            }
        });
    }

    @Override
    public void disconnectBluetooth() {
        // Does nothing while disconnected or during a firmware update, so a DrawTaskTimer failure
        // streak cannot cut off the updater. Otherwise the timer is cancelled first so it stops
        // polling a link that is going down.
        if (getConnectionManager().isConnected() && !getConnectionManager().isFirmwareUpdating()) {
            if (drawTask != null) {
                drawTask.cancel();
            }
            if (bluetoothService != null) {
                logInfo("disconectBluetooth()");
                bluetoothService.disconnectGatt();
            }
        }
    }

    @Override
    public void onProgress(int page) {
        logInfo("onPageDone " + page);
        // The maximum was set earlier from the page count in onTotalPages.
        primaryProgressBar.setProgress(page);
    }

    @Override
    public void setShowRedLine(boolean show) {
        logInfo("showRedLine " + show);
        showRedLine = show;
        // Showing the line clears the history so the average starts from fresh samples, then
        // starts the timer only when a connection exists. Hiding it clears the history and stops
        // the timer.
        if (showRedLine) {
            redLine.setVisibility(View.VISIBLE);
            levelHistory.clear();

            logInfo("showRedLine " + " (drawTask != null && client().isConnected() && isShowRedLine) drawTask.start()" +
                    (drawTask != null && getConnectionManager().isConnected() && showRedLine));
            if (drawTask != null && getConnectionManager().isConnected()) {
                drawTask.start();
            }
        } else {
            redLine.setVisibility(View.GONE);
            logInfo("showRedLine " + " drawTask != null drawTask.cancel()" + (drawTask != null));
            if (levelHistory != null)
                levelHistory.clear();
            if (drawTask != null) {
                drawTask.cancel();
            }
        }
    }

    @Override
    public void requestStoragePermissions() {
        logInfo("requestPermissionsStorage");
        // Request code 101 is answered in onRequestPermissionsResult, which loads the gain
        // settings when the permission is granted.
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                101);
    }

    @Override
    public void exitApp() {
        // Keeps the service alive through the next onStop, clears Navigator's stack and restarts
        // at SplashActivity with NEW_TASK and CLEAR_TOP before finishing. It is reached from the
        // exit dialog and when the user refuses to turn Bluetooth on.
        AppState.stopServiceOnStop = false;
        getNavigator().clear();
        final Intent intent = new Intent(MainAppActivity.this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void showButtons() {
        // Start and stop become disabled while the other four become enabled;
        // setMenuButtonsEnabled also picks the matching drawables and text colours.
        setMenuButtonsEnabled(false, startButton, stopButton);
        setMenuButtonsEnabled(true, manualButton, movieButton, resultsButton,
                exitButton);
        logInfo("showButton() (drawTask != null && client().isConnected() && isShowRedLine) " + ((drawTask != null
                && getConnectionManager().isConnected() && showRedLine)));
        // The timer is started only when ConnectionManager reports a connection, whatever the red
        // line state is.
        if (drawTask != null && getConnectionManager().isConnected()) {
            drawTask.start();
        }
        setupButtonListeners();
    }

    @Override
    public void highlightMovieButton() {
        // Only backgrounds change; text colours stay as setMenuButtonsEnabled left them. Each
        // other button keeps the passive look while disabled, so highlighting never makes a
        // disabled button look usable.
        movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_active));

        if (resultsButton.isEnabled()) {
            resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }

        if (manualButton.isEnabled()) {
            manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
    }

    @Override
    public void highlightResultsButton() {
        // Same rule as highlightMovieButton, with the results button active.
        resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_active));

        if (movieButton.isEnabled()) {
            movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }

        if (manualButton.isEnabled()) {
            manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
    }

    @Override
    public void highlightManualButton() {
        // Same rule as highlightMovieButton, with the manual button active.
        manualButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_active));

        if (resultsButton.isEnabled()) {
            resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            resultsButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
        if (movieButton.isEnabled()) {
            movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
        } else {
            movieButton.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            // connection state changed
            case 22:
                // An arg1 of 4 starts the timer, but only while ConnectionManager reports a
                // connection.
                if ((msg.arg1 == 4) && (drawTask != null) &&
                        ConnectionManager.getInstance().isConnected()) {
                    drawTask.start();
                }

                if (AppState.isDebug) {
                    batteryView.setVisibility(View.GONE);
                }

                // BluetoothGatt.STATE_CONNECTED cancels the timer and hides the battery view; the
                // timer is started again by showButtons, onResume, setShowRedLine or an arg1 of 4.
                if (msg.arg1 == BluetoothGatt.STATE_CONNECTED) {
                    if (drawTask != null) {
                        drawTask.cancel();
                    }
                    batteryView.setVisibility(View.GONE);
                }
                break;
            case 23:
                logInfo("MESSAGE_STATE_CHANGE_BATTERY" + msg.arg1);
                // arg1 carries the battery level; 0 hides the indicator and any other value shows
                // it with that level.
                if (msg.arg1 == 0) {
                    batteryView.setVisibility(View.GONE);
                } else {
                    batteryView.setVisibility(View.VISIBLE);
                    batteryView.setmLevel(msg.arg1);
                }
                break;
            case 24:
                Log.i("Esfer0", "UPDATE_FIRMWARE: ");
                startFirmwareUpdate();
                break;
            case 25:
                Log.i("Esfer0", "MESSAGE_REQUEST_PERMISSION: ");
                requestAudioPermission();
                break;
        }

        // Returning false lets the Handler's own handleMessage run after this callback as well.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 here answers the enable request from startBluetooth. A cancel shows a toast and
        // leaves through exitApp; any other result starts the service if it is not already
        // running.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(MainAppActivity.this,
                        getString(R.string.turn_on_bluetooth), Toast.LENGTH_SHORT).show();
                exitApp();
            } else {
                if (!isServiceRunning(BluetoothService.class)) {
                    startService(new Intent(MainAppActivity.this, BluetoothService.class));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the main thread the runnable runs at once. Navigator.back returns false when it has
        // nothing to go back to, and only then does the exit dialog appear. The menu is shown
        // again and fullscreen is reapplied either way.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getNavigator().back(MainAppActivity.this)) {
                    showExitDialog();
                }

                mainMenuLayout.setVisibility(View.VISIBLE);
                hideSystemUi();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_app);
        Fabric.with(this, new Crashlytics());
        destroyed = false;
        uiHandler = new Handler();
        settings = new GainSettings(getApplicationContext());
        prefs = new SnorPreferences(getApplicationContext());

        // Without storage access the permission is requested. With access, a start_one_app value
        // of 1 deletes the SnorFiles folder once and resets the value to 0, so later starts keep
        // the folder.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        } else {
            if (prefs.getInt("start_one_app") == 1) {
                prefs.setInt("start_one_app", 0);
                logInfo("deleteAppFolder");
                ParamStorage.deleteRecursively(new File(Environment
                        .getExternalStorageDirectory().getAbsolutePath(), "SnorFiles"));
            }
        }

        // Keeps the display on while this activity is visible, so live readings are not
        // interrupted by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((SnorApplication) getApplication()).setCallback(this);
        settings = new GainSettings(getApplicationContext());
        prefs = new SnorPreferences(getApplicationContext());
        createSession();
        AudioManager audo = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));

        // Bluetooth is started only outside debug mode and when no wired headset is plugged in.
        if (!AppState.isDebug && !audo.isWiredHeadsetOn()) {
            startBluetooth();
        }

        // Screen 7 is shown when Navigator has no current screen or any id other than 15; a
        // current id of 15 is left in place.
        if (getNavigator().getCurrent() == null) {
            getNavigator().showScreen(MainAppActivity.this, 7);
        } else if (getNavigator().getCurrent().intValue() != 15) {
            getNavigator().showScreen(MainAppActivity.this, 7);
        }

        batteryView = (BatteryView) findViewById(R.id.batteryview);
        startButton = (Button) findViewById(R.id.left_menu_start_button);
        stopButton = (Button) findViewById(R.id.left_menu_stop_button);
        movieButton = (Button) findViewById(R.id.left_menu_movie_button);
        resultsButton = (Button) findViewById(R.id.left_menu_results_button);
        exitButton = (Button) findViewById(R.id.left_menu_exit_button);
        manualButton = (Button) findViewById(R.id.left_menu_manual_button);
        mainMenuLayout = (FrameLayout) findViewById(R.id.main_app_left_menu_layout);
        redLine = (LinearLayout) findViewById(R.id.redLine);

        statusBlock = (FrameLayout) findViewById(R.id.statusBlockTestBollards);
        statusLine = (LinearLayout) findViewById(R.id.statusLine);
        // Computes heightCoefficient after the first layout pass and then removes the listener.
        // For example, a 450 px block with maxGain 300 gives 1.5 px per unit. onTick repeats the
        // computation while the value is still 0.
        statusBlock.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        heightCoefficient = (float) statusBlock.getHeight() / AppState.maxGain;
                        logInfo("heightCoefficient = " + statusBlock.getHeight());
                        ViewTreeObserver obs = statusLine.getViewTreeObserver();
                        // API 16 renamed removeGlobalOnLayoutListener, so the call is chosen by
                        // version.
                        if (Build.VERSION.SDK_INT >= 16) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });

        setupButtonListeners();
        // Start and stop begin enabled; showButtons later disables them.
        setMenuButtonsEnabled(true, startButton, stopButton);
        stateHolder = new SampleParser();

        // buttonTheme follows cur_user, so user 1 gets the red start styles in
        // setMenuButtonsEnabled. The start button is then given the passive drawable of that
        // colour while it stays enabled.
        AppState.buttonTheme = prefs.getInt("cur_user");
        if (new SnorPreferences(getApplicationContext()).getInt("cur_user") == 1) {
            setStartButtonBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
        } else {
            setStartButtonBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
        }

        // Warns when a cur_devise value of 2 is selected but no device address is stored and
        // nothing is connected.
        if (prefs.getString("device_address") == null && !getConnectionManager().isConnected()
                && prefs.getInt("cur_devise") == 2) {
            Toast.makeText(MainAppActivity.this, getString(R.string.no_found_bluetooth_device), Toast.LENGTH_SHORT).show();
        }

        levelHistory = new LinkedList<>();
        // With Long.MAX_VALUE as the duration, onFinish is not reached in practice; ticks come
        // every 125 ms, that is 8 per second, until the timer is cancelled.
        drawTask = new DrawTaskTimer(Long.MAX_VALUE, 125);
        logInfo("onCreate new DrawTaskTimer");
        redLine.setVisibility(View.GONE);

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions();
        } else {
            // Any GainSettings instance works with the store here; if loading from file fails,
            // defaults are written instead.
            if (!GainSettingsStore.loadFromFile(new GainSettings(getApplicationContext()), getApplicationContext())) {
                GainSettingsStore.setDefaults(new GainSettings(getApplicationContext()));
            }
            // The loaded gain_limit_1 is the level bar's scale from its first layout on.
            AppState.maxGain = settings.getInt("gain_limit_1");

            if (prefs.getInt("start_one_app") == 1) {
                prefs.setInt("start_one_app", 0);
                logInfo("deleteAppFolder");
                ParamStorage.deleteRecursively(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SnorFiles"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The timer and history are set to null so later callbacks that check for null, such as
        // disconnectBluetooth, skip them.
        super.onDestroy();
        logInfo("onDestroy()");
        destroyed = true;
        if (drawTask != null) {
            drawTask.cancel();
            drawTask = null;
        }
        if (levelHistory != null) {
            levelHistory.clear();
            levelHistory = null;
        }
        logInfo("onDestroy() client().setConnected(false);");
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logInfo("onPause ");

        logInfo("onPause() drawTask != null " + (drawTask != null));
        // The timer stops while the activity is not in front; onResume starts it again if the link
        // is up and no update is running.
        if (drawTask != null) {
            drawTask.cancel();
        }
        AppState.isActivityResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            // Only the first result, READ_EXTERNAL_STORAGE, is checked. On grant the gain settings
            // are loaded from file or set to defaults; on denial a long toast asks for storage
            // access.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!GainSettingsStore.loadFromFile(new GainSettings(getApplicationContext()), getApplicationContext())) {
                    GainSettingsStore.setDefaults(new GainSettings(getApplicationContext()));
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.add_storage_pref_msg), Toast.LENGTH_LONG).show();
            }
        }

        // Audio starts only when the service is bound at the moment the permission result arrives.
        if (requestCode == 104 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (bluetoothService != null) {
                bluetoothService.startAudio();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logInfo("onResume() ");

        // The timer resumes only with a live connection outside a firmware update; the service
        // resumes the connection only when one is bound, not connected and no update is running.
        if (drawTask != null && getConnectionManager().isConnected() && !getConnectionManager().isFirmwareUpdating()) {
            drawTask.start();
        }

        if (bluetoothService != null && !getConnectionManager().isConnected() && !getConnectionManager().isFirmwareUpdating()) {
            bluetoothService.resumeConnection();
        }

        AppState.isActivityResumed = true;
        ((SnorApplication) getApplication()).setCallback(this);

        // The battery view uses the last stored battery_state value until a new level message
        // arrives through handleMessage.
        if (getConnectionManager().hasBatteryLevel() && !AppState.isDebug) {
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setmLevel(prefs.getInt("battery_state"));
        } else {
            batteryView.setVisibility(View.GONE);
        }

        hideSystemUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideSystemUi();
        // During a firmware update no binding is made; cancelFirmwareUpdate binds later. Starting
        // the service before binding keeps it running after unbindService, while BIND_AUTO_CREATE
        // alone would tie its life to the binding.
        if (!getConnectionManager().isFirmwareUpdating()) {
            if (isServiceRunning(BluetoothService.class)) {
                Intent intent = new Intent(MainAppActivity.this, BluetoothService.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Intent intent = new Intent(MainAppActivity.this, BluetoothService.class);
                startService(intent);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        logInfo("onStop() ");
        // Clearing the history here means the average is rebuilt from new samples after the
        // activity comes back.
        if (levelHistory != null) {
            levelHistory.clear();
        }
        AppState.isActivityStarted = false;
        logInfo("mServer != null && Util.isStop" + (bluetoothService != null &&
                AppState.stopServiceOnStop));

        // stopServiceOnStop is set to false only for the next stop, by share and exit. That keeps
        // the service running while another activity is in front. It is set back to true right
        // after, so a normal stop ends the service.
        if ((bluetoothService != null) && AppState.stopServiceOnStop) {
            bluetoothService.stop();
        }

        AppState.stopServiceOnStop = true;
        // Unbinding on every stop lets onStart bind again and receive a fresh onServiceConnected.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * onServiceConnected stores the service from the local binder. In debug mode it always resumes
     * the connection; otherwise only while disconnected and outside a firmware update.
     * onServiceDisconnected is called when the connection to the service is lost, not by
     * unbindService, so onStop and disconnectService reset serviceBound themselves.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logInfo("Service is connected");
            serviceBound = true;
            BluetoothService.LocalBinder mLocalBinder = (BluetoothService.LocalBinder) service;
            bluetoothService = mLocalBinder.getService();

            if (AppState.isDebug) {
                if (bluetoothService != null) {
                    bluetoothService.resumeConnection();
                }
            } else if (bluetoothService != null && !getConnectionManager().isConnected() &&
                    !getConnectionManager().isFirmwareUpdating()) {
                bluetoothService.resumeConnection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            bluetoothService = null;
        }
    };

    /**
     * Polls ConnectionManager on each tick, keeps a moving average over the last
     * AppState.averagingWindow levels and sets statusLine's height from it.
     */
    private class DrawTaskTimer extends CountDownTimer {
        private int level;
        private int tickCount = 0;

        DrawTaskTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Covers ticks that arrive before the layout listener has measured the status block.
            if (heightCoefficient == 0) {
                heightCoefficient = (float) statusBlock.getHeight() / AppState.maxGain;
            }
            // A successful read resets the failure count and rearms flagData. Each
            // IllegalStateException adds one. After 65 consecutive failures, about 65 × 125 ms =
            // 8.1 s, disconnectBluetooth runs once, and the tick returns without drawing.
            try {
                level = getConnectionManager().getLevel();
                flagData = true;
                flagDataCount = 0;
            } catch (IllegalStateException e) {
                flagDataCount += 1;
                logInfo("MAIN TICK flagData" + flagDataCount);
                if (flagData && flagDataCount >= 65) {
                    flagData = false;
                    flagDataCount = 0;
                    logInfo("MAIN TICK disconectBluetooth()");
                    disconnectBluetooth();
                }
                return;
            }

            ViewGroup.LayoutParams lp = statusLine.getLayoutParams();
            // The history keeps every sample. Only its last averagingWindow entries are averaged.
            // For example, with a window of 4 and tail [10, 20, 30, 40], the total is 100 and the
            // level is 25. Integer division truncates, so a total of 101 also gives 25.
            levelHistory.addLast(level);
            // Until the window fills, for example on the first 3 ticks with a window of 4, the bar
            // keeps its previous height.
            if (levelHistory.size() >= AppState.averagingWindow) {
                int total = 0;
                for (int i = levelHistory.size() - (AppState.averagingWindow);
                     i < levelHistory.size(); i++) {
                    total += levelHistory.get(i);
                }
                level = total / AppState.averagingWindow;
                // The average is clamped to 0..gain_limit_1, so the bar never goes negative or
                // past full scale. AppState.maxGain comes from the same key in createSession.
                // The clamped maximum therefore maps to the full status block height.
                if (level < 0) {
                    level = 0;
                } else if (level > settings.getInt("gain_limit_1")) {
                    level = settings.getInt("gain_limit_1");
                }
                // The height is the level times the block height over maxGain. For example, a
                // 400 px block with a limit of 200 gives 2.0 px per unit, so a level of 25 draws
                // 50 px.
                int height = (int) (level * heightCoefficient);
                lp.height = height;
                // Changing lp.height alone is not laid out; requestLayout makes the new height
                // take effect.
                statusLine.requestLayout();
            }
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Returns null when BluetoothManager gives no adapter; otherwise the adapter builds a device
     * object for the address without connecting to it.
     */
    public BluetoothDevice getRemoteDevice(String address) {
        BluetoothAdapter mBluetoothAdapter;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (null != mBluetoothAdapter) {
            return mBluetoothAdapter.getRemoteDevice(address);
        } else {
            return null;
        }
    }
}
