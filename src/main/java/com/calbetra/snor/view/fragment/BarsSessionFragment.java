/*
 * Runs one timed measurement cycle on screen. Each GraphUpdateTimer tick reads a level from
 * ConnectionManager, smooths it, sizes the level bar and passes it to handleSample for band sounds
 * and column averages. The tick then appends one graph point, until pointCount reaches the
 * BollardLayout's cycle slots. A TestRunnable worker polls for that full count, stops the ticks
 * and posts to cycleHandler, which stores a Measurement and then either ends the series through
 * finishSession or resets for the next cycle. Setup order matters: onCreate opens the stores,
 * onCreateView loads graph settings before building the graph, and two layout callbacks create the
 * bollards and timer and then call startTest. Much state is shared through AppState statics and
 * the two static session flags, which steer the flicker and hint threads.
 */
package com.calbetra.snor.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.calbetra.snor.R;
import com.calbetra.snor.Tuning;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.bluetooth.SessionType;
import com.calbetra.snor.bluetooth.device.SoundPlayer;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.model.Measurement;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.BollardLayout;
import com.calbetra.snor.utils.DisplayConfig;
import com.calbetra.snor.utils.GainSettings;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.Items.VerticalSeekBar;
import com.calbetra.snor.view.activity.MainActivity;
import com.calbetra.snor.view.navigation.Navigator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Per-cycle counters are instance fields, so a cycle's points and averages survive a rebuild of
 * the views only while this fragment instance lives; resetSession clears them between cycles.
 */
public class BarsSessionFragment  extends Fragment {


/**
 * Set in onCreateView only when the activity is a MainActivity; most calls through it check it for
 * null first.
 */
private MainActivity host;
    /**
     * Touches on this view reveal the volume bar for a few seconds; see initVolumeControl.
     */
    private View touchOverlay = null;

    /**
     * All six buttons belong to the activity's left menu, not to this fragment's layout, so they
     * are looked up through getActivity and keep existing after this fragment's view is gone.
     */
    private Button startButton, manualButton, movieButton, resultsButton, stopButton, exitButton;
    private VerticalSeekBar volumeBar;
    private LinearLayout levelBar, graphContainer;
    private FrameLayout statusBlock, graphFrame;
    private ProgressBar timeProgress;

    private View leftMenuLayout;
    /**
     * Single thread that blinks the start button; startButtonFlicker makes a new one only while
     * this is null.
     */
    private Thread flickerThread;
    /**
     * Created once in initBollards with an effectively endless duration; it is cancelled in
     * onPause, resetSession and the worker, and started again in onResume.
     */
    private CountDownTimer graphTimer;
    private TextView titleLabel;
    private AlertDialog exitDialog;
    private TestRunnable testRunnable;
    /**
     * True while the looping work sound plays; pressStart reads it to restart that loop after a
     * pause.
     */
    private boolean isWorking = false;
    /**
     * testStarted gates every tick in onTick; blinkState alternates the flicker colour and sound
     * on each blink.
     */
    private boolean testStarted, blinkState;
    private GraphView graphView;
    private BollardLayout bollards;
    private AudioManager audioManager;
    /**
     * pointCount is the number of graph points in this cycle, elapsedMillis the cycle position
     * handed to handleSample, failedReads the run of consecutive failed level reads, and
     * cycleCount the number of second-band columns finished.
     */
    private int pointCount = 0, elapsedMillis, failedReads = 0, cycleCount, averagePressure;
    /**
     * One average per finished column, in order; initBollards replays them into the labels after a
     * layout rebuild.
     */
    private List<Integer> cycleAverages;
    private SoundPlayer soundPlayer;

    /**
     * Every value plotted in this cycle, so initGraphView can rebuild the curve; cleared by
     * resetSession.
     */
    private List<Double> graphValues = new ArrayList<>();
    /**
     * Level-bar pixels per unit of gain, set by layoutListener once statusBlock has its height.
     */
    private float pixelsPerUnit;
    /**
     * Static, so one Timer reference is shared by all instances; each reveal of the volume bar
     * assigns a new Timer.
     */
    private static Timer hideVolumeTimer;
    /**
     * Built in onCreate on the main thread, so the worker's message runs its store-and-advance
     * code on the UI thread.
     */
    private Handler cycleHandler;
    private SnorPreferences prefs;
    private SeriesDatabase resultStore;
    private FilmCleaner filmCleaner;
    /**
     * Gain limits read by key; gain_limit_1 is also the clamp ceiling for the smoothed level and
     * the displayed values.
     */
    private GainSettings limits;
    /**
     * pressureSum and sampleCount are countPressure's counters, which computeMediumPressure turns
     * into a percentage; pulseCount counts first-band samples since the last column.
     */
    private int userId, totalCycles, seriesNumber, currentCycle, pressureSum, sampleCount, pulseCount;
    /**
     * Sum of first-band levels since the last end sound, compared with the red-line threshold in
     * handleSample.
     */
    private int accumulatedValue = 0;
    private int pressureTotal = 0;
    /**
     * Every raw reading of the cycle, appended by onTick for its moving average and cleared only
     * by cycleHandler.
     */
    private LinkedList<Integer> recentReadings;
    /**
     * First-band readings of the whole cycle, averaged and cleared by finishCycleAverage.
     */
    private ArrayList<Integer> pressureReadings;
    /**
     * False after too many failed reads in a row; a successful read sets it back to true, so the
     * disconnect call is made once per outage.
     */
    private boolean connected = true;
    /**
     * Refreshed from ConnectionManager in loadGraphSettings and onCreateView; it selects which
     * gain limit becomes AppState.maxGain.
     */
    private int strengthLevel = 3;

    /**
     * Indicates entering 'session' state.
     */
    public static boolean sessionActive = true;

    /**
     * Indicates 'paused session' state.
     */
    public static boolean sessionPaused = false;

