/*
 * Runs one timed pressure test on a live graph, then turns the averaged reading into a recommended
 * level and a saved session record. Views and stores are created in onCreateView and onCreate. The
 * first layout pass of the graph container builds the bollard layout and starts an endless
 * SampleTimer. onStart resets the counters and shows a three-second countdown dialog; when it
 * ends, startTest sets testRunning and launches a TestRunnable thread. Each tick reads the
 * connection level, plots an averaged value and collects first-band readings until sampleCount
 * reaches the cycle's slot count. TestRunnable then posts to a UI-thread Handler, whose result
 * dialog lets the user repeat, save or leave, and each choice navigates onward.
 */
package com.calbetra.snor.view.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.calbetra.snor.R;
import com.calbetra.snor.Tuning;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.bluetooth.device.SoundPlayer;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.BollardLayout;
import com.calbetra.snor.utils.DisplayConfig;
import com.calbetra.snor.utils.GainSettings;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.Items.VerticalSeekBar;
import com.calbetra.snor.view.activity.MainActivity;
import com.calbetra.snor.view.navigation.Navigator;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle callbacks, the sampling timer, the watcher thread and the dialog buttons share the
 * counters below without locks; most of that state is written on the UI thread, while TestRunnable
 * reads it from its own thread.
 */
public class TrainingSessionFragment extends Fragment {

    private static final String TAG = TrainingSessionFragment.class.getName();

    /**
     * Right edge of the viewport in x units, set once in onCreateView; it does not follow
     * bollards.getCycleSlots(), which only caps how many points the series keeps.
     */
    private static final int GRAPH_XMAX = (224);

    /**
     * Set only when the hosting activity is a MainActivity; it is used to hide the system UI, to
     * drop Bluetooth and to hide the red line.
     */
    private MainActivity host;

    private GraphView graph;
    private FrameLayout graphContainer;
    private LinearLayout graphLinesContainer;

    /**
     * These five buttons come from the activity's left menu, not from this fragment's layout.
     * onResume disables and restyles all five for the whole session.
     */
    private Button manualButton, movieButton, resultsButton, startButton, stopButton;

    /**
     * bollardOffset grows by one window length per plotted tick and drives the band checks.
     * sampleSum and measureCount gather first-band readings for computePressure, and resetTest
     * sets measureCount to 0, replacing this initial 1.
     */
    private int currentUser, elapsedMillis, bollardOffset, sampleSum, measureCount = 1, completedCount;

    /**
     * recommendedLevel starts at 3 in onStart and is replaced by computePressure. requiredCount,
     * completedCount and seriesNumber are filled only when a result button is clicked. errorCount
     * counts failed reads in a row.
     */
    private int recommendedLevel, requiredCount, seriesNumber = 1, errorCount;

    /**
     * Rebuilt from scratch on each save or exit click before it is written through sessionDb.
     */
    private Settings sessionRecord;

    private View touchView;

    private VerticalSeekBar volumeBar;

    /**
     * progressDialog holds the countdown before a run and resultDialog the outcome after it;
     * onDestroy cancels either one that is still showing.
     */
    private AlertDialog progressDialog, resultDialog;

    /**
     * Built with the no-argument Handler constructor in onCreateView, so it is bound to the UI
     * thread's looper. TestRunnable sends to it from its own thread so that showResultDialog runs
     * where views may be touched; the message's what value is ignored.
     */
    private Handler graphInvalidator;

    private TestRunnable testRunnable;

    /**
     * Null until graphContainer's first layout pass has run createBollards, which is why
     * TestRunnable checks it before reading the slot count.
     */
    private BollardLayout bollards;

    /**
     * testRunning gates every tick. bluetoothOk makes the disconnect fire once per run of
     * failures. soundStarted makes a successful read resume the player only once after each pause.
     */
    private boolean testRunning, bluetoothOk = true, soundStarted = false;

    /**
     * Its height is set to the current pressure times pixelsPerUnit on every plotted tick.
     */
    private LinearLayout statusLine;
    private LinearLayout dialogTimeLine;

    /**
     * Its maximum is the cycle's slot count, and each plotted tick adds one, so it fills as the
     * test reaches its last slot.
     */
    private ProgressBar timeProgress;
    private TextView strengthLabel;

    /**
     * pixelsPerUnit maps pressure units to status-block pixels. remainingWidth and stepWidth drive
     * the countdown bar, which shrinks by one twenty-fourth of its starting width per step.
     */
    private float pixelsPerUnit, remainingWidth, stepWidth;
    private SampleTimer sampleTimer;

    private SnorPreferences preferences;
    private SeriesDatabase seriesDb;
    private FilmCleaner sessionDb;
    private GainSettings settings;
    private SoundPlayer soundPlayer;
    private AudioManager audioManager;
    /**
     * Every successful reading is appended, but the moving average in onTick reads only the newest
     * Tuning.testAveragingWindow entries.
     */
    private LinkedList<Integer> samples = new LinkedList<>();
    /**
     * Serves as the next x position on the graph and as the slot counter that TestRunnable
     * compares with the cycle's slot count.
     */
    private int sampleCount = 0;