    /**
     * Called only from onTick, with the smoothed level as both pictureOpacity and sampleData and
     * with elapsedMillis as ourNumber, so the BollardLayout bands here are positions in time
     * within the cycle. Two separate if-chains run: the first picks a sound, the second
     * accumulates or closes a column. One tick can therefore do both.
     */
    private void handleSample(int pictureOpacity, int ourNumber, int sampleData) {
        if (getActivity() == null) {
            return;
        }
        // elapsedMillis is zero only on the first processed tick of a cycle, before any point is
        // appended.
        if (ourNumber == 0) {
            isWorking = false;
            soundPlayer.loadAndPlayLooped(R.raw.sound01);
        } else {
            // The pointCount checks keep the begin and work branches off the tick where the cycle
            // is full; that tick always falls through to the end branch.
            if (bollards.isInLowerBand(ourNumber) && ourNumber < 50000 && pointCount != bollards.getCycleSlots()) {
                soundPlayer.loadAndPlay(R.raw.begin);
                isWorking = false;
                logDebug("Begin");
            } else if (bollards.isInZeroBand(ourNumber) && pointCount != bollards.getCycleSlots()) {
                soundPlayer.stopSound();
                soundPlayer.loadAndPlayLooped(R.raw.work);
                isWorking = true;
                logDebug("Work");
            } else if (bollards.isInUpperBand(ourNumber) || pointCount == bollards.getCycleSlots()) {
                isWorking = false;
                soundPlayer.stopSound();
                // Integer math on the red-line scale, e.g. maxGain 1000, graphResolution 5 and 10
                // steps give 1000 / 10 * 5 * 10 = 5000. The good sound needs accumulatedValue, the
                // sum of readings taken in first bands since the last end, to reach this.
                int threshold = (int) (AppState.maxGain / 10 * AppState.graphResolution * bollards.getConfig()
                        .getStepCount());
                if (accumulatedValue < threshold) {
                    soundPlayer.loadAndPlay(R.raw.bad);
                } else {
                    soundPlayer.loadAndPlay(soundPlayer.randomGoodSound());
                }
                logDebug("End");
                // Reset after each end sound, so every begin-work-end stretch is judged against
                // the threshold on its own.
                accumulatedValue = 0;
            }

            // Only first-band ticks feed pressureReadings and countPressure, so both the cycle
            // average and the percentage ignore readings taken outside that band.
            if (bollards.isInFirstBand(ourNumber)) {
                accumulatedValue += pictureOpacity;
                pressureTotal += sampleData;
                pressureReadings.add(sampleData);
                countPressure(sampleData);
                pulseCount++;
            } else if (bollards.isInSecondBand(ourNumber)) {
                cycleCount++;
                // Divides by the configured step count, not by the number of readings summed, e.g.
                // pressureTotal 4000 with 10 steps gives a column value of 400.
                int averageColumn = pressureTotal / bollards.getConfig().getStepCount();
                cycleAverages.add(averageColumn);

                showBollardValue(cycleCount, averageColumn);

                pressureTotal = 0;
                pulseCount = 0;
            }
        }
    }

    /**
     * Closes a cycle: averages the cycle's first-band readings, scales the mean, picks the next
     * strength level from it, stores the new graph resolution and reloads the graph settings,
     * returning the scaled average for the Measurement. It needs at least one stored reading,
     * since an empty list makes the integer division by its size throw ArithmeticException.
     */
    private int finishCycleAverage() {
        averagePressure = 0;
        for (int z = 0; z < pressureReadings.size(); z++) {
            averagePressure += pressureReadings.get(z);
        }

        averagePressure /= pressureReadings.size();
        pressureReadings.clear();
        averagePressure = AppState.scaleAndClamp(averagePressure, limits.getInt("gain_limit_1"));

        int levelStrengthen;

        // Lower scaled averages give lower levels, e.g. with gain_limit_3 at 300 and gain_limit_2
        // at 600, an average of 450 gives level 2 and 700 gives level 3.
        if ((averagePressure) < limits.getInt("gain_limit_3")) {
            levelStrengthen = 1;
        } else if ((averagePressure) < limits.getInt("gain_limit_2")) {
            levelStrengthen = 2;
        } else {
            levelStrengthen = 3;
        }

        // The pref is written before loadGraphSettings reads it back, so the next cycle's red line
        // uses the resolution computed here, clamped to 3..9 there.
        prefs.setInt("graph_resolution", AppState.computeGraphResolution(averagePressure, levelStrengthen, getActivity().getApplicationContext()));

        getConnectionManager().configure(levelStrengthen, userId, getActivity());

        // Kept in AppState so later code can read the last cycle's scaled average.
        AppState.lastValue = averagePressure;

        loadGraphSettings();

        return averagePressure;
    }

    private void logDebug(String message) {
        Log.i("SessionDebug", getClass().getSimpleName() + " " + message);
    }

    /**
     * Returns the share of counted samples that were above the red line, in percent, and clears
     * both counters; e.g. 30 of 120 samples gives 25. It returns 0 when pointCount is 0.
     */
    private int computeMediumPressure() {

        int mediumPressure = 0;
        if (pointCount != 0) {

            logDebug("(mediumPressure * 100) / Util.graphResolution " + ((pressureSum * 100) / sampleCount));

            mediumPressure = (pressureSum * 100) / sampleCount;
            pressureSum = 0;
            sampleCount = 0;
        }

        return mediumPressure;
    }

    private void countPressure(int mediumPressure) {
        logDebug("getPlayerOpasity pressure " + mediumPressure);

        logDebug("getPlayerOpasity pressure " + AppState.graphResolution * AppState.gainStep);
        // graphResolution * gainStep equals graphResolution * (maxGain / 10), the height of the
        // red line in initGraphView, e.g. 5 * 100 = 500. pressureSum counts samples above that
        // line; it is not a sum of pressures.
        if (mediumPressure > AppState.graphResolution * AppState.gainStep) {
            pressureSum ++;
        }
        // sampleCount counts every first-band sample, while pressureSum counts only those above
        // the line, so their ratio is the share above the line.
        sampleCount++;
        logDebug("movieEffect " + pressureSum);
    }