    /**
     * A new Timer is made each time a touch reveals the volume bar; each one hides the bar once,
     * 3000 ms later.
     */
    static Timer hideTimer;

    /**
     * Stays 0 until the first onPause. After that, onStart no longer resets the test or shows the
     * countdown, and animateProgress no longer starts the looped sound.
     */
    private int pausedOnce = 0;


    /**
     * Keeps the screen on, opens the stores with the application context and reads the current
     * user. It also clears AppState.sessionSaved, so only the save button can set it during this
     * screen's life.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(getActivity() != null) {

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        sessionDb = new FilmCleaner(getActivity().getApplicationContext());

        seriesDb = new SeriesDatabase(getActivity().getApplicationContext());

        preferences = new SnorPreferences(getActivity().getApplicationContext());

        settings = new GainSettings(getActivity().getApplicationContext());

        // Read once here; the save and exit branches read it again before building their records.
        currentUser = preferences.getInt("cur_user");

        AppState.sessionSaved = false;

    }


    /**
     * Builds the views, looks up the activity's menu buttons and creates the graph and its
     * Handler. Work that needs measured sizes is handed to layout listeners: bollard creation and
     * the timer start in createBollards, and pixelsPerUnit in the listener below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "OnCreateView");

        View fragmentTraining = inflater.inflate( R.layout.fragment_training_session, container, false );

        graphContainer = (FrameLayout) fragmentTraining.findViewById(R.id.graph_test);
        graphLinesContainer = (LinearLayout) fragmentTraining.findViewById(R.id.graphLinesContainer);

        volumeBar = (VerticalSeekBar) fragmentTraining.findViewById(R.id.volumeSeekBar);

        touchView = fragmentTraining.findViewById(R.id.touchView);

        // These lookups go through the activity, so its layout must already contain the left menu
        // when this runs.
        resultsButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        manualButton = (Button) getActivity().findViewById(R.id.left_menu_manual_button);
        startButton = (Button) getActivity().findViewById(R.id.left_menu_start_button);
        movieButton = (Button) getActivity().findViewById(R.id.left_menu_movie_button);
        stopButton = (Button) getActivity().findViewById(R.id.left_menu_stop_button);

        TextView bollardLabel = (TextView) fragmentTraining.findViewById(R.id.bollardTestLabel);

        // User 1 shows cur_series_one; any other user value shows cur_series_two.
        if(preferences.getInt("cur_user") == 1){

            bollardLabel.setText(getString(R.string.test_button) + " " + getString(R.string.session_bars_session_txt) + " " + preferences.getInt("cur_series_one"));

        } else {

            bollardLabel.setText(getString(R.string.test_button) + " " + getString(R.string.session_bars_session_txt) + " " + preferences.getInt("cur_series_two"));

        }

        strengthLabel = (TextView) fragmentTraining.findViewById(R.id.strengthening);

        strengthLabel.setEnabled(false);

        // Only registers a layout listener; bollards and sampleTimer stay null until
        // graphContainer has been laid out.
        createBollards();

        initVolumeControl();

        graphInvalidator = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                showResultDialog();

            }

        };

        graph = new GraphView(getActivity());

        GridLabelRenderer grid = graph.getGridLabelRenderer();

        grid.setGridStyle(GridLabelRenderer.GridStyle.NONE);
        grid.setVerticalLabelsVisible(false);
        grid.setHorizontalLabelsVisible(false);
        grid.setPadding(0);

        int bollardTestColor = getResources().getColor( R.color.bollardTestColor );

        // The line itself is transparent and only the filled area below it shows, so each reading
        // appears as a filled column in bollardTestColor.
        LineGraphSeries<DataPoint> series = new LineGraphSeries<>();

        series.setColor(Color.TRANSPARENT);

        series.setDrawBackground(true);

        series.setBackgroundColor(bollardTestColor);

        graph.addSeries(series);

        Viewport viewport = graph.getViewport();

        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        // The top of the y axis equals gain_limit_1, the same bound that onTick clamps averaged
        // values to, so averaged points fit the view.
        viewport.setMaxY(settings.getInt("gain_limit_1"));
        viewport.setMaxX( GRAPH_XMAX );

        graphLinesContainer.addView(graph);

        final FrameLayout statusBlock = (FrameLayout) fragmentTraining.findViewById(R.id.statusBlockTestBollards);

        statusLine = (LinearLayout) fragmentTraining.findViewById(R.id.statusLine);

        timeProgress = (ProgressBar) fragmentTraining.findViewById(R.id.status_time_line);

        soundPlayer = new SoundPlayer(getContext());

        // Runs after layout because statusBlock's height is only known then. For example, a 400 px
        // block with gain_limit_1 at 200 gives 2 px per unit, so a pressure of 150 draws a 300 px
        // status line.
        statusBlock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {

                pixelsPerUnit = (float) statusBlock.getHeight() / settings.getInt("gain_limit_1");

                ViewTreeObserver ob = statusLine.getViewTreeObserver();

                if (Build.VERSION.SDK_INT >= 16)
                    ob.removeOnGlobalLayoutListener(this);
                else
                    ob.removeGlobalOnLayoutListener(this);

            }

        });

        if(getActivity() instanceof MainActivity) {

            host = (MainActivity) getActivity();
        }

        host.setShowRedLine(false);

        return fragmentTraining;
    }


    /**
     * Closes any dialogs, clears and drops the sample list and releases the sound player. A
     * TestRunnable still blocked by onPause is then told to stop.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        logState("onDestroy");

        if(progressDialog != null && progressDialog.isShowing()){

            progressDialog.cancel();
        }

        if(resultDialog != null && resultDialog.isShowing()){

            resultDialog.cancel();
        }

        if (samples != null) {

            samples.clear();
            samples = null;
        }

        if (soundPlayer != null) {

            soundPlayer.stopSound();
            soundPlayer.release();
            soundStarted = false;
        }

        // A test left midway was paused by onPause; its thread ends instead of waiting for ever.
        if (testRunnable != null) {

            // stopped is set before resume so that the woken loop, after its 125 ms sleep, sees
            // the flag and leaves.
            testRunnable.stopped = true;
            testRunnable.resume();
        }
    }


    /**
     * Stops the ticks and blocks the watcher thread, then pauses the sound. pausedOnce is set
     * here, and this changes what the next onStart and countdown do.
     */
    @Override
    public void onPause() {

        super.onPause();

        logState("onPause");

        // cancel stops further ticks; onResume calls start() on the same object, which runs the
        // countdown again from its full length.
        if (sampleTimer != null) {

            sampleTimer.cancel();
        }

        if (testRunnable != null) {

            testRunnable.pause();
        }

        pausedOnce = 1;

        soundPlayer.pause();

        soundStarted = false;
    }