    /**
     * Enables or disables each button and gives it the matching drawable and text colour, so the
     * look always follows the enabled state.
     */
    private void setButtonsEnabled(boolean shouldBeEnabled, final Button... buttons) {
        for (final Button button : buttons) {
            button.setEnabled(shouldBeEnabled);

            // Only the start button depends on AppState.buttonTheme: theme 1 uses the red
            // selectors and any other value the blue ones.
            if (button.getId() == R.id.left_menu_start_button) {
                if (AppState.buttonTheme == 1) {
                    if (shouldBeEnabled) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                } else {
                    if (shouldBeEnabled) {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                        button.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                }
            } else {
                if (shouldBeEnabled) {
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
     * Sets up the hidden media-volume slider and the overlay that reveals it; audioManager must
     * already be set by onCreate.
     */
    private void initVolumeControl() {
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        volumeBar.setVisibility(View.GONE);
        // Max and progress are set before the listener is attached, so the initial setProgress is
        // not written back to the stream volume.
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for drags and for programmatic changes alike, writing the new progress
                // straight to the music stream with no flags, so no system volume UI is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        };

        volumeBar.setOnSeekBarChangeListener(volumeChangeListener);

        touchOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new Timer is made only when the bar is hidden, so touches while it is shown do
                // not extend its three seconds.
                if (volumeBar.getVisibility() == View.GONE) {
                    volumeBar.setVisibility(View.VISIBLE);
                    hideVolumeTimer = new Timer();
                    hideVolumeTimer.schedule(createHideVolumeTask(), 3000);
                }
                // Returning false leaves the touch unconsumed, so it still reaches the views below
                // the overlay.
                return false;
            }
        });
    }

    /**
     * Sets the shared graph scale: maxGain from the strength level, graphResolution from prefs
     * clamped to 3..9, and gainStep as one tenth of maxGain. E.g. level 3 with gain_limit_1 1000
     * and resolution 5 gives gainStep 100 and a red line at 500.
     */
    private void loadGraphSettings() {
        logDebug("initializeGraphSettings()");

        strengthLevel = getConnectionManager().getStrengthLevel(getActivity(), userId);

        // A level other than 1, 2 or 3 leaves AppState.maxGain at its previous value.
        if (strengthLevel == 1) {
            AppState.maxGain = limits.getInt("gain_limit_3");
        } else if (strengthLevel == 2) {
            AppState.maxGain = limits.getInt("gain_limit_2");
        } else if (strengthLevel == 3) {
            AppState.maxGain = limits.getInt("gain_limit_1");
        }

        AppState.graphResolution = prefs.getInt("graph_resolution");

        // A stored 0 or 12 becomes 3 or 9, so the red line stays between 30 % and 90 % of maxGain.
        if (AppState.graphResolution < 3) {
            AppState.graphResolution = 3;
        } else if (AppState.graphResolution > 9) {
            AppState.graphResolution = 9;
        }

        AppState.gainStep = AppState.maxGain / 10;

        Log.e("FragmentBollardsGraph", "resolution: " + AppState.maxGain + " strengthening: " + strengthLevel + " border: " + AppState.graphResolution);
    }

    /**
     * Builds the graph with three series in a fixed order: a filled background series at index 0
     * that receives the live points, the flat red line, and one wide translucent bar. It then
     * replays graphValues into series 0 and adds the graph to graphContainer.
     */
    private void initGraphView() {
        logDebug("initGraphView()");

        graphView = new GraphView(getActivity());

        // Graph viewport initialization
        GridLabelRenderer labelRenderer = graphView.getGridLabelRenderer();

        labelRenderer.setGridStyle(GridLabelRenderer.GridStyle.NONE);
        labelRenderer.setVerticalLabelsVisible(false);
        labelRenderer.setHorizontalLabelsVisible(false);
        labelRenderer.setPadding(0);

        // background zone
        final int bgColor = getResources().getColor(R.color.bollardPressureColor);
        LineGraphSeries<DataPoint> backgroundSeries = new LineGraphSeries<>();
        backgroundSeries.setColor(Color.TRANSPARENT);
        backgroundSeries.setDrawBackground(true);
        backgroundSeries.setBackgroundColor(bgColor);

        // red line
        LineGraphSeries<DataPoint> gainLineSeries = new LineGraphSeries<>();

        // The x range is fixed at xMax points for the red line and viewport, while onTick appends
        // at most getCycleSlots points.
        final int xMax = 424;
            // The red line height equals graphResolution tenths of maxGain, e.g. 1000 * 5 / 10 =
            // 500, the same value countPressure compares against.
            int yLine = (int) (AppState.maxGain * AppState.graphResolution / 10);
        logDebug("xMax " + xMax);
        logDebug("yLine " + yLine);
        DataPoint[] data = new DataPoint[xMax];
        for (int z = 0; z < xMax; z++) {

            data[z] = new DataPoint(z, yLine);
        }
        gainLineSeries.setColor(getResources().getColor(R.color.red));
        gainLineSeries.resetData(data);

        // bar
        BarGraphSeries<DataPoint> barSeries = new BarGraphSeries<>();
        // A single point at the middle of the x range; the large data width stretches the bar
        // across the graph.
        DataPoint[] barData = {
                new DataPoint(xMax / 2, yLine)
        };
        barSeries.setColor(Color.parseColor("#33DCDCDC"));
        barSeries.resetData(barData);
        barSeries.setDataWidth(1500);
        barSeries.setSpacing(0);

        graphView.addSeries(backgroundSeries);
        graphView.addSeries(gainLineSeries);
        graphView.addSeries(barSeries);

        // viewport
        Viewport viewport = graphView.getViewport();
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        // Only the top is fixed to maxGain, which onTick also uses as the cap for plotted values.
        viewport.setMaxY(AppState.maxGain);
        viewport.setMaxX(xMax);

        // Index 0 is backgroundSeries, whose filled area shows the curve; onTick appends to this
        // same index.
        BaseSeries series = (BaseSeries) graphView.getSeries().get(0);
        for (int r = 0; r < graphValues.size(); r++) {
            series.appendData(new DataPoint(r, graphValues.get(r)), false, xMax);
        }

        graphContainer.addView(graphView);
    }

    /**
     * Waits for graphFrame to be laid out, because BollardLayout is configured from that frame.
     * Then it sizes the progress bar, creates and starts the tick timer once, and restores the
     * column labels.
     */
    private void initBollards() {
        logDebug("createBollards()");

        graphFrame.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getActivity() == null)
                            return;

                        bollards = new BollardLayout();
                        DisplayConfig config = new DisplayConfig();
                        config.setContext(getActivity());
                        config.setLayout(graphFrame);
                        bollards.configure(config);

                        // Progress is restored from pointCount, so a rebuilt view shows how far
                        // the current cycle has gone; getStartState reads this progress.
                        timeProgress.setMax(bollards.getCycleSlots());
                        timeProgress.setProgress(pointCount);

                        graphContainer.bringToFront();
                        graphContainer.invalidate();
                        logDebug("Long.MAX_VALUE " + Long.MAX_VALUE  + "bollardsDrawer.getDrawPeriod()" + bollards.getWindowLength());
                        // The timer is made only once per fragment instance; resetSession cancels
                        // it but keeps the reference, so a later layout pass does not start a
                        // second one.
                        if (graphTimer == null) {
                            graphTimer = new GraphUpdateTimer(Long.MAX_VALUE, bollards.getWindowLength());
                            graphTimer.start();
                        }

                        // Labels are 1-based here as in handleSample, where cycleCount is
                        // incremented before showBollardValue.
                        for (int q = 0; q < cycleAverages.size(); q++) {
                            showBollardValue(q + 1, cycleAverages.get(q));
                        }

                        // Removed after the first pass, so later layouts do not rebuild the
                        // bollards or reset the progress.
                        graphFrame.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Writes the value into the label of the given 1-based column, scaled the same way as the
     * stored average. Nothing is written when BollardLayout has no labels.
     */
    private void showBollardValue(int column, int value) {
        if (bollards.getLabels().length >= 1) {
            TextView label = bollards.getLabels()[column - 1];

            // Shown scaled through AppState.scaleAndClamp with gain_limit_1, the same scaling
            // finishCycleAverage applies to the stored average.
            label.setText(Integer.toString(AppState.scaleAndClamp(value, limits.getInt("gain_limit_1"))));
            label.bringToFront();
        }
    }

    /**
     * Runs on the Timer thread and hops to the UI thread to hide the bar. If the fragment is
     * detached, getActivity returns null and the resulting exception is caught and printed.
     */
    private TimerTask createHideVolumeTask() {
        return new TimerTask() {
            @Override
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
     * Countdown timer used as a repeating tick at the bollard window length; the sampling work is
     * all in onTick.
     */
    private class GraphUpdateTimer extends CountDownTimer {

        GraphUpdateTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Nothing is needed here, because cancel does not call onFinish and the duration is
         * Long.MAX_VALUE.
         */
        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long remainingTime) {
            // Ticks run from initBollards on; readings are ignored until startTest sets
            // testStarted and after TestRunnable clears it at the end of a cycle.
            if (getActivity() == null || !testStarted) {
                return;
            }

            int scaledValue;

            try {
                scaledValue = getConnectionManager().getLevel();
                connected = true;
                failedReads = 0;
            } catch (IllegalStateException e) {
                // Each failure ends the tick early, so no sample, point or time step is recorded.
                // After 65 failures in a row while connected, the host disconnects Bluetooth once;
                // e.g. with a 100 ms window that is about 6.5 s.
                failedReads++;
                if (connected && failedReads >= 65) {
                    connected = false;
                    logDebug("bar disconectBluetooth()");
                    if (host != null) host.disconnectBluetooth();
                }
                return;
            }

            ViewGroup.LayoutParams params = levelBar.getLayoutParams();


            recentReadings.addLast(scaledValue);
            // Until Tuning.barsAveragingWindow readings exist, the raw value is used without the clamp
            // below. After that it is the mean of the latest Tuning.barsAveragingWindow readings, clamped
            // to 0..gain_limit_1, e.g. with 4: 100, 200, 300, 400 give 250.
            if (recentReadings.size() >= Tuning.barsAveragingWindow) {
                int sum = 0;

                for (int i = recentReadings.size() - Tuning.barsAveragingWindow; i < recentReadings.size(); i++) {
                    sum += recentReadings.get(i);
                }

                scaledValue = sum / Tuning.barsAveragingWindow;// moving average of the latest readings

                if (scaledValue < 0) {
                    scaledValue = 0;
                } else if (scaledValue > limits.getInt("gain_limit_1")) {
                    scaledValue = limits.getInt("gain_limit_1");
                }
            }

            // Bar height in pixels, e.g. a level of 250 at 0.6 px per unit gives 150 px; the bar
            // moves even while the cycle is paused.
            params.height = (int) (scaledValue * pixelsPerUnit);


            levelBar.requestLayout();

            // While the worker is paused or absent, ticks still move the level bar but play no
            // sounds, add no points and do not advance time.
            if (testRunnable != null && !testRunnable.paused) {

                handleSample(scaledValue, elapsedMillis, scaledValue);

                // Points stop at the cycle's slot count and while ConnectionManager is not
                // working; the worker watches pointCount for that full count.
                if (pointCount < bollards.getCycleSlots() && getConnectionManager().isWorking()) {

                    BaseSeries series = (BaseSeries) graphView.getSeries()
                            .get(0);
                    double hiddenPart = graphView.getViewport()
                            .getMaxY(false);

                    double finalValue = scaledValue;

                    // Values above the viewport top are drawn at the top, and the capped value is
                    // also what graphValues keeps.
                    if (scaledValue > hiddenPart) {
                        finalValue = hiddenPart;
                    }

                    // Uses pointCount as x and keeps at most getCycleSlots points without
                    // scrolling.
                    series.appendData(new DataPoint(pointCount, finalValue), false, bollards.getCycleSlots());

                    timeProgress.incrementProgressBy(1);

                    // Kept so initGraphView can replay the points when the view is rebuilt.
                    graphValues.add(finalValue);

                    pointCount++;
                    // The cycle position grows by one window per point, e.g. a 100 ms window puts
                    // the 10th point at 1000 ms, which handleSample maps to its bands.
                    elapsedMillis += bollards.getWindowLength();
                }
            }
        }
    }

    /**
     * Resumes the cycle: restarts the work loop if it was playing, locks the side buttons, labels
     * the start button as pause, and lets ConnectionManager and the worker run. testRunnable must
     * already exist, as startTest creates it.
     */
    private void pressStart() {
        logDebug("pressStart()");

        if (soundPlayer != null) {
            soundPlayer.resume();
            if (isWorking) {
                soundPlayer.stopSound();
                soundPlayer.loadAndPlayLooped(R.raw.work);
            }
        }
        setButtonsEnabled(false, manualButton, movieButton, resultsButton);
        startButton.setText(getString(R.string.button_pause));
        getConnectionManager().setWorking(true);

        testRunnable.resume();
        // sessionActive false ends the flicker loop and sessionPaused true ends the press hint
        // loop on their next round.
        sessionActive = false;
        sessionPaused = true;
        soundPlayer.pause();
    }

    /**
     * Stops the cycle without losing it: points, averages and the timer are kept, and only the
     * worker and ConnectionManager stop counting.
     */
    private void pressPause() {
        logDebug("pressPause");

        // The start button's label doubles as the run state: the click handler and getStartState
        // compare it with these two strings.
        startButton.setText(getString(R.string.button_start));
        setButtonsEnabled(true, manualButton, movieButton);
        setButtonsEnabled(false, resultsButton);

        getConnectionManager().setWorking(false);

        if (testRunnable != null) {
            testRunnable.pause();
        }
        soundPlayer.pause();
    }

    private void resetStartColor() {
        startButton.setTextColor(Color.BLACK);
    }

    /**
     * Called from layoutListener once the level bar can be sized. It enables tick processing,
     * creates the worker thread once, and then either runs at once or waits paused for the start
     * button.
     */
    private void startTest() {
        logDebug("startTest()");

        if (getActivity() == null) {
            return;
        }

        testStarted = true;
        // After resetSession drops the worker, the next call makes a new thread for the new cycle.
        if (testRunnable == null) {
            testRunnable = new TestRunnable();
            logDebug("runnable = new TestRunnable();");
            new Thread(testRunnable) {
            }.start();
        }

        testRunnable.resume();

        // cycleRunning is set by cycleHandler when more cycles remain, so a following cycle starts
        // without a button press.
        if(AppState.cycleRunning) {
            logDebug("6");
            sessionActive = false;
            pressStart();
            AppState.cycleRunning = true;
        } else {
            pressPause();
            // Prompting happens only at test phase 0 on a fresh cycle, i.e. the start label is
            // shown and no progress has been made.
            if (AppState.testPhase == 0 && getStartState() == 1) {
                sessionActive = true;
                startButtonFlicker();
                sessionPaused = false;
                startPressHint();
            }
        }
    }


    /**
     * Shared by all five menu buttons and dispatched on view id; the results button has no
     * listener here.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_menu_start_button:
                    startButton.setTextColor(getResources().getColor(R.color.font_black));
                    // Toggles on the label: pause pauses; otherwise it starts only with a live
                    // connection and shows a toast if there is none.
                    if (startButton.getText().toString().equals(getString(R.string.button_pause))) {
                        pressPause();
                    } else {
                        if (getConnectionManager().isConnected()) {
                            pressStart();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.left_menu_stop_button:
                    startButton.setTextColor(getResources().getColor(R.color.font_black));
                    logDebug("2");
                    sessionActive = false;
                    sessionPaused = true;
                    soundPlayer.pause();

                    // Counted before the dialog opens, so the answer branches below see the cycle
                    // number as it stands now.
                    currentCycle = resultStore.countMeasurements(userId, seriesNumber, 1) + 1;

                    if (testRunnable != null) testRunnable.pause();

                    // The dialog cannot be cancelled, so the paused cycle waits for an answer.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.exit_dialog_session_txt));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.exit_dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            exitDialog.cancel();
                            releaseSound();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (host != null) host.hideSystemUi();
                                }
                            });
                            AppState.testPhase = 0;


                            // On Yes, a partial cycle is stored only when exactly five columns
                            // have been counted; otherwise the session ends with nothing stored.
                            if (currentCycle >= 1) {
                                if (cycleCount == 5) {
                                    Measurement measurement = new Measurement();
                                    measurement.setSeriesRow(filmCleaner.find(userId, seriesNumber).getId());
                                    measurement.setType(1);
                                    measurement.setAverage(finishCycleAverage());
                                    measurement.setPercent(computeMediumPressure());
                                    measurement.setCycle(currentCycle);
                                    measurement.setSeries(seriesNumber);
                                    resultStore.insert(measurement);
                                    // Counted again after the insert, so the stored row is
                                    // included.
                                    currentCycle = resultStore.countMeasurements(userId, seriesNumber, 1) + 1;
                                    getConnectionManager().setWorking(false);

                                    if (soundPlayer != null) {
                                        soundPlayer.pause();
                                        soundPlayer.stopSound();
                                    }

                                    AppState.cycleRunning = false;
                                    logDebug("3");
                                    sessionActive = false;
                                    resultsButton.setClickable(true);
                                    finishSession();
                                } else {
                                    // This branch ends the session without writing a Measurement.
                                    getConnectionManager().setWorking(false);
                                    if (soundPlayer != null) {
                                        releaseSound();
                                    }
                                    AppState.cycleRunning = false;
                                    logDebug("4");
                                    sessionActive = false;
                                    resultsButton.setClickable(true);
                                    finishSession();
                                }
                            } else {
                                // Here the session ends with a toast that the cycle was not fully
                                // completed, and nothing is stored.
                                getConnectionManager().setWorking(false);
                                AppState.cycleRunning = false;
                                if (soundPlayer != null) {
                                    soundPlayer.pause();
                                    soundPlayer.stopSound();
                                }
                                logDebug("5");
                                sessionActive = false;
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.txtNotFullyCompleted),
                                        Toast.LENGTH_SHORT).show();
                                finishSession();
                            }

                        }
                    });
                    builder.setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // No leaves the cycle paused; the user must press start again, and the
                            // flicker and hint prompt only when the cycle has no progress.
                            pressPause();
                            sessionActive = true;
                            logDebug("buttonFlicker();");
                            if (getStartState() == 1) {
                                sessionActive = true;
                                sessionPaused = false;
                                startButtonFlicker();
                                startPressHint();
                            }

                            exitDialog.cancel();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (host != null) host.hideSystemUi();
                                }
                            });
                        }
                    });
                    exitDialog = builder.create();
                    exitDialog.show();

                    break;

                case R.id.left_menu_movie_button:
                    // Only acts when not already in movie mode; it makes movie mode the only
                    // active mode, pauses the cycle and shows screen 10.
                    if (!AppState.movieMode) {
                        AppState.manualMode = false;
                        AppState.resultsMode = false;
                        AppState.movieMode = true;
                        AppState.cycleRunning = false;

                        resetStartColor();
                        pressPause();

                        getNavigator().showScreen(getActivity(), 10);
                    }
                    break;

                case R.id.left_menu_manual_button:
                    // Same as the movie case for manual mode, leading to screen 8.
                    if (!AppState.manualMode) {
                        AppState.manualMode = true;
                        AppState.resultsMode = false;
                        AppState.movieMode = false;
                        AppState.cycleRunning = false;
                        resetStartColor();

                        pressPause();
                        getNavigator().showScreen(getActivity(), 8);
                    }
                    break;

                case R.id.left_menu_exit_button:
                    // Exit pauses sound and the worker first, so nothing runs while the dialog is
                    // open.
                    sessionActive = false;
                    sessionPaused = true;
                    soundPlayer.pause();

                    if (testRunnable != null) testRunnable.pause();

                    AlertDialog.Builder exitBuilder = new AlertDialog.Builder(getActivity());
                    exitBuilder.setTitle(getString(R.string.dialog_exit));
                    exitBuilder.setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_button_exit), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getConnectionManager().setWorking(false);
                                    releaseSound();

                                    if (host != null) {
                                        host.exitApp();
                                    } else {
                                        getActivity().finish();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // No is handled as in the stop dialog: the cycle stays paused.
                                    pressPause();
                                    if (getStartState() == 1) {
                                        sessionActive = true;
                                        sessionPaused = false;
                                        startButtonFlicker();
                                        startPressHint();
                                    }
                                    exitDialog.cancel();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (host != null)
                                                host.hideSystemUi();
                                        }
                                    });
                                }
                            });

                    exitDialog = exitBuilder.create();
                    exitDialog.show();
                    break;
            }
        }
    };

    /**
     * Ends the session: stops device work, clears the cycle, switches the session type, sets the
     * end flags, and moves on to screen 9, then adds page 2 to the navigator.
     */
    private void finishSession() {
        getConnectionManager().setWorking(false);

        AppState.cycleRunning = false;
        resetSession();
        AppState.testPhase = 0;
        AppState.movieFlow = false;
        AppState.isBarsEnd = true;
        getConnectionManager().setSessionType(SessionType.WORK_SHOW_MEDIA);
        pressureSum = 0;
        sampleCount = 0;
        getNavigator().showScreen(getActivity(), 9);

        getNavigator().addPage(2);
    }

    /**
     * Clears everything that belongs to one cycle and ends the worker so its thread returns. The
     * cancelled timer is kept, so onResume can start it again.
     */
    private void resetSession() {
        graphValues.clear();

        cycleAverages.clear();
        pointCount = 0;
        elapsedMillis = 0;
        cycleCount = 0;
        // Set true again so a following flicker loop is allowed to run.
        sessionActive = true;

        if (testRunnable != null) {
            testRunnable.finish();
            testRunnable = null;
        }

        if (graphTimer != null) {
            graphTimer.cancel();
        }
    }

    private ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    /**
     * Returns 1 for a fresh cycle (start label, no progress), 2 for a paused cycle with progress
     * (start label, progress above zero), and 3 otherwise, when the label reads pause.
     */
    private int getStartState() {
        int state;

        if (startButton.getText()
                .toString()
                .equals(getString(R.string.button_start)) && timeProgress.getProgress() <= 0) {
            state = 1;
        } else if (startButton.getText()
                .toString()
                .equals(getString(R.string.button_start)) && timeProgress.getProgress() > 0) {
            state = 2;
        } else {
            state = 3;
        }

        return state;
    }

    private Navigator getNavigator() {
        return Navigator.getInstance();
    }

    /**
     * Background worker that watches for the end of the cycle. It polls pointCount, parks while
     * paused, and hands the full cycle to cycleHandler once, then returns.
     */
    class TestRunnable implements Runnable {

        /**
         * Guards paused and finished and is the monitor the worker waits on; pause, resume and
         * finish all take it.
         */
        private final Object lock = new Object();
        private boolean paused = false;
        private boolean finished = false;


        /**
         * Only sets the flag; the worker parks at its next poll, within about 125 ms.
         */
        public void pause() {
            synchronized (lock) {
                paused = true;
            }
        }

        /**
         * notifyAll wakes the worker if it is parked in lock.wait.
         */
        public void resume() {
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }

        /**
         * Ends the worker, parked or not, for a cycle that is dropped: nobody is left to resume it.
         */
        public void finish() {
            synchronized (lock) {
                finished = true;
                paused = false;
                lock.notifyAll();
            }
        }

        /**
         * Loops until finish, or until an interrupt while sleeping ends the loop.
         */
        @Override
        public void run() {
            while (!finished) {
                try {
                    // Until initBollards has created the bollards, the worker only waits and
                    // sleeps.
                    if (bollards == null || pointCount != bollards.getCycleSlots()) {
                        synchronized (lock) {
                            while (paused) {
                                // An interrupt while waiting is ignored and the loop waits again,
                                // so only resume or finish releases it.
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        // Polling interval; the end of the cycle is detected at most about 125 ms
                        // after the last point.
                        Thread.sleep(125);
                    } else {
                        // Stops the ticks before the handler stores the result, so no more samples
                        // reach the finished cycle. The thread returns after this; resetSession
                        // drops the reference so startTest makes a new worker for the next cycle.
                        testStarted = false;
                        graphTimer.cancel();
                        // pressPause touches views, so it is posted to the UI thread; the stored
                        // result then comes through cycleHandler.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pressPause();
                            }
                        });
                        cycleHandler.sendEmptyMessage(1);

                        return;
                    }
                } catch (InterruptedException e) {
                    finished = true;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops playback but keeps the player, so sounds can be played again after a pause or dialog.
     */
    public void releaseSound() {
        if (soundPlayer != null) {
            soundPlayer.pause();
            soundPlayer.stopSound();
        }
    }

    /**
     * Stops and releases the player; onDestroy calls it last, after which this fragment plays
     * nothing more.
     */
    public void restoreSound() {
        if (soundPlayer != null) {
            soundPlayer.stopSound();
            soundPlayer.release();
        }
    }

    /**
     * Sets up the state that lives across views: reading lists, the cycle handler, the stores, the
     * current user's series, the cycle counts, the audio service and the sound player.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate");
        recentReadings = new LinkedList<>();
        pressureReadings = new ArrayList<>();
        cycleAverages = new ArrayList<>();
        if (getActivity() != null) {
            // Keeps the screen on while this fragment is shown.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            leftMenuLayout = getActivity().findViewById(R.id.main_app_left_menu_layout);
            if (leftMenuLayout != null)
                leftMenuLayout.setVisibility(View.VISIBLE);

        }

        // Handles the worker's end-of-cycle message: it stores the cycle's Measurement, then
        // either ends the series or resets for the next cycle.
        cycleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppState.testPhase = 1;
                int tempResolution;

                // finishCycleAverage below reloads graphResolution from the new pref, so the value
                // used during this cycle is saved here and put back if the series ends.
                tempResolution = (int) AppState.graphResolution;

                logDebug("tempCycle");

                currentCycle = resultStore.countMeasurements(userId, seriesNumber, 1) + 1;

                Measurement measurement = new Measurement();
                measurement.setSeriesRow(filmCleaner.find(userId, seriesNumber).getId());
                measurement.setType(1);
                // finishCycleAverage runs before computeMediumPressure; the two use separate
                // counters, so the order does not change either value.
                measurement.setAverage(finishCycleAverage());
                measurement.setPercent(computeMediumPressure());
                measurement.setCycle(currentCycle);
                measurement.setSeries(seriesNumber);
                resultStore.insert(measurement);

                // Counted again after the insert, e.g. with 3 cycles in the series, storing the
                // third gives 3 + 1 = 4, which is above 3 and ends the session.
                currentCycle = resultStore.countMeasurements(userId, seriesNumber, 1) + 1;

                // Clears the moving-average history so the next cycle's first readings are not
                // averaged with this one's.
                recentReadings.clear();

                soundPlayer.pause();
                soundPlayer.stopSound();

                // Every cycle of the series is stored, so the session ends. Otherwise cycleRunning
                // stays true so startTest starts the next cycle at once instead of waiting for
                // the start button.
                if (currentCycle > totalCycles) {

                    AppState.cycleRunning = false;

                    AppState.graphResolution = tempResolution;

                    finishSession();

                } else {
                    AppState.cycleRunning = true;
                    Log.e("FragmentBollardsGraph", " bollardsHandler else");

                    // Records the new resolution that the next cycle will use.
                    AppState.lastResolution = AppState.graphResolution;

                    resetSession();

                    // Screen 15 is shown between cycles; startTest's cycleRunning branch then
                    // starts the next cycle without waiting.
                    getNavigator().showScreen(getActivity(), 15);


                }

            }
        };

        limits = new GainSettings(getActivity().getApplicationContext());
        prefs = new SnorPreferences(getActivity().getApplicationContext());
        resultStore = new SeriesDatabase(getActivity().getApplicationContext());
        filmCleaner = new FilmCleaner(getActivity().getApplicationContext());
        // User 1 reads the first series pref and any other user reads the second.
        userId = prefs.getInt("cur_user");
        if (userId == 1) {
            seriesNumber = prefs.getInt("cur_series_one");
        } else {
            seriesNumber = prefs.getInt("cur_series_two");
        }
        currentCycle = resultStore.countMeasurements(userId, seriesNumber, 1) + 1;
        // The number of cycles in the series; onResume and cycleHandler end the session once the
        // stored count passes it.
        totalCycles = getConnectionManager().getBarsCycleCount(seriesNumber);
        audioManager = (AudioManager) getActivity().getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);

        // Stays set while the session runs; finishSession switches it to WORK_SHOW_MEDIA.
        getConnectionManager().setSessionType(SessionType.RELAX_SHOW_MEDIA);

        soundPlayer = new SoundPlayer(getContext());
        // Navigation sounds are loaded up front for the blinking start button.
        soundPlayer.loadNavigationSounds();

        AppState.movieFlow = false;
        AppState.barsFlow = true;
        AppState.isBarsEnd = false;
    }

    /**
     * Binds the fragment's views and the activity's menu buttons, sets the button states, builds
     * the graph, and registers the two layout callbacks that finish setup and start the test.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_bars_session, container, false);
        mainView.bringToFront();

        titleLabel = (TextView) mainView.findViewById(R.id.bollardTestLabel);
        levelBar = (LinearLayout) mainView.findViewById(R.id.statusLine);
        timeProgress = (ProgressBar) mainView.findViewById(R.id.status_time_line);
        graphContainer = (LinearLayout) mainView.findViewById(R.id.graphLinesContainer);
        graphFrame = (FrameLayout) mainView.findViewById(R.id.graph_test);
        volumeBar = (VerticalSeekBar) mainView.findViewById(R.id.volumeSeekBar);
        touchOverlay = mainView.findViewById(R.id.touchView);

        // Looked up in the activity, so the activity layout must already hold the left menu when
        // this view is created.
        resultsButton = (Button) getActivity().findViewById(R.id.left_menu_results_button);
        manualButton = (Button) getActivity().findViewById(R.id.left_menu_manual_button);
        startButton = (Button) getActivity().findViewById(R.id.left_menu_start_button);
        movieButton = (Button) getActivity().findViewById(R.id.left_menu_movie_button);
        stopButton = (Button) getActivity().findViewById(R.id.left_menu_stop_button);
        exitButton = (Button) getActivity().findViewById(R.id.left_menu_exit_button);

        startButton.setOnClickListener(buttonClickListener);
        movieButton.setOnClickListener(buttonClickListener);
        manualButton.setOnClickListener(buttonClickListener);
        stopButton.setOnClickListener(buttonClickListener);
        exitButton.setOnClickListener(buttonClickListener);

        // Results stays disabled for the whole session; pressPause also keeps it disabled.
        setButtonsEnabled(false, resultsButton);
        setButtonsEnabled(true, stopButton, startButton, movieButton, manualButton, exitButton);

        // Must precede initGraphView, whose red line and viewport use maxGain and
        // graphResolution.
        loadGraphSettings();
        initVolumeControl();
        initGraphView();

        TextView strengtheningText = (TextView) mainView.findViewById(R.id.strengthening);

        // Shows the current strength level as plain text and disables the view.
        strengthLevel = getConnectionManager().getStrengthLevel(getActivity(), userId);
        strengtheningText.setText("" + strengthLevel);
        strengtheningText.setEnabled(false);

        statusBlock = (FrameLayout) mainView.findViewById(R.id.statusBlockTestBollards);
        statusBlock.getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);

        initBollards();

        // Stays false until layoutListener calls startTest, so ticks from the new timer are
        // ignored until then.
        testStarted = false;

        if (getActivity() instanceof MainActivity) host = (MainActivity) getActivity();
        host.setShowRedLine(false);

        return mainView;
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Needs statusBlock's measured height, hence the layout callback; e.g. 600 px over
            // maxGain 1000 gives 0.6 px per unit for the level bar. startTest follows, so no tick
            // is processed before this is set.
            pixelsPerUnit = (float) statusBlock.getHeight() / (float) AppState.maxGain;

            ViewTreeObserver vto = levelBar.getViewTreeObserver();

            // Before Jelly Bean only the older, since-renamed removal method exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeOnGlobalLayoutListener(this);
            } else {
                vto.removeGlobalOnLayoutListener(this);
            }

            // Called once per view creation, because the listener has just removed itself.
            startTest();

            Log.d("FragmentBollardsGraph", "onGlobalLayoutListener");
        }
    };

    /**
     * Stops the tick timer, ends the worker and the flicker thread, and releases the player, so no
     * thread or timer keeps running after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("onDestroy");
        prefs = null;
        resultStore = null;
        filmCleaner = null;
        audioManager = null;

        if (graphTimer != null) {
            graphTimer.cancel();
            graphTimer = null;
        }

        if (testRunnable != null) {
            testRunnable.finish();
            testRunnable = null;
        }

        if (flickerThread != null) {
            flickerThread.interrupt();
            flickerThread = null;
        }

        restoreSound();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("FragmentBollardsGraph", "onDetach");
    }

    /**
     * Pauses the worker, stops the tick timer and sound, and sets the flags that end the flicker
     * and hint loops. Collected points and averages are kept for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        logDebug("onPause");


        if (testRunnable != null) {
            testRunnable.pause();
        }

        pressPause();
        releaseSound();

        if (graphTimer != null) {
            graphTimer.cancel();
        }

        logDebug("7");
        sessionActive = false;
        sessionPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Puts the label back to start first, so the getStartState checks below see the cycle as
        // paused.
        pressPause();
        AppState.navState = 6;
        AppState.navSubState = 2;

        logDebug("tempCycle " + currentCycle + " numberCycle " + totalCycles);

        // Counted again in case cycles were stored while away; if every cycle is already stored,
        // the session ends at once.
        currentCycle = resultStore.countMeasurements(userId, seriesNumber, 1) + 1;

        if (currentCycle > totalCycles) {

            finishSession();
        } else {
            logDebug("onResume if else");
            getConnectionManager()
                    .startListening();

            // Null on the first resume, since initBollards creates and starts the timer after
            // layout.
            if (graphTimer != null) {
                graphTimer.start();
            }
        }

        logDebug("isStartTest() " + getStartState());
        // A fresh cycle prompts with the blinking start button.
        if (getStartState() == 1) {
            sessionActive = true;
            startButtonFlicker();
            sessionPaused = false;
        }

        // A cycle with progress gets its worker resumed, and both flag loops stay stopped.
        if (getStartState() == 2) {
            if (testRunnable != null) {
                testRunnable.resume();
            }
            sessionActive = false;
            sessionPaused = true;
        }


        logDebug("onResume");
    }

    /**
     * Builds the title from the series number and cycle counts, e.g. series 2, cycle 1 of 3.
     */
    @Override
    public void onStart() {
        super.onStart();

        logDebug("onStart");

        titleLabel.setText(getString(R.string.session_bars_session_txt) + " " + seriesNumber + " (" + currentCycle + " " + getString(R.string.txtFromBars) + " " + totalCycles + ")");

    }

    /**
     * Interrupting ends the flicker thread's sleep with an exception, which ends the thread;
     * clearing the field lets startButtonFlicker make a new one later.
     */
    @Override
    public void onStop() {
        super.onStop();
        logDebug("onStop");

        if (flickerThread != null) {
            flickerThread.interrupt();
            flickerThread = null;
        }
    }

    /**
     * Starts at most one blinking thread: every 400 ms while sessionActive is true, it swaps the
     * start label between red and black with a down or up sound. A new thread is made only while
     * the field is null, and the field is cleared in onStop and onDestroy, not when the loop ends.
     */
    public void startButtonFlicker() {
        Log.d("FragmentBollardsGraph", "buttonFlicker");
        if (flickerThread == null) {
            flickerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (sessionActive) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (blinkState) {
                                        soundPlayer.playNavigationSound(R.raw.down);
                                        startButton.setTextColor(Color.RED);
                                    } else {
                                        soundPlayer.playNavigationSound(R.raw.up);
                                        startButton.setTextColor(Color.BLACK);
                                    }
                                    blinkState = !blinkState;
                                }
                            });
                            TimeUnit.MILLISECONDS.sleep(400);
                        }
                        // After sessionActive turns false, one more pause of 400 ms passes before
                        // the thread ends.
                        Thread.sleep(400);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            flickerThread.start();
        }
    }

    /**
     * Each call starts its own thread that shows the press-start toast every six seconds until
     * sessionPaused becomes true.
     */
    public void startPressHint() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (!sessionPaused) {
                        final Activity activity = getActivity();
                        // The activity is checked on every round, so a toast is skipped while the
                        // fragment is detached, but the loop keeps running.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast toast = Toast.makeText(activity.getApplicationContext(),
                                            R.string.press_start_button_txt,
                                            Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                        }
                        TimeUnit.MILLISECONDS.sleep(6000);
                    }
                    Thread.sleep(6000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