    /**
     * Sets navState, starts the connection listening and restarts whatever onPause stopped. The
     * player resumes only while the connection reports it is working; otherwise the first
     * successful tick resumes it.
     */
    @Override
    public void onResume() {

        super.onResume();

        logState("onResume()");

        AppState.navState = 4;

        getConnectionManager().startListening();

        logState("drawTask != null " + (sampleTimer != null));

        if (sampleTimer != null) {

            sampleTimer.start();

        }

        if (testRunnable != null) {

            testRunnable.resume();

        }

        if(soundPlayer!= null && getConnectionManager().isWorking()) {

            soundPlayer.resume();
        }

        // All five menu buttons stay disabled while this screen is shown, and setButtonsEnabled
        // also gives them their passive look.
        setButtonsEnabled( false, manualButton, movieButton, resultsButton, startButton, stopButton );
    }


    /**
     * On the first start it resets the test and shows the countdown; after any pause, both steps
     * are skipped and the run in progress continues.
     */
    @Override
    public void onStart() {

        super.onStart();

        AppState.navState = 4;

        if (pausedOnce == 0) {

            resetTest();
        }

        // resetTest already configured level 3 on the first start; this call also covers later
        // starts, where resetTest is skipped.
        getConnectionManager().configure(3, currentUser, getActivity());

        recommendedLevel = 3;

        strengthLabel.setText("" + recommendedLevel);

        if (pausedOnce == 0) {

            showProgressDialog();
        }

        logState("OnStart");
    }

    @Override
    public void onStop() {

        super.onStop();

        logState("onStop");
    }


    /**
     * A countdown with a fixed interval used as a repeating sampler; each tick is one sampling
     * step and, during a run, one graph slot.
     */
    private class SampleTimer extends CountDownTimer {

        SampleTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }


        /**
         * Per tick it reads the level, updates the moving average, then, only while a run is
         * active and not paused, plays the phase sound, adds first-band readings and plots one
         * slot.
         */
        public void onTick(long millisUntilFinished) {

            // Ticks before startTest, after TestRunnable ends the run, or while detached do
            // nothing.
            if (getActivity() == null || !testRunning) {

                return;

            }

            int bluetoothPressure;

            try {

                // A failed read shows up as an IllegalStateException, which the catch below
                // counts.
                bluetoothPressure = getConnectionManager().getLevel();

                bluetoothOk = true;

                // Reset on each success, so only failures in a row count toward the disconnect.
                errorCount = 0;

                if(soundPlayer != null && getConnectionManager().isWorking() && !soundStarted){

                    soundStarted = true;
                    soundPlayer.resume();
                }

            } catch (IllegalStateException e) {

                errorCount++;

                // errorCount > 65 first holds on the 66th failure in a row. bluetoothOk then stays
                // false, so the disconnect is not repeated until a successful read sets it back to
                // true.
                if (bluetoothOk && errorCount > 65){

                    bluetoothOk = false;
                    logState("bar disconectBluetooth()");

                    if(host != null){

                        host.disconnectBluetooth();
                    }
                }

                // A failed tick adds no sample and does not plot, advance the offset or move the
                // progress bar.
                return;
            }

            int inputPressure;
            // The height is changed further down in this same tick; the layout pass requested
            // below runs later on the UI thread, so it still picks up the new height.
            ViewGroup.LayoutParams layoutParams = statusLine.getLayoutParams();
            samples.addLast(bluetoothPressure);

            // This is a moving average over the last Tuning.testAveragingWindow readings, clamped to
            // 0..gain_limit_1. With a window of 4 and readings 10, 20, 30, 41, the sum 101 gives
            // 25, since integer division truncates. Until the window fills, the raw reading is
            // used unclamped.
            if (samples.size() >= Tuning.testAveragingWindow) {

                // Index of the first reading in the window; the loop sums from there to the newest
                // entry.
                int interval = samples.size() - Tuning.testAveragingWindow;
                int sum = 0;

                for (int i = interval; i < samples.size(); i++) {

                    sum += samples.get(i);

                }

                inputPressure = (sum / Tuning.testAveragingWindow);

                if (inputPressure < 0) {

                    inputPressure = 0;

                } else if (inputPressure > settings.getInt("gain_limit_1")) {

                    inputPressure = settings.getInt("gain_limit_1");

                }

            } else {

                inputPressure = bluetoothPressure;

            }

            statusLine.requestLayout();

            // While paused, readings are still averaged and the status line is redrawn, but no
            // sound, sum or graph slot is produced.
            if (testRunnable == null || testRunnable.paused) {

                return;

            }

            // Both calls use the offset of the current slot; it is advanced only after the slot is
            // plotted.
            playPhaseSound(bollardOffset);

            accumulateSample(bollardOffset, inputPressure);

            // When the last slot is reached, or the connection reports it is not working, the tick
            // stops here without plotting or advancing the offset or progress.
            if (sampleCount >= bollards.getCycleSlots() || !getConnectionManager().isWorking()) {

                return;

            }

            // Traced from zero, the first plotted tick draws x = 0 and leaves sampleCount at 1.
            // The next tick lifts it to 2 and draws x = 2, then 3 and so on, so N slots give N - 1
            // points before sampleCount reaches N.
            if (sampleCount == 1) {

                sampleCount++;
            }

            ((BaseSeries) graph.getSeries().get(0)).appendData( new DataPoint(sampleCount, inputPressure), false, bollards.getCycleSlots());

            // Sets the status line height in pixels; for example, pressure 150 at 2 px per unit
            // gives 300 px.
            layoutParams.height = (int) (inputPressure * pixelsPerUnit);

            timeProgress.incrementProgressBy(1);

            // The band checks compare this offset with bollard positions, so each plotted slot
            // moves one window length further along.
            bollardOffset = bollardOffset + bollards.getWindowLength();

            sampleCount++;
        }

        /**
         * With a length of Long.MAX_VALUE the countdown does not finish in practice, so cancel is
         * the only way ticks end.
         */
        public void onFinish() {
        }
    }


    /**
     * Waits until every slot has been drawn, then shows the result dialog.
     */
    class TestRunnable implements Runnable {

        /**
         * Monitor for the paused flag; pause and resume change it under this lock, and run waits
         * on it.
         */
        private final Object lock = new Object();
        private boolean paused = false;
        /**
         * Set by onDestroy or by an interrupt during the sleep; the loop checks it once per pass.
         */
        private boolean stopped = false;

        /**
         * Only raises the flag; the loop blocks the next time it reaches the wait below.
         */
        void pause()  {

            synchronized (lock) {

                paused = true;

            }

        }

        /**
         * Clears the flag and wakes a loop waiting on the lock; when nothing is waiting, the flag
         * is simply cleared.
         */
        void resume()  {

            synchronized (lock) {

                paused = false;
                lock.notifyAll();

            }

        }

        /**
         * Polls about every 125 ms. The completion check comes before the pause wait, so a run
         * that is already complete ends on the next pass even if it was paused.
         */
        public void run() {

            while (!stopped) {

                try {

                    // onTick stops raising sampleCount once it equals the slot count, so this
                    // equality holds from then on.
                    if (bollards != null && sampleCount == bollards.getCycleSlots()) {

                        logState("TestRunnable run()");

                        graphInvalidator.sendEmptyMessage(1);

                        logState("InitializationComponents() OnStartTest = false");

                        // Clearing testRunning makes any remaining ticks return at once; the timer
                        // is then cancelled so that ticking stops.
                        testRunning = false;

                        sampleTimer.cancel();

                        break;
                    }

                    synchronized (lock) {

                        // The wait sits in a loop so that a wakeup while the flag is still set
                        // goes back to waiting.
                        while (paused) {

                            try {

                                lock.wait();

                            } catch (InterruptedException exception) {

                                // An interrupt during the wait is only logged, and the thread
                                // keeps waiting while paused stays true.
                                logState(exception.getMessage());

                            }
                        }

                    }

                    Thread.sleep(125L);

                } catch (InterruptedException exception) {

                    // An interrupt during the sleep ends the loop, and no result dialog is shown.
                    stopped = true;
                    exception.printStackTrace();

                }

            }

        }
    }


    /**
     * Picks a cue from the band that the offset falls in, testing lower, zero and upper in that
     * order. The last slot before the end also gets the end cue even outside the upper band.
     */
    private void playPhaseSound(int bollardOffset) {

        if (getActivity() == null) {

            return;
        }

        if (bollards.isInLowerBand(bollardOffset)) {

            soundPlayer.loadAndPlay( R.raw.begin );

            Log.d(TAG, "Begin");

        } else if (bollards.isInZeroBand(bollardOffset)) {

            soundPlayer.loadAndPlayLooped( R.raw.work );

            Log.d(TAG, "Work");

        } else if (bollards.isInUpperBand(bollardOffset) || sampleCount == bollards.getCycleSlots() - 1) {

            Log.d(TAG, "End");

            soundPlayer.stopSound();
            soundPlayer.loadAndPlay( R.raw.plzrest );

        }

    }


    /**
     * Only readings whose offset lies in the first band go into the sum and count that
     * computePressure divides.
     */
    private void accumulateSample(int bollardOffset, int inputPressure) {

        if(getActivity() == null) {

            return;

        }

        if (bollards.isInFirstBand(bollardOffset)) {

            measureCount ++;
            sampleSum += inputPressure;

        }

    }


    private void logState(String message){

        Log.i("Esfer0", getClass().getSimpleName() + " " + message);

    }


    /**
     * Enables or disables each given button and restyles it. The start button gets the red
     * selectors when AppState.buttonTheme is 1 and the blue ones otherwise; all other buttons get
     * the generic menu selectors.
     */
    private void setButtonsEnabled( boolean value, Button... buttons ) {

        for( Button buttonToSet : buttons ) {


            buttonToSet.setEnabled(value);

            if( buttonToSet.getId() == R.id.left_menu_start_button){

                if( AppState.buttonTheme == 1 ) {

                    if(value){

                        buttonToSet.setBackground(getResources().getDrawable( R.drawable.start_button_red_selector));
                        buttonToSet.setTextColor(getResources().getColor(R.color.font_black));

                    } else{

                        buttonToSet.setBackground(getResources().getDrawable( R.drawable.start_button_red_selector_passive));
                        buttonToSet.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }


                } else{

                    if(value){

                        buttonToSet.setBackground(getResources().getDrawable( R.drawable.start_button_blue_selector));
                        buttonToSet.setTextColor(getResources().getColor(R.color.font_black));

                    } else{

                        buttonToSet.setBackground(getResources().getDrawable( R.drawable.start_button_blue_selector_passive));
                        buttonToSet.setTextColor(getResources().getColor(R.color.font_passive_grey));

                    }

                }

            } else {

                if(value){

                    buttonToSet.setBackground(getResources().getDrawable( R.drawable.main_left_menu_button_selector));
                    buttonToSet.setTextColor(getResources().getColor(R.color.font_black));

                } else{

                    buttonToSet.setBackground(getResources().getDrawable( R.drawable.main_left_menu_button_passive));
                    buttonToSet.setTextColor(getResources().getColor(R.color.font_passive_grey));

                }

            }

        }

    }


    /**
     * The bar starts hidden and mirrors the music stream's range and current volume. Moving it
     * sets the stream volume with flags 0, so no system volume panel appears.
     */
    private void initVolumeControl() {

        int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        volumeBar.setVisibility(View.GONE);
        volumeBar.setMax(volumeMax);
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        };

        volumeBar.setOnSeekBarChangeListener( changeListener );

        // Returns false, so the touch is not consumed. The bar is shown and a hide is scheduled
        // only when the bar is hidden; touches while it is visible do not extend the 3000 ms.
        touchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (volumeBar.getVisibility() == View.GONE) {

                    volumeBar.setVisibility(View.VISIBLE);

                    hideTimer = new Timer();

                    hideTimer.schedule(createHideTask(),3000);

                }

                return false;
            }
        });

    }


    /**
     * The task runs on the Timer's thread, so the visibility change is posted to the UI thread.
     * The catch covers getActivity() returning null once the fragment has detached.
     */
    private TimerTask createHideTask() {

        return new TimerTask() {

            public void run() {

                try {

                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {

                            volumeBar.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        };

    }

    /**
     * Clears the graph and progress bar and zeroes the run counters, then marks the connection as
     * working and configures level 3. Finally it stores a graph resolution derived from
     * gain_limit_1.
     */
    private void resetTest() {

        if (graph != null) {

            LineGraphSeries test = (LineGraphSeries) graph.getSeries().get(0);
            DataPoint[] cleanSeries = {};
            test.resetData(cleanSeries);
        }

        if (timeProgress != null) {

            timeProgress.setProgress(0);
        }

        sampleCount = 0;
        // Starting at 1, thirty 100 ms steps give 3001, the first value whose integer division by
        // 1000 reaches 3 and ends the countdown.
        elapsedMillis = 1;
        remainingWidth = 0;
        bollardOffset = 0;
        sampleSum = 0;
        measureCount = 0;

        getConnectionManager().setWorking(true);

        logState("InitializationComponents() OnStartTest = false");

        testRunning = false;
        getConnectionManager().configure(3, currentUser, getActivity());
        AppState.maxGain = settings.getInt("gain_limit_1");
        preferences.setInt("graph_resolution", AppState.computeGraphResolution(
                AppState.maxGain, 3, getActivity().getApplicationContext()));

    }


    /**
     * Shows a non-cancellable countdown dialog. Its bar width is only known after layout, so the
     * animation starts from that layout listener.
     */
    private void showProgressDialog() {

        if(getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialig_progress_training_session, null);

            builder.setView(inflate);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.show();

            dialogTimeLine = (LinearLayout) progressDialog.findViewById(R.id.dialog_time_line);

            dialogTimeLine.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    remainingWidth = dialogTimeLine.getWidth();
                    // For example, a 480 px bar gives 480 / 3 / 8 = 20 px per step.
                    stepWidth = dialogTimeLine.getWidth() / 3.0F / 8.0F;

                    ViewTreeObserver ob = dialogTimeLine.getViewTreeObserver();

                    if (Build.VERSION.SDK_INT >= 16)
                        ob.removeOnGlobalLayoutListener(this);
                    else
                        ob.removeGlobalOnLayoutListener(this);

                    animateProgress();
                }

            });

        }

    }


    /**
     * computePressure runs while building the pressure text and also sets recommendedLevel, so the
     * level line below shows the level just computed.
     */
    private void showResultDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_result_training_session, null));
        builder.setCancelable(false);
        resultDialog = builder.create();
        resultDialog.getWindow().setGravity(Gravity.CENTER);
        resultDialog.show();

        TextView mediumPressure = (TextView) resultDialog.findViewById(R.id.txtMediumPressure);
        TextView recommendedStrengthening = (TextView) resultDialog.findViewById(R.id.txtRecommendedsStrengthening);

        mediumPressure.setText(getString(R.string.dialog_medium_pressure) + " " + computePressure() + " " + getString(R.string.milibar));
        recommendedStrengthening.setText(getString(R.string.dialog_recommendeds_level) + " " + recommendedLevel);

        View repeatTest = resultDialog.findViewById(R.id.repeatTestButton);
        View saveResult = resultDialog.findViewById(R.id.saveResultButton);
        View notSaveResult = resultDialog.findViewById(R.id.exitNotSaveButton);

        // All three buttons share dialogClickListener, which tells them apart by view id.
        repeatTest.setOnClickListener(dialogClickListener);
        saveResult.setOnClickListener(dialogClickListener);
        notSaveResult.setOnClickListener(dialogClickListener);
    }


    /**
     * Shrinks the countdown bar of the progress dialog for about three seconds, then starts the test.
     */
    private void animateProgress(){

        final ViewGroup.LayoutParams params = dialogTimeLine.getLayoutParams();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // Each pass posts one shrink step to the UI thread and sleeps 100 ms. The exit
                    // check reads elapsedMillis, which only the posted runnables raise, so the
                    // loop can run a step after the count reaches 3001.
                    while (true) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                remainingWidth = remainingWidth - stepWidth;

                                params.width = (int) remainingWidth;

                                dialogTimeLine.requestLayout();

                                elapsedMillis = elapsedMillis + 100;
                            }

                        });

                        if (elapsedMillis/1000 >= 3) {

                            break;
                        }

                        TimeUnit.MILLISECONDS.sleep(100);
                    }

                    params.width = 0;

                    progressDialog.cancel();

                    // Runs on this countdown thread; startTest only sets fields and starts the
                    // watcher thread.
                    startTest();

                    // The looped sound is started only before the first pause, so a repeat after
                    // any pause starts without it.
                    if(pausedOnce == 0) {

                        soundPlayer.loadAndPlayLooped( R.raw.sound01 );
                    }

                    // hideSystemUi is posted to the UI thread because this code runs on the
                    // countdown thread.
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {

                            if(host != null){

                                host.hideSystemUi();
                            }

                        }

                    });

                } catch (Exception e) {

                    // Any failure on this thread, such as getActivity() returning null after
                    // detaching, is only logged, and the test does not start.
                    Log.e(TAG, e.getMessage() + "");

                }

            }

        });

        thread.start();

    }


    /**
     * testRunning is set before the watcher thread exists, so the next tick can plot at once. Each
     * call makes a new TestRunnable and thread.
     */
    private void startTest() {

        logState("startTest()");

        testRunning = true;
        testRunnable = new TestRunnable();

        new Thread( testRunnable ) {}.start();

        testRunnable.resume();

    }


    /**
     * Divides the first-band sum by its count with integer division and passes the result through
     * AppState.scaleAndClamp with gain_limit_1. For example, with gain_limit_3 at 60 and
     * gain_limit_2 at 120, a result of 90 gives level 2 and sets maxGain to gain_limit_2.
     */
    private int computePressure() {

        int pressure = AppState.scaleAndClamp(
                sampleSum / (measureCount),
                settings.getInt("gain_limit_1"));

        if (pressure < settings.getInt("gain_limit_3")){

            recommendedLevel = 1;
            AppState.maxGain = settings.getInt("gain_limit_3");

        } else if (pressure < settings.getInt("gain_limit_2")) {

            recommendedLevel =  2;
            AppState.maxGain = settings.getInt("gain_limit_2");
        } else {

            recommendedLevel = 3;
            AppState.maxGain = settings.getInt("gain_limit_1");

        }

        // These side effects run on every call, so the save branch, which calls this again,
        // reconfigures the connection a second time with the same level.
        preferences.setInt("graph_resolution", AppState.computeGraphResolution(
                pressure, recommendedLevel, getActivity().getApplicationContext()));

        getConnectionManager().configure(recommendedLevel, currentUser, getActivity());

        AppState.lastValue = pressure;

        return pressure;
    }


    /**
     * Runs once, on graphContainer's first layout pass. It builds the bollard layout from a fixed
     * configuration, sizes the progress bar and starts the sampling timer whose interval is one
     * window length.
     */
    private void createBollards(){

        graphContainer.getViewTreeObserver().addOnGlobalLayoutListener(

            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {

                    bollards = new BollardLayout();

                    DisplayConfig config = new DisplayConfig();

                    config.setBollards( 3 );
                    config.setGap( 2 );
                    config.setSpan( 28 );
                    config.setContext( getActivity() );
                    config.setLayout( graphContainer );

                    bollards.configure( config );

                    logState("createBollards() " + (sampleTimer != null));

                    timeProgress.setMax(bollards.getCycleSlots());
                    // Long.MAX_VALUE makes the countdown effectively endless. It ticks once per
                    // window length until onPause or TestRunnable cancels it. Ticks before
                    // startTest return early because testRunning is still false.
                    sampleTimer = new SampleTimer(Long.MAX_VALUE, bollards.getWindowLength());
                    sampleTimer.start();

                    logState("createBollards() drawTask != null " + (sampleTimer != null));

                    graphLinesContainer.bringToFront();
                    graphLinesContainer.invalidate();

                    graphContainer.getViewTreeObserver().removeOnGlobalLayoutListener( this );

                }
            }

        );

    }


    private ConnectionManager getConnectionManager() {

        return ConnectionManager.getInstance();

    }


    private Navigator getNavigator() {

        return Navigator.getInstance();

    }


    /**
     * Handles the result dialog's three buttons: repeat resets and runs the countdown again, save
     * writes the measured record, and exit writes a record without a measured pressure.
     */
    private final View.OnClickListener dialogClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()){

                case R.id.repeatTestButton:

                    // The dialog is first cancelled and then dismissed.
                    resultDialog.cancel();
                    resultDialog.dismiss();
                    // Counters and the graph are cleared before the new timer starts, so its first
                    // ticks see a clean run that testRunning still keeps inactive.
                    resetTest();

                    // A fresh timer is needed because TestRunnable cancelled the previous one when
                    // the cycle finished; onResume may have started that one again since. The
                    // bollards from the first layout are reused.
                    sampleTimer.cancel();
                    sampleTimer = new SampleTimer(Long.MAX_VALUE, bollards.getWindowLength());
                    sampleTimer.start();

                    // The countdown then calls startTest again, which creates a new TestRunnable
                    // and thread for this run.
                    showProgressDialog();

                    break;

                case R.id.saveResultButton:

                    resultDialog.cancel();

                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {

                            if(host != null){

                                host.hideSystemUi();
                            }

                        }
                    });

                    // User and series are read again from preferences here, not taken from the
                    // values of onCreate.
                    currentUser = preferences.getInt("cur_user");

                    if (currentUser == 1) {

                        seriesNumber = preferences.getInt("cur_series_one");

                    } else {

                        seriesNumber = preferences.getInt("cur_series_two");

                    }

                    // completedCount and requiredCount are read here and compared below to choose
                    // the next screen.
                    completedCount = seriesDb.countMeasurements(currentUser, seriesNumber, 1);

                    requiredCount = getConnectionManager()
                            .getBarsCycleCount(seriesNumber);

                    sessionRecord = new Settings();
                    sessionRecord.setUser(currentUser);
                    sessionRecord.setLevel(recommendedLevel);
                    // Recomputes from the same sum and count that the result dialog used, so the
                    // stored value matches the pressure shown.
                    sessionRecord.setTestPressure(computePressure());
                    sessionRecord.setSeries(seriesNumber);
                    sessionRecord.setStartTime(System.currentTimeMillis());

                    // Only users 1 and 2 get a folder and video; any other value leaves both
                    // unset.
                    if(currentUser == 1) {

                        sessionRecord.setRawFolder(preferences.getString("cur_image_path_one"));
                        sessionRecord.setVideoUri(preferences.getString("cur_video_one"));
                    }

                    if(currentUser == 2) {

                        sessionRecord.setRawFolder(preferences.getString("cur_image_path_two"));
                        sessionRecord.setVideoUri(preferences.getString("cur_video_two"));
                    }

                    // Series 1 starts at mode 0 and position 0; any later series copies both from
                    // the record found for the previous series number.
                    if (seriesNumber == 1) {

                        sessionRecord.setMode(0);

                        sessionRecord.setPosition(0L);

                    } else {

                        logState("currentSession" + seriesNumber);

                        sessionRecord.setMode(sessionDb.find(currentUser, seriesNumber - 1).getMode());
                        sessionRecord.setPosition(sessionDb.find(currentUser, seriesNumber - 1).getPosition());

                    }

                    sessionDb.saveSession(sessionRecord);

                    // Only this branch sets sessionSaved to true.
                    AppState.sessionSaved = true;

                    // With resultMode 0, the destination depends first on the completed count
                    // against the required count, then on whether the series number is above 5.
                    // resultMode 1 always goes to the same destination as a full count and is
                    // cleared afterwards. Both paths then drop 17 and 1 from the history.
                    if (AppState.resultMode == 0) {

                        if (completedCount >= requiredCount) {

                            getNavigator().showScreen(getActivity(), 9);

                        } else if (seriesNumber > 5) {

                            getNavigator().showScreen(getActivity(), 2);

                        } else if (seriesNumber <= 5) {

                            getNavigator().showScreen(getActivity(), 16);
                        }

                    } else if (AppState.resultMode == 1) {

                        getNavigator().showScreen(getActivity(), 9);
                        AppState.resultMode = 0;

                    }

                    getNavigator().addPage(17);
                    getNavigator().addPage(1);

                    break;

                case R.id.exitNotSaveButton:

                    resultDialog.cancel();

                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {

                            if(host != null){

                                host.hideSystemUi();
                            }

                        }
                    });

                    // A new FilmCleaner replaces the one made in onCreate before the find and save
                    // below.
                    sessionDb = new FilmCleaner(getActivity().getApplicationContext());

                    currentUser = preferences.getInt("cur_user");

                    if (currentUser == 1) {

                        seriesNumber = preferences.getInt("cur_series_one");

                    } else {

                        seriesNumber = preferences.getInt("cur_series_two");

                    }

                    completedCount = seriesDb.countMeasurements(currentUser, seriesNumber, 1);

                    requiredCount = getConnectionManager().getBarsCycleCount(seriesNumber);

                    sessionRecord = new Settings();
                    sessionRecord.setUser(currentUser);
                    sessionRecord.setLevel(recommendedLevel);
                    // A record is still written when leaving without saving. -2.0 goes into the
                    // test pressure instead of the measured pressure, and sessionSaved stays false.
                    sessionRecord.setTestPressure(-2.0);
                    sessionRecord.setSeries(seriesNumber);
                    sessionRecord.setStartTime(System.currentTimeMillis());

                    if(currentUser == 1) {

                        sessionRecord.setRawFolder(preferences.getString("cur_image_path_one"));
                        sessionRecord.setVideoUri(preferences.getString("cur_video_one"));
                    }

                    if(currentUser == 2) {

                        sessionRecord.setRawFolder(preferences.getString("cur_image_path_two"));
                        sessionRecord.setVideoUri(preferences.getString("cur_video_two"));
                    }

                    if (seriesNumber == 1) {

                        sessionRecord.setMode(0);

                        sessionRecord.setPosition(0L);

                    } else {

                        sessionRecord.setMode(sessionDb.find(currentUser, seriesNumber - 1).getMode());
                        sessionRecord.setPosition(sessionDb.find(currentUser, seriesNumber - 1).getPosition());

                    }

                    sessionDb.saveSession(sessionRecord);

                    if (AppState.resultMode == 0) {

                        if (completedCount >= requiredCount) {

                            getNavigator().showScreen(getActivity(), 9);

                        } else if (seriesNumber > 5) {

                            getNavigator().showScreen(getActivity(), 2);

                        } else if (seriesNumber <= 5) {

                            getNavigator().showScreen(getActivity(), 16);

                        }

                    } else if (AppState.resultMode == 1) {

                        getNavigator().showScreen(getActivity(), 9);
                        AppState.resultMode = 0;

                    }

                    // After navigating away, the connection is set back to level 3 and maxGain to
                    // gain_limit_1, and a fixed graph resolution of 5 is stored.
                    getConnectionManager().configure( 3, currentUser, getActivity() );

                    AppState.maxGain = settings.getInt("gain_limit_1");
                    preferences.setInt("graph_resolution",5);

                    getNavigator().addPage(17);
                    getNavigator().addPage(1);

                    break;
            }

        }
    };

}
