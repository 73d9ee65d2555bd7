/*
 * Runs a timed pressure-feedback session screen. A TickTimer reads a level from ConnectionManager
 * every 125 ms, smooths it and sizes a status bar. While the CycleRunnable is unpaused, each tick
 * also appends the reading to a bar graph and a threshold line and scores it in processSample,
 * which moves AppState.graphResolution and the alpha sent back to ConnectionManager. CycleRunnable
 * and RestBroadcaster are pausable worker threads: the first saves a Measurement and ends or
 * resets the session once recorded time reaches the total, and the second broadcasts rest
 * progress. Fields, static flags and AppState values are shared by the UI thread, the tick
 * callbacks and these workers.
 */
package com.calbetra.snor.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.bluetooth.SessionType;
import com.calbetra.snor.bluetooth.device.SoundPlayer;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.model.Measurement;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.GainSettings;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.Items.VerticalSeekBar;
import com.calbetra.snor.view.activity.MainActivity;
import com.calbetra.snor.view.navigation.Navigator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MovieSessionFragment extends Fragment {

    /**
     * Matches the broadcasts handled by timeReceiver. The receiver is registered with it in
     * onResume and unregistered in onPause, so the two calls must stay paired.
     */
    private final IntentFilter timeChangeFilter = new IntentFilter("com.calbetra.snor.change.time");
    
    /**
     * Static, so other screens see it too. While it is false, the loop started by
     * startAttentionAlert keeps showing its toast every 6 s. Starting, stopping, exiting or
     * pausing the screen sets it true, which ends that loop on its next pass.
     */
    public static boolean sessionRunning = false;
    /**
     * Static loop condition for the flicker thread. Setting it false stops the red/black blinking
     * of the start button within one 400 ms pass; setting it true does not restart a loop that has
     * already ended.
     */
    public static boolean flickerEnabled = true;
    /**
     * Static, and replaced by a new Timer each time a touch reveals the hidden volume bar.
     */
    static Timer volumeHideTimer;
    private FrameLayout statusBlock;
    private LinearLayout statusLine;
    private TextView cycleLabel;
    private LinearLayout graphContainer;
    private BarGraphSeries<DataPoint> barSeries;
    private LineGraphSeries<DataPoint> lineSeries;
    private View touchOverlay = null;
    private ViewGroup.LayoutParams barLayoutParams;
    /**
     * Flipped on every flicker pass, so the start text colour and the up/down navigation sound
     * alternate.
     */
    private boolean flickerState = false;

    /**
     * Bar points recorded while trendUp was true. The bar colour callback in setupGraph looks each
     * point up here to draw it green, and draws every other point red.
     */
    private Set<DataPoint> highlightedPoints = new HashSet<>();
    /**
     * Every successful raw reading is appended in onTick. The smoothing step reads only the newest
     * averagingWindow entries, so older entries no longer affect the result.
     */
    private LinkedList<Integer> recentPressures = new LinkedList<>();
    private GraphView graph;
    /**
     * Every bar and line point ever drawn, kept so setupGraph can replay them into a newly built
     * GraphView.
     */
    private List<DataPoint> barPoints = new ArrayList<>();
    private List<DataPoint> linePoints = new ArrayList<>();
    /**
     * One smoothed reading per recorded sample, indexed by sampleCount. processSample reads index
     * sampleCount before onTick increments it, so that index is the sample just added.
     */
    private ArrayList<Integer> gainHistory;
    /**
     * Grows by 125 for each recorded sample, so it counts only unpaused tick time. It drives the
     * progress bar, the 20 s gain windows, the remaining-time broadcasts and the end check in
     * CycleRunnable.
     */
    private int elapsedTimeMs = 0;
    /**
     * Readings gathered since the last averageRecentPressure call, which clears the list once it
     * has averaged it.
     */
    private List<Integer> pressureAccumulator = new ArrayList<>();
    /**
     * Set by processSample from the last four samples, or forced true by any good sample. onTick
     * reads it before processSample runs, so each bar's colour follows the previous sample's
     * trend.
     */
    private boolean trendUp = true;
    private int spareCounter = 0;
    /**
     * Kept within 0..1 and passed to setAlpha.
     */
    private float movieEffect = 0;
    /**
     * Counts effect updates that ended at zero. computeMediumPressure turns it into a percentage
     * of effortSamples and then clears both counts.
     */
    private int mediumPressureCount = 0;
    private int restRunning = 0;
    /**
     * Recorded time since the last rest, in ms. checkRestTrigger compares it to cycleSeconds *
     * 1000 and sets it back to 0 when a rest starts.
     */
    private int restElapsedMs = 0;
    /**
     * Rests still to take. checkRestTrigger decrements it after each rest, timeReceiver increments
     * it when a cycle is added, and no rest starts once it reaches 0.
     */
    private int restCountdown = 0;
    /**
     * SystemClock.elapsedRealtime of the last worse sound. onResume sets it back to 0 so the first
     * worse sample after returning always plays the sound.
     */
    private long lastWorseSoundTime = 0;
    /**
     * The three handlers belong to the thread that built the fragment. mainHandler holds the 20 s
     * effort step, restHandler its 2 s follow-up and breakHandler the 500 ms rest start. onDestroy
     * and a confirmed stop drop all of their callbacks.
     */
    private Handler mainHandler = new Handler();
    private Handler restHandler = new Handler();

    private Handler breakHandler = new Handler();
    private Thread flickerThread;
    private Thread restBroadcastThread;
    private CycleRunnable cycleTask;
    private Button startButton;
    private Button stopButton;
    private Button resultsButton;
    private Button manualButton;
    private Button movieMenuButton;
    private Button goToMovieButton;
    private Button exitButton;
    private ProgressBar timeProgress;
    private RestBroadcaster restBroadcaster;
    private Thread cycleThread;
    /**
     * Cap on recorded samples; onTick stops adding samples once sampleCount reaches it. onCreate
     * sets it, timeReceiver raises it, and it never shrinks.
     */
    private int maxSamples;
    /**
     * Re-read from the count of type 2 measurements before and after each save, so it always
     * tracks what is stored rather than a local tally.
     */
    private int currentCycle;
    private int totalCycles;
    private int cycleSeconds;
    /**
     * Seconds the whole remaining session lasts. CycleRunnable ends the run once elapsedTimeMs /
     * 1000 reaches it, and timeReceiver extends it.
     */
    private int totalTimeSeconds;
    private SeriesDatabase sessionRepository;
    private FilmCleaner seriesRepository;
    private float pixelsPerUnit;
    /**
     * Readings at which updateMovieEffect forced or clamped the effect to zero. Nothing in the
     * shown code reads the list; resetSession clears it.
     */
    private ArrayList<Integer> pressureSamples;
    private ArrayList<Integer> recordedValues;
    private int userId;
    private int seriesId;
    /**
     * Index of the next sample. It doubles as the x coordinate on the graph and as the index into
     * gainHistory.
     */
    private int sampleCount;
    private int currentPressure;
    /**
     * Raised by every sample's raw value and by one more for each non-falling trend check.
     * resetSession does not clear it.
     */
    private int scoreSum;
    private int updateCount;
    private SnorPreferences userPrefs;
    private int maxGainLimit;
    private int minGainLimit;
    private MainActivity sessionHost;
    /**
     * Incremented on every processSample call, good or bad.
     */
    private int goodCount;
    private View leftMenuLayout;
    /**
     * Set to 1 by each good sample and back to 0 when the worse warning shows, so a drop below the
     * threshold warns only once until a good sample comes again.
     */
    private int wasWorse;
    private CountDownTimer tickTimer;
    private LinearLayout graphBackground;
    private int effortSamples;
    private int badCount = 0;
    private int confirmCount = 0;
    private long restStartTime;
    private VerticalSeekBar volumeBar;
    private AudioManager audioManager;
    private GainSettings gainLimits;
    /**
     * Static, so it survives the fragment. A value of 1 means cycleThread has not been started:
     * startSession or startRest starts the thread and sets 0, while resetSession and onDestroy set
     * it back to 1.
     */
    private static int threadStartPending = 1;
    private int lastBroadcastTime = 0;
    /**
     * The error counter counts consecutive failed readings in onTick. The flag keeps
     * disconnectBluetooth from being called again until a reading succeeds.
     */
    private boolean bluetoothConnected = true;
    private int bluetoothErrorCount;
    /**
     * Set to 1 for the rest period in beginRestBreak and back to 0 when effort resumes or the
     * start button is pressed.
     */
    public int restActive = 0;
    private SoundPlayer soundPlayer;
    /**
     * Shared by the stop and exit dialogs; each dialog's buttons cancel whichever dialog was
     * created last.
     */
    private AlertDialog exitDialog;

    /**
     * Pausing is mostly the start label: isPaused and getSessionState read the button text, so
     * this label change is what marks the session as paused. Both workers are then parked, with
     * the results button disabled and the movie and manual buttons enabled.
     */
    private void pauseSession(){
        logDebug("pressPause");
        setStartLabel();
        // Each worker only sets its flag here, and the thread parks on its next loop pass.
        if (cycleTask != null) {
            cycleTask.pause();
        }
        if (restBroadcaster != null) {
            restBroadcaster.pause();
        }
        setButtonsEnabled(false, resultsButton);
        setButtonsEnabled(true, movieMenuButton, manualButton);

    }

    private Navigator getNavigator() {
        return Navigator.getInstance();
    }

    private void logDebug(String message) {
        Log.i("Dev0", this.getClass().getSimpleName() + " " + message);
    }

    // Update movie effect level based on pressure thresholds
    private void updateMovieEffect(boolean improving) {
        // Example with gainStep 100 and graphResolution 5. Above 400 and below 500, the effect
        // moves 0.05 per call toward 1 when improving and toward 0 otherwise, so a full swing
        // takes 20 ticks, 2.5 s. At 500 or more it is forced to 0; at 400 or less it is forced to
        // 1. mediumPressureCount grows on each forced 0 and on each step that would go below 0.
        // effortSamples grows on every call, so the count never exceeds it.
        if (currentPressure > (AppState.graphResolution - 1) * AppState.gainStep) {
            if (currentPressure < AppState.graphResolution * AppState.gainStep) {
                if (improving) {
                    movieEffect += 0.05F;
                } else {
                    movieEffect -= 0.05F;
                }
                if (movieEffect > 1.0F) {
                    movieEffect = 1.0F;
                } else if (movieEffect < 0.0F) {
                    movieEffect = 0.0F;
                    // The reading is logged once, on the step that crosses zero; later steps that
                    // stay at zero skip this branch because the effect is no longer below 0.
                    pressureSamples.add(currentPressure);
                    ++this.mediumPressureCount;
                }
            } else {
                movieEffect = 0.0F;
                pressureSamples.add(currentPressure);
                ++this.mediumPressureCount;
            }
        } else {
            movieEffect = 1.0F;
        }
        // Counted on every call, including the branch that forces the effect to 1, so
        // computeMediumPressure divides by all effect updates since the last save.
        ++this.effortSamples;
        logDebug("movieEffect " + this.mediumPressureCount);
        // The alpha is sent on every call, even when it has not changed.
        getConnectionManager().setAlpha(movieEffect);
    }

    // Enable or disable buttons and apply the matching background and text color
    private void setButtonsEnabled(boolean enabled, Button... buttons) {
        // The start button has its own drawables, red when buttonTheme is 1 and blue otherwise. All
        // other buttons share the menu style.
        for(Button button:buttons){

        // The start-button style is chosen by comparing the id with R.id.left_menu_start_button,
        // so any button passed here with that id gets the start drawables.
        button.setEnabled(enabled);
        if (button.getId() == R.id.left_menu_start_button) {
            if (AppState.buttonTheme == 1) {
                if (enabled) {
                    button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                    button.setTextColor(getResources().getColor(R.color.font_black));
                } else {
                    button.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                    button.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            } else if (enabled) {
                button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                button.setTextColor(getResources().getColor(R.color.font_black));
            } else {
                button.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                button.setTextColor(getResources().getColor(R.color.font_passive_grey));
            }
        } else if (enabled) {
            button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
            button.setTextColor(getResources().getColor(R.color.font_black));
        } else {
            button.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
            button.setTextColor(getResources().getColor(R.color.font_passive_grey));
        }
        }
    }

    // Initialize vertical volume slider and wire up listener for seekbar drag
    private void setupVolumeControl() {
        // The slider range is set to the stream's own range, so a progress value is the stream
        // volume index itself. Stream type 3 is used for the maximum, the current level and the
        // setter alike.
        int maxVolume = this.audioManager.getStreamMaxVolume(3);
        this.volumeBar.setVisibility(View.GONE);
        this.volumeBar.setMax(maxVolume);
        this.volumeBar.setProgress(this.audioManager.getStreamVolume(3));
        SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Flags 0 change the level without asking the system to show its own volume panel.
                MovieSessionFragment.this.audioManager.setStreamVolume(3, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        this.volumeBar.setOnSeekBarChangeListener(volumeListener);
        // The first touch while the bar is hidden shows it and schedules a hide after 3000 ms.
        // Touches while it is visible do not reschedule, so the bar hides 3 s after it appeared.
        this.touchOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MovieSessionFragment.this.volumeBar.getVisibility() == View.GONE) {
                    MovieSessionFragment.this.volumeBar.setVisibility(View.VISIBLE);
                    MovieSessionFragment.volumeHideTimer = new Timer();
                    MovieSessionFragment.volumeHideTimer.schedule(MovieSessionFragment.this.createHideVolumeTask(), 3000L);
                }

                // Returning false leaves the touch unconsumed, so it still reaches the views
                // beneath the overlay.
                return false;
            }
        });
    }

    //Listeners for menu buttons
    private void setupButtonListeners() {
        // If the start label is showing, a resthide broadcast goes out first. The handler then
        // sets navState 9, clears movieFlowReady, switches the session type and opens screen 15,
        // the same screen processSample opens on the first good sample.
        this.goToMovieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isPaused()) {
                    Intent restHideIntent = new Intent("com.calbetra.snor.mediaview.resthide");
                    getActivity().sendBroadcast(restHideIntent);
                }
                AppState.navState = 9;
                AppState.movieFlowReady = false;
                MovieSessionFragment.this.getConnectionManager().setSessionType(SessionType.WORK_SHOW_MEDIA);
                MovieSessionFragment.this.getNavigator().showScreen(MovieSessionFragment.this.getActivity(), 15);
            }
        });

        // These five buttons share menuClickListener, which switches on the view id.
        this.startButton.setOnClickListener(this.menuClickListener);
        this.stopButton.setOnClickListener(this.menuClickListener);
        this.manualButton.setOnClickListener(this.menuClickListener);
        this.movieMenuButton.setOnClickListener(this.menuClickListener);
        this.exitButton.setOnClickListener(this.menuClickListener);
    }

    /**
     * The flicker thread may recolour the text again on its next pass while flickerEnabled is
     * still true.
     */
    private void setStartTextBlack() {
        startButton.setTextColor(Color.BLACK);
    }

    /**
     * Two views are stacked. A background GraphView draws only an 11-by-11 black grid, and the
     * data graph on top has no labels and no grid divisions. The viewport is fixed at x 0..201 and
     * y 0..maxGain, so initializeGraphLimits must run first. Stored points are replayed so a
     * rebuilt view shows the earlier samples.
     */
    private void setupGraph() {
        this.graph = new GraphView(this.getActivity());
        GraphView backgroundGraph = new GraphView(this.getActivity());
        GridLabelRenderer backgroundRenderer = backgroundGraph.getGridLabelRenderer();
        backgroundRenderer.setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        backgroundRenderer.setVerticalLabelsVisible(false);
        backgroundRenderer.setHorizontalLabelsVisible(false);
        backgroundRenderer.setNumHorizontalLabels(11);
        backgroundRenderer.setNumVerticalLabels(11);
        backgroundRenderer.setHighlightZeroLines(false);
        backgroundRenderer.setPadding(0);
        backgroundRenderer.setHumanRounding(false);
        backgroundRenderer.setGridColor(Color.BLACK);
        this.graphBackground.addView(backgroundGraph);
        GridLabelRenderer graphRenderer = this.graph.getGridLabelRenderer();
        graphRenderer.setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        graphRenderer.setVerticalLabelsVisible(false);
        graphRenderer.setHorizontalLabelsVisible(false);
        graphRenderer.setNumHorizontalLabels(0);
        graphRenderer.setNumVerticalLabels(0);
        graphRenderer.setHighlightZeroLines(false);
        graphRenderer.setPadding(0);
        graphRenderer.setHumanRounding(false);
        this.barSeries = new BarGraphSeries<>();
        // Bars are 1.1 x-units wide while samples are 1 unit apart.
        this.barSeries.setDataWidth(1.1);
        // Colours are chosen per point at draw time, so a point's colour depends only on whether
        // it is in highlightedPoints.
        this.barSeries.setValueDependentColor(new ValueDependentColor() {
            public int colorFor(DataPoint point) {
                return highlightedPoints.contains(point) ? Color.GREEN : Color.RED;
            }

            @Override
            public int get(DataPointInterface dpi) {
                return this.colorFor((DataPoint)dpi);
            }
        });
        this.graph.addSeries(this.barSeries);
        this.lineSeries = new LineGraphSeries<>();
        this.lineSeries.setColor(Color.BLUE);
        this.lineSeries.setThickness(3);
        this.graph.addSeries(this.lineSeries);
        Viewport viewport = this.graph.getViewport();
        // Manual bounds keep the axes fixed instead of fitting them to the data.
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        viewport.setMinX(0.0D);
        viewport.setMinY(0.0D);
        viewport.setMaxY(AppState.maxGain);
        viewport.setMaxX(201.0D);
        // The series are fetched back by position, so the bar series must stay first and the line
        // series second.
        BarGraphSeries barGraphSeries = (BarGraphSeries)this.graph.getSeries().get(0);
        LineGraphSeries lineGraphSeries = (LineGraphSeries)this.graph.getSeries().get(1);

        int index;
        // Both replays use the same rule as onTick: scroll to the end once sampleCount is 201 or
        // more, and keep at most 201 points.
        for(index = 0; index < this.barPoints.size(); ++index) {
            barGraphSeries.appendData(this.barPoints.get(index), this.sampleCount >= 201, 201);
        }

        for(index = 0; index < this.linePoints.size(); ++index) {
            lineGraphSeries.appendData(this.linePoints.get(index), this.sampleCount >= 201, 201);
        }

        this.graphContainer.addView(this.graph);
    }

    /**
     * Gain levels map inversely: level 1 uses gain_limit_3 and level 3 uses gain_limit_1. Any
     * other level leaves maxGain as it was. This must run before setupGraph reads the
     * gain limit for maxY and before gainStep is derived from it.
     */
    private void initializeGraphLimits() {
        // The result is read by setupGraph for the viewport height, by onCreateView for gainStep
        // and by the layout listener for pixelsPerUnit.
        logDebug("initializeGraphSettings()");
        int gainLevel = this.getConnectionManager().getStrengthLevel(this.getActivity(), this.userId);
        if(gainLevel == 1) {
            AppState.maxGain = this.gainLimits.getInt("gain_limit_3");
        } else if(gainLevel == 2) {
            AppState.maxGain = this.gainLimits.getInt("gain_limit_2");
        } else if(gainLevel == 3) {
            AppState.maxGain = this.gainLimits.getInt("gain_limit_1");
        }

        // Only startResolution is refreshed here; graphResolution keeps the clamped value set in
        // onCreate or later by processSample.
        AppState.startResolution = this.userPrefs.getInt("graph_resolution") - 1;
    }

    /**
     * An existing cycle task and thread are kept, and the thread is not started here; startSession
     * or startRest starts it while threadStartPending is 1. A new rest broadcaster and thread are
     * created and started on every call. The broadcaster runs its first pass before it checks the
     * pause flag, so it can send one rest broadcast before it parks.
     */
    private void startSessionThreads() {
        if (cycleTask == null) {
            cycleTask = new CycleRunnable();
            cycleThread = new Thread(cycleTask);
        }

        restBroadcaster = new RestBroadcaster();
        restBroadcastThread = new Thread(restBroadcaster) {
        };

        restBroadcastThread.start();
        restBroadcaster.pause();
        // Leaves the screen in its paused, start-label state, waiting for the start button.
        pauseSession();
    }

    // Reset all session variables and stop the cycle task

    private void resetSession() {
        // Counters, the static flags, the progress bar, the alpha and the sample lists go back to
        // their starting values. The graph point lists, scoreSum, goodCount, restElapsedMs and
        // restCountdown are left as they are.
        this.badCount = 0;
        this.updateCount = 0;
        flickerEnabled = true;
        sessionRunning = false;
        this.flickerState = false;
        this.sampleCount = 0;
        // The dropped cycle thread can no longer be started, so the next start needs the new task
        // and thread that onResume builds when cycleTask is null.
        threadStartPending = 1;
        elapsedTimeMs = 0;
        this.timeProgress.setProgress(0);
        AppState.isTimerRunning = false;
        getConnectionManager().setAlpha(0.0F);
        pressureSamples.clear();
        recordedValues.clear();
        gainHistory.clear();
        AppState.soundId = 0;
        AppState.minLevel = 0;
        AppState.pressureMin = 0;
        // The interrupt wakes the old thread if it is waiting or sleeping; its outer catch then
        // sets finished and the loop ends.
        if (cycleTask != null) {
            cycleTask.pause();
            cycleTask = null;
            cycleThread.interrupt();
        }

    }

    //Save the measurement record for the current cycle
    private void saveCycleRecord() {
        // Stores a type 2 record for cycle currentCycle + 1, so callers first refresh currentCycle
        // from the stored count. The average and percent helpers both clear their counts, so a
        // second save straight after this one would store 0 for both.
        Measurement measurement = new Measurement();
        // find must return a series row for this user and series; its id links the record to that
        // row.
        measurement.setSeriesRow(seriesRepository.find(userId, seriesId).getId());
        measurement.setType(2);
        measurement.setAverage(averageRecentPressure());
        measurement.setPercent(computeMediumPressure());
        measurement.setCycle(currentCycle + 1);
        measurement.setSeries(seriesId);
        sessionRepository.insert(measurement);
    }

    // Finish the session, release everything and navigate away from the session screen
    private void endSession() {
        // The toast is posted to the UI thread, so it shows wherever this runs from.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MovieSessionFragment.this.getActivity(), MovieSessionFragment.this.getString(R.string.session_over_text), Toast.LENGTH_LONG).show();
            }
        });
        if (cycleTask != null) {
            cycleTask.pause();
            cycleTask = null;
        }
        releaseSounds();
        // tickTimer is created in onCreate, so it is present here and the cancel stops further
        // readings.
        tickTimer.cancel();
        AppState.elapsedCount = 0;
        AppState.offsetValue = 0;
        AppState.movieFlowEnd = true;
        AppState.movieFlowReady = true;
        getActivity().onBackPressed();
        // Leaving the session restores the gain limit to gain_limit_1.
        AppState.maxGain = this.gainLimits.getInt("gain_limit_1");
        // The calls run in a fixed order after the back press: show screen 12, then add pages 3,
        // 9, 16 and 15.
        getNavigator().showScreen(getActivity(), 12);
        getNavigator().addPage(3);
        getNavigator().addPage(9);
        getNavigator().addPage(16);
        getNavigator().addPage(15);
    }

    private void setPauseLabel() {
        this.startButton.setText(getString(R.string.button_pause));
    }

    private void setStartLabel() {
        this.startButton.setText(getString(R.string.button_start));
    }

    /**
     * Paused means the start label is showing, which covers both before the first start and after
     * a pause. Any code that pauses must set that label, or this check reports the session as
     * running.
     */
    private boolean isPaused() {
        return this.startButton.getText().toString().equals(getString(R.string.button_start));
    }

    private ConnectionManager getConnectionManager(){
        return ConnectionManager.getInstance();
    }

    /**
     * The rest counterpart of startSession: it starts the thread once and resumes the cycle task.
     * It leaves the label, the flicker flags and restActive alone, because beginRestBreak has
     * already set them.
     */
    private void startRest() {
        logDebug("startRest()");
        setButtonsEnabled(false, resultsButton, movieMenuButton, manualButton);
        if (threadStartPending == 1) {
            logDebug("startRest() THREAT testThread.start()");
            cycleThread.start();
            threadStartPending = 0;
        }
        if (cycleTask != null) {
            cycleTask.resume();
        }
        restRunning = 1;
    }

    // Suspend active tasks and update UI to reflect paused state
    private void pauseRest() {
        // Only the cycle task is parked; beginRestBreak resumes the rest broadcaster 500 ms later.
        logDebug("pauseRest()");
        if (cycleTask != null) {
            cycleTask.pause();
        }
        setButtonsEnabled(false, resultsButton, movieMenuButton, manualButton);
    }



    //Counter who decidet change level or not
    //Preparation for changing the level
    private void processSample() {
        // Runs once per recorded sample from onTick, after the reading has been added to
        // gainHistory at index sampleCount and before sampleCount and elapsedTimeMs advance.
        ++goodCount;
        scoreSum += gainHistory.get(sampleCount);
        // The threshold is graphResolution * gainStep. With maxGain 1000, gainStep
        // is 100, so at graphResolution 5 a sample of 500 or more counts as good. The first good
        // sample while isTimerRunning is false opens media screen 15 once; resetSession clears the
        // flag again.
        if (gainHistory.get(sampleCount) >= AppState.graphResolution * AppState.gainStep) {
                if (!AppState.isTimerRunning) {
                    AppState.isTimerRunning = true;
                    setButtonsEnabled(true, goToMovieButton);
                    AppState.minLevel = 1;
                    AppState.offsetValue = 1;
                    AppState.movieFlowReady = false;
                    logDebug("TypeSession.WORK_SHOW_MEDIA");
                    getConnectionManager().setSessionType(SessionType.WORK_SHOW_MEDIA);
                    getNavigator().showScreen(getActivity(), 15);
            }

            ++updateCount;
            trendUp = true;
            wasWorse = 1;
        } else {
            // Only a sample below the threshold reaches this branch, so the warning fires on the
            // first such sample after a good one. The toast always shows, but the sound needs 3 s
            // since the last one: two drops 1.2 s apart give two toasts and one sound.
            if (wasWorse == 1 && gainHistory.get(sampleCount) <= AppState.graphResolution * AppState.gainStep) {
                Toast worseToast = Toast.makeText(this.getActivity().getApplicationContext(), R.string.worse_text, Toast.LENGTH_SHORT);
                // The default toast layout is changed in place: its first child is taken as the
                // text view, then enlarged and coloured red.
                LinearLayout toastLayout = (LinearLayout)worseToast.getView();
                TextView toastText = (TextView)toastLayout.getChildAt(0);
                toastText.setTextSize(35.0F);
                toastText.setTextColor(Color.RED);
                worseToast.show();
                long currentTime = SystemClock.elapsedRealtime();
                if(currentTime - lastWorseSoundTime >= 3000) {
                    soundPlayer.loadAndPlay(R.raw.worse);
                    lastWorseSoundTime = currentTime;
                }

                wasWorse = 0;
            }
            // badCount is counted whether or not the timer is running; it is compared only at the
            // 20 s window checks.
            ++this.badCount;
            // Three step signs over the last four samples are summed. For 600, 550, 560, 540 the
            // signs are -1, +1 and -1, a sum of -1, so trendUp turns false. For 500, 500, 520, 510
            // they sum to 0, so trendUp stays true and scoreSum gains 1. Requiring sampleCount of
            // at least 4 keeps the oldest index at 1 or more.
            if (this.sampleCount >= 4 && AppState.isTimerRunning) {
                int thirdStep = 0;
                int firstStep;
                if (this.gainHistory.get(this.sampleCount - 3) > this.gainHistory.get(this.sampleCount - 2)) {
                    firstStep = -1;
                } else if (this.gainHistory.get(this.sampleCount - 3) < this.gainHistory.get(this.sampleCount - 2)) {
                    firstStep = 1;
                } else {
                    firstStep = 0;
                }

                int secondStep;
                if (this.gainHistory.get(this.sampleCount - 2) > this.gainHistory.get(this.sampleCount - 1)) {
                    secondStep = -1;
                } else if (this.gainHistory.get(this.sampleCount - 2) < this.gainHistory.get(this.sampleCount - 1)) {
                    secondStep = 1;
                } else {
                    secondStep = 0;
                }

                if (this.gainHistory.get(this.sampleCount - 1) > this.gainHistory.get(this.sampleCount)) {
                    thirdStep = -1;
                } else if (this.gainHistory.get(this.sampleCount - 1) < this.gainHistory.get(this.sampleCount)) {
                    thirdStep = 1;
                }

                if (firstStep + secondStep + thirdStep < 0) {
                    this.trendUp = false;
                } else {
                    this.trendUp = true;
                    ++this.scoreSum;
                }
            }
        }

        // Before the first good sample sets isTimerRunning, the effect is never updated and the
        // alpha stays at the 0 that resetSession set.
        if (AppState.isTimerRunning) {
            this.updateMovieEffect(this.trendUp);
        }

        // elapsedTimeMs advances by 125 after this call, so elapsed seconds equal 20 on 8 calls in
        // a row (20000 to 20875 ms). The first of those calls compares and clears the counts; the
        // other seven see at most 7 of each (7*100/120 = 5), so only the first can change the
        // resolution.
        if (this.elapsedTimeMs / 1000 % 20 == 0 && this.elapsedTimeMs / 1000 != 0) {


            logDebug("fg " + this.elapsedTimeMs / 1000 + " " + this.elapsedTimeMs / 1000 % 21);
            // Both counts are compared against a fixed 120. Raising needs updateCount of at least
            // 108 (108*100/120 = 90). Lowering needs badCount of at least 60 (60*100/120 = 50).
            // Raising is tried first, so one window never does both. graphResolution stays within
            // 3..9 and within minGainLimit..maxGainLimit, one step either side of its starting
            // value.
            if (this.updateCount * 100 / 120 >= 90) {
                if (AppState.graphResolution != 9.0F && AppState.graphResolution < this.maxGainLimit) {
                    AppState.graphResolution += 1.0F;
                }
            } else if (this.badCount * 100 / 120 >= 50 && AppState.graphResolution != 3.0F && AppState.graphResolution > this.minGainLimit) {
                AppState.graphResolution -= 1.0F;
            }

            this.badCount = 0;
            this.updateCount = 0;
        }

        if (this.elapsedTimeMs / 1000 % 20 == 0) {
            logDebug( "TIME => " + this.elapsedTimeMs);
            if (this.elapsedTimeMs / 1000 != 0 && this.goodCount > 100) {
            }
        }

        // Sends the remaining seconds on every sample. With 180 s in total and 45250 ms elapsed it
        // sends 135.
        this.getActivity().sendBroadcast((new Intent("com.calbetra.snor.player.time")).putExtra("time", this.totalTimeSeconds - this.elapsedTimeMs / 1000));
    }

    //Average the pressure samples recorded since the last call
    private int averageRecentPressure() {
        // Takes the integer mean of the gathered readings, then passes it through scaleAndClamp
        // with gain_limit_1. For 400, 500 and 601 the mean is 1501 / 3 = 500. With no readings it
        // returns 0 and leaves the list as it is.
        int average = 0;
        int count = 0;
        int sum = 0;

        for(int index = 0; index < this.pressureAccumulator.size(); ++index) {
            sum += this.pressureAccumulator.get(index);
            ++count;
        }

        // The list is cleared only after a non-empty average, so every save starts a new
        // accumulation.
        if (count != 0) {
            average = AppState.scaleAndClamp(sum / count, this.gainLimits.getInt("gain_limit_1"));
            this.pressureAccumulator.clear();
        }

        return average;
    }

    /**
     * Share of effect updates that ended at zero, in whole percent: 30 of 240 gives 12. When
     * either count is 0 it returns 0 and clears neither count, so a non-zero effortSamples carries
     * over to the next save.
     */
    private int computeMediumPressure() {
        int percent = 0;
        if (this.mediumPressureCount != 0 && this.effortSamples != 0) {
            this.logDebug("(mediumPressure * 100) / Util.graphResolution " + this.mediumPressureCount * 100 / this.effortSamples);
            percent = this.mediumPressureCount * 100 / this.effortSamples;
            this.mediumPressureCount = 0;
            this.effortSamples = 0;
        }

        return percent;
    }

    // 1 = not started yet, 2 = paused with progress, 3 = running
    private int getSessionState() {
        return this.startButton.getText().toString().equals(this.getString(R.string.button_start))
                && this.timeProgress.getProgress() <= 0 ? 1
                : this.startButton.getText().toString().equals(this.getString(R.string.button_start))
                && this.timeProgress.getProgress() > 0 ? 2 : 3;
    }

    /**
     * The task runs on the Timer thread, so the bar is hidden through runOnUiThread. Any
     * exception, such as a null activity after detaching, is printed and otherwise ignored.
     */
    private TimerTask createHideVolumeTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    MovieSessionFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MovieSessionFragment.this.volumeBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    // Start or resume the cycle thread and switch the start button to pause
    private void startSession() {
        // restActive is set back to 0 here as well, so pressing start during a rest marks the rest
        // as over.
        this.logDebug("pressStart");
        if(this.restActive == 1) {
            this.logDebug("restStopService == 1");
            this.restActive = 0;
        }

        setButtonsEnabled(false, resultsButton, movieMenuButton, manualButton);
        this.logDebug("testThread.  = " + this.cycleThread.getState());
        // The thread is started only once per task; later starts only resume it.
        if (threadStartPending == 1) {
            this.cycleThread.start();
            threadStartPending = 0;
        }

        if (this.cycleTask != null) {
            this.cycleTask.resume();
        }

        this.setPauseLabel();
        this.restRunning = 1;
        // These two flags stop the flicker loop and the attention-alert loop on their next passes.
        MovieSessionFragment.flickerEnabled = false;
        MovieSessionFragment.sessionRunning = true;
    }

    //First - Take a break
    //Second - ask for effort again after 20 seconds
    public void beginRestBreak() {
        // Runs as three timed steps: at once, after 500 ms and after 20 s, with a last action 2 s
        // after that.
        this.logDebug("restDetails");
        // Recording stops at once: the cycle task is parked and the pause label is set, so
        // isPaused reads false during the rest.
        this.pauseRest();
        this.setPauseLabel();
        this.soundPlayer.loadAndPlay(R.raw.rest);
        // After 500 ms the finished cycle is saved, the rest toast shows, the effect is set to 0,
        // restStartTime is set and the rest broadcaster resumes.
        this.breakHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MovieSessionFragment.this.logDebug("TAKE A BREAK");
                // Reading the count before saving makes the record cycle stored + 1; reading it
                // again afterward makes currentCycle include the new record.
                MovieSessionFragment.this.currentCycle = MovieSessionFragment.this.sessionRepository.countMeasurements(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId, 2);
                MovieSessionFragment.this.saveCycleRecord();
                MovieSessionFragment.this.currentCycle = MovieSessionFragment.this.sessionRepository.countMeasurements(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId, 2);
                MovieSessionFragment.this.cycleLabel.setText(MovieSessionFragment.this.getString(R.string.session_bars_session_txt) + " " + MovieSessionFragment.this.seriesId);
                Toast restToast = Toast.makeText(MovieSessionFragment.this.getActivity().getApplicationContext(), R.string.rest_text, Toast.LENGTH_SHORT);
                LinearLayout toastLayout = (LinearLayout)restToast.getView();
                setButtonsEnabled(true, goToMovieButton);
                TextView toastText = (TextView)toastLayout.getChildAt(0);
                toastText.setTextSize(35.0F);
                toastText.setTextColor(Color.GREEN);

                restToast.show();
                // Zero alpha is pushed for the rest; it returns to 1 when the effort step resumes
                // recording.
                MovieSessionFragment.this.movieEffect = 0.0F;
                MovieSessionFragment.this.getConnectionManager().setAlpha(MovieSessionFragment.this.movieEffect);
                MovieSessionFragment.this.restStartTime = System.currentTimeMillis();
                MovieSessionFragment.this.restBroadcaster.resume();
                MovieSessionFragment.this.restActive = 1;
                restStartTime = System.currentTimeMillis();
            }
        }, 500L);
        // The 20 s step runs its effort prompt only if the pause label is still showing. If the
        // user pressed the start button during the rest, pauseSession has set the start label, so
        // the step does nothing and the session stays paused.
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MovieSessionFragment.this.logDebug("APPLY EFFORT isPaused() " + MovieSessionFragment.this.isPaused());
                if (!MovieSessionFragment.this.isPaused()) {
                    soundPlayer.loadAndPlay(R.raw.strain);
                    Toast strainToast = Toast.makeText(MovieSessionFragment.this.getActivity().getApplicationContext(), R.string.strain_text, Toast.LENGTH_SHORT);

                    // The go-to-movie button is enabled only if a good sample has already set
                    // isTimerRunning.
                    if(AppState.isTimerRunning) {
                        setButtonsEnabled(true, goToMovieButton);
                    } else {
                        setButtonsEnabled(false, goToMovieButton);
                    }

                    TextView toastText = (TextView)((LinearLayout)strainToast.getView()).getChildAt(0);
                    toastText.setTextSize(35.0F);
                    toastText.setTextColor(Color.RED);
                    strainToast.show();
                    // Rest broadcasts stop when the effort prompt appears, 2 s before recording
                    // resumes.
                    restBroadcaster.pause();

                    // After 2 s the effect is set to full, restActive is cleared, recording
                    // resumes through startRest, and a resthide broadcast goes out.
                    restHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            movieEffect = 1.0F;
                            logDebug("restDetails run 2000 set from here" + movieEffect);
                            restActive = 0;
                            getConnectionManager().setAlpha(movieEffect);
                            startRest();
                            Intent restHideIntent = new Intent("com.calbetra.snor.mediaview.resthide");
                            getActivity().sendBroadcast(restHideIntent);
                        }
                    }, 2000L);
                }

            }
        }, 20000L);
    }

    /**
     * Called on every unpaused tick, before that tick's sample is recorded; onTick passes
     * restCountdown as requiredRestMs, so no rest starts once that count is 0.
     */
    public void checkRestTrigger(int timeSinceRestMs, int requiredRestMs) {
        if (requiredRestMs > 0) {
            // Matches only on exact equality. restElapsedMs grows in steps of 125 from 0 and any
            // whole number of seconds times 1000 is a multiple of 125, so the match happens: with
            // cycleSeconds 60 it fires on the tick after 480 recorded samples. With 5 cycles and
            // none stored, restCountdown starts at 4, so the last cycle gets no rest. The
            // triggering tick's sample is still recorded, since onTick has already passed its
            // pause check.
            if (timeSinceRestMs == cycleSeconds * 1000) {
                beginRestBreak();
                restElapsedMs = 0;
                --restCountdown;
            }

        }
    }

    /**
     * The player is paused and stopped but kept, so onResume and the dialog buttons can resume it.
     */
    public void silenceSounds() {
        if(soundPlayer != null) {
            soundPlayer.pause();
            soundPlayer.stopSound();
        }
    }

    /**
     * The player is stopped and released; endSession, onDestroy and the exit dialog call this.
     */
    public void releaseSounds() {
        if(soundPlayer != null) {
            soundPlayer.stopSound();
            soundPlayer.release();
        }
    }

    /**
     * Only one flicker thread is made per stored reference. When the loop ends because
     * flickerEnabled went false, the field still holds the finished thread until onStop or
     * onDestroy clears it, so calls made in between start no new flicker.
     */
    public void startButtonFlicker() {
        logDebug("threadButtonFlicker == null" + (flickerThread == null));
        if (flickerThread == null) {
            flickerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each pass posts one colour and sound toggle to the UI thread and then
                        // sleeps 400 ms. An interrupt during a sleep ends the thread through the
                        // catch.
                        while(MovieSessionFragment.flickerEnabled) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (flickerState) {
                                        soundPlayer.playNavigationSound(R.raw.down);
                                        startButton.setTextColor(Color.RED);
                                    } else {
                                        soundPlayer.playNavigationSound(R.raw.up);
                                        startButton.setTextColor(Color.BLACK);
                                    }

                                    flickerState = !flickerState;
                                }
                            });
                            TimeUnit.MILLISECONDS.sleep(400L);
                        }

                        // One extra 400 ms pause after the loop ends, before the thread finishes.
                        Thread.sleep(400L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            flickerThread.start();
        }

    }

    /**
     * Every call starts its own thread with no guard, so the stop and exit dialogs' No buttons can
     * start two loops at once, each repeating its toast every 6 s.
     */
    public void startAttentionAlert() {
        logDebug("pressStartAttention()");
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // sessionRunning is checked once before each toast, so the last toast can
                    // appear up to 6 s before the flag changed.
                    while(!sessionRunning) {
                        MovieSessionFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MovieSessionFragment.this.getActivity().getApplicationContext(), R.string.press_start_button_txt, Toast.LENGTH_SHORT).show();
                            }
                        });
                        TimeUnit.MILLISECONDS.sleep(6000L);
                    }

                    Thread.sleep(6000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        })).start();
    }

    /**
     * Reads the user, series and cycle counts and derives the session length. It also sets
     * AppState values and the gain limits that onCreateView and processSample rely on. The timer
     * is created here but first started in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getActivity() != null) {
            // Keeps the screen on while the fragment is shown.
            this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.leftMenuLayout = this.getActivity().findViewById(R.id.main_app_left_menu_layout);
            this.leftMenuLayout.setVisibility(View.VISIBLE);
        }

        // Long.MAX_VALUE as the duration means the timer does not finish during a session; the 125
        // ms interval matches the step added to elapsedTimeMs and restElapsedMs.
        tickTimer = new TickTimer(Long.MAX_VALUE, 125L);
        gainLimits = new GainSettings(this.getActivity().getApplicationContext());
        userPrefs = new SnorPreferences(this.getActivity().getApplicationContext());
        sessionRepository = new SeriesDatabase(this.getActivity().getApplicationContext());
        seriesRepository = new FilmCleaner(this.getActivity().getApplicationContext());
        // User 1 reads cur_series_one, and every other user id reads cur_series_two.
        userId = userPrefs.getInt("cur_user");
        if (userId == 1) {
            seriesId = userPrefs.getInt("cur_series_one");
        } else {
            seriesId = userPrefs.getInt("cur_series_two");
        }

        currentCycle = sessionRepository.countMeasurements(userId, seriesId, 2);
        totalCycles = getConnectionManager().getMovieCycleCount(seriesId);
        cycleSeconds = getConnectionManager().getCycleSeconds(seriesId);
        // Only cycles not yet stored are timed: 5 cycles of 60 s with 2 stored give 180 s.
        totalTimeSeconds = getConnectionManager().getCycleSeconds(seriesId) * (totalCycles - currentCycle);
        maxSamples = AppState.toSeconds(getConnectionManager().getCycleSeconds(seriesId), totalCycles - currentCycle) + 2;
        // One rest between each pair of the cycles still to play: 5 cycles, 2 of them stored,
        // give 2 rests.
        restCountdown = totalCycles - currentCycle - 1;

        audioManager = (AudioManager) this.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        soundPlayer = new SoundPlayer(getContext());
        soundPlayer.loadNavigationSounds();
        this.initSampleLists();
        logDebug("TypeSession.WORK_SHOW_MEDIA");
        getConnectionManager().setSessionType(SessionType.WORK_SHOW_MEDIA);
        AppState.navState = 8;
        AppState.navSubState = 1;
        AppState.pressureMin = 2;
        AppState.startResolution = this.userPrefs.getInt("graph_resolution") - 1;
        // For example, graph_resolution 6 gives startResolution 5, graphResolution 5, and gain limits
        // 4..6. A resolution of 2 is raised to 3.
        AppState.graphResolution = (float)AppState.startResolution;
        if(AppState.graphResolution < 3.0F) {
            AppState.graphResolution = 3.0F;
        } else if(AppState.graphResolution > 9.0F) {
            AppState.graphResolution = 9.0F;
        } else if(AppState.graphResolution == 0.0F) {
            AppState.graphResolution = 4.0F;
        }

        // The limits come from the clamped value, so a start of 3 allows 2..4 here, but
        // processSample never goes below 3 or above 9.
        this.maxGainLimit = (int)AppState.graphResolution + 1;
        this.minGainLimit = (int)AppState.graphResolution - 1;
        AppState.barsFlow = false;
        AppState.movieFlow = true;
        AppState.movieFlowEnd = false;

    }

    /**
     * Must run before onResume or any tick, since resetSession and processSample use these lists
     * directly.
     */
    private void initSampleLists() {
        this.pressureSamples = new ArrayList<>();
        this.recordedValues = new ArrayList<>();
        this.gainHistory = new ArrayList<>();
    }

    /**
     * The menu buttons are looked up in the activity's left menu, not in the inflated layout, so
     * they are shared views that other screens also configure. initializeGraphLimits must come
     * before setupGraph and before gainStep is derived, since both read maxGain.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_session, container, false);
        this.statusBlock = (FrameLayout)view.findViewById(R.id.statusBlockTestBollards);
        this.statusLine = (LinearLayout)view.findViewById(R.id.statusLine);
        this.cycleLabel = (TextView)view.findViewById(R.id.currentCycleTextView);
        this.timeProgress = (ProgressBar)view.findViewById(R.id.status_time_line);
        this.graphContainer = (LinearLayout)view.findViewById(R.id.graphContainer);
        this.graphBackground = (LinearLayout)view.findViewById(R.id.graphBg);
        this.goToMovieButton = (Button)view.findViewById(R.id.goToMovieButton);
        this.volumeBar = (VerticalSeekBar)view.findViewById(R.id.volumeSeekBar);
        this.touchOverlay = view.findViewById(R.id.touchView);
        this.resultsButton = (Button)this.getActivity().findViewById(R.id.left_menu_results_button);
        this.manualButton = (Button)this.getActivity().findViewById(R.id.left_menu_manual_button);
        this.startButton = (Button)this.getActivity().findViewById(R.id.left_menu_start_button);
        this.movieMenuButton = (Button)this.getActivity().findViewById(R.id.left_menu_movie_button);
        this.stopButton = (Button)this.getActivity().findViewById(R.id.left_menu_stop_button);
        this.exitButton = (Button)this.getActivity().findViewById(R.id.left_menu_exit_button);
        // Sets maxGain first; setupGraph reads it for the viewport height and the gainStep line
        // below for the step size.
        this.initializeGraphLimits();
        this.setupGraph();
        this.setupButtonListeners();
        this.setupVolumeControl();
        // Integer division happens before the cast, so a gain limit of 1005 gives 100.
        AppState.gainStep = (float)(AppState.maxGain / 10);
        // The listener waits for the first layout pass, when statusBlock has a real height for
        // pixelsPerUnit, and then starts the session threads.
        this.statusBlock.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        this.setButtonsEnabled(false, resultsButton);
        this.setButtonsEnabled(true, startButton, stopButton, resultsButton, movieMenuButton);
        // sessionHost stays null when the host is not a MainActivity; the setShowRedLine call
        // below uses it without a check.
        if(this.getActivity() instanceof MainActivity) {
            this.sessionHost = (MainActivity)this.getActivity();
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(sessionHost != null) {
                    sessionHost.hideSystemUi();
                }

            }
        });
        sessionHost.setShowRedLine(false);
        // Progress is measured in ms because onTick sets it from elapsedTimeMs: 180 s gives a
        // maximum of 180000.
        timeProgress.setMax(totalTimeSeconds * 1000);
        return view;
    }

    /**
     * threadStartPending is static, so it is set back to 1 for the next instance. Pending handler
     * callbacks are removed so no delayed rest step runs after destruction. The cycle and rest
     * broadcaster threads are not stopped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("onDestroy");
        threadStartPending = 1;
        AppState.soundId = 0;
        AppState.minLevel = 0;
        AppState.pressureMin = 0;
        logDebug("onDestroy threadButtonFlicker != null" + (flickerThread != null));
        if (this.flickerThread != null) {
            this.flickerThread.interrupt();
            this.flickerThread = null;
        }

        this.releaseSounds();
        if (this.mainHandler != null) {
            this.mainHandler.removeCallbacksAndMessages((Object) null);
        }

        if (this.restHandler != null) {
            this.restHandler.removeCallbacksAndMessages((Object) null);
        }

        if (this.breakHandler != null) {
            this.breakHandler.removeCallbacksAndMessages((Object) null);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.logDebug("onDetach");
    }

    /**
     * Undoes what onResume set up: the receiver is unregistered, the tick timer is cancelled so no
     * readings arrive, and the sounds are silenced. sessionRunning true and flickerEnabled false
     * end the attention and flicker loops.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.logDebug("onPause");
        setButtonsEnabled(false, goToMovieButton);
        pauseSession();
        this.setStartLabel();
        AppState.elapsedCount = 0;
        // Must pair with the registerReceiver call in onResume; unregistering a receiver that is
        // not registered throws.
        this.getActivity().unregisterReceiver(this.timeReceiver);
        this.setStartTextBlack();
        if (cycleTask != null) {
            cycleTask.pause();
        }

        if (this.tickTimer != null) {
            this.tickTimer.cancel();
        }

        // The label was set to start above, so getSessionState in onResume decides whether flicker
        // and the attention alert return.
        flickerEnabled = false;
        sessionRunning = true;
        this.silenceSounds();
    }

    /**
     * Every return to the screen leaves the session paused: it either ends the session because all
     * cycles are stored, or restarts readings and waits for the start button.
     */
    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume");
        // A worse sample right after resuming plays its sound without the 3 s wait.
        this.lastWorseSoundTime = 0;
        this.getActivity().registerReceiver(this.timeReceiver, timeChangeFilter);
        // currentCycle counts stored cycles, so reaching totalCycles means nothing is left to
        // play.
        if(currentCycle >= totalCycles) {
            this.pauseSession();
            this.resetSession();
            this.endSession();
        } else {
            pauseSession();
            this.setStartLabel();
            this.setButtonsEnabled(false, goToMovieButton);
            this.logDebug("onResume if else");
            // CountDownTimer.start restarts the full countdown from the beginning, so readings
            // resume on a fresh 125 ms schedule.
            getConnectionManager().startListening();
            if (tickTimer != null) {
                tickTimer.start();
            }
        }

        // Both branches above show the start label, so only a task that a reset dropped is
        // built again here; it waits for the start button.
        if (!this.isPaused() || cycleTask == null) {
            if (cycleTask != null) {
                cycleTask.resume();
            } else {
                cycleTask = new CycleRunnable();
                this.cycleThread = new Thread(this.cycleTask);
                cycleTask.pause();
            }
        }

        this.logDebug("isStartTest()" + getSessionState());
        // State 1 is the start label with no progress yet: the start button flickers and
        // sessionRunning stays false. State 2 is the start label with progress: the flicker flag
        // is off.
        if (getSessionState() == 1) {
            flickerEnabled = true;
            this.startButtonFlicker();
            sessionRunning = false;
        }

        if (getSessionState() == 2) {
            flickerEnabled = false;
            sessionRunning = true;
        }
        if(soundPlayer != null) {
            soundPlayer.resume();
        }
    }

    /**
     * The label shows the series id.
     */
    @Override
    public void onStart() {
        this.logDebug("onStart");
        super.onStart();
        this.cycleLabel.setText(this.getString(R.string.session_bars_session_txt) + " " + this.seriesId);
    }

    /**
     * The flicker thread is interrupted and its reference cleared, so the next startButtonFlicker
     * call can create a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppState.elapsedCount = 0;
        this.logDebug("onStop");
        if (this.flickerThread != null) {
            this.flickerThread.interrupt();
            this.flickerThread = null;
        }

    }

    /**
     * Each broadcast adds one cycle to the session. With cycleSeconds 60 and totalCycles 5,
     * totalTimeSeconds grows by 60, restCountdown by 1 and maxSamples by 300. The progress maximum
     * is updated to the new length.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MovieSessionFragment.this.maxSamples += MovieSessionFragment.this.getConnectionManager().getCycleSeconds(MovieSessionFragment.this.seriesId) * MovieSessionFragment.this.totalCycles;
            MovieSessionFragment.this.logDebug("currentTimeTest do" + MovieSessionFragment.this.totalTimeSeconds);
            MovieSessionFragment.this.totalTimeSeconds += MovieSessionFragment.this.getConnectionManager().getCycleSeconds(MovieSessionFragment.this.seriesId);
            MovieSessionFragment.this.restCountdown++;
            MovieSessionFragment.this.logDebug("currentTimeTest " + MovieSessionFragment.this.totalTimeSeconds);
            timeProgress.setMax(totalTimeSeconds * 1000);
            // The remaining time is sent again only if recorded time has advanced since the last
            // send from here, so repeated broadcasts during a pause send it once.
            if (lastBroadcastTime < elapsedTimeMs) {
                getActivity().sendBroadcast((new Intent("com.calbetra.snor.player.time")).putExtra("time", totalTimeSeconds - elapsedTimeMs / 1000));
                lastBroadcastTime = elapsedTimeMs;
            }
        }
    };
    /**
     * Runs once: it unregisters itself and then starts the session threads, so the threads start
     * only after statusBlock has a height.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // A reading equal to maxGain fills the block. For example, a 500 px block
            // with a gain limit of 1000 gives 0.5 px per unit, so a reading of 400 draws a 200 px bar.
            pixelsPerUnit = (float)statusBlock.getHeight() / AppState.maxGain;
            ViewTreeObserver viewTreeObserver = statusLine.getViewTreeObserver();
            // API 16 renamed the removal method; the older name is used below that level.
            if(Build.VERSION.SDK_INT >= 16) {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            } else {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            }

            startSessionThreads();
        }
    };

    /**
     * Routes the five menu buttons by id. The start button toggles between pause and start, the
     * stop and exit buttons pause and ask for confirmation, and manual and movie open their
     * screens once each.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.left_menu_start_button:
                    // A showing pause label means the session is running, so this press pauses it.
                    if (!isPaused()) {
                        pauseSession();
                        flickerEnabled = false;
                        sessionRunning = true;
                        setButtonsEnabled(false, goToMovieButton);
                        break;
                    }
                    // isWorking is set true by onTick on each successful reading and set false by
                    // the exit dialog, so the session starts only once a reading has come through.
                    if (getConnectionManager().isWorking()){
                        startSession();
                        soundPlayer.loadAndPlay(R.raw.strain);
                        setStartTextBlack();
                        if (AppState.isTimerRunning) {
                            setButtonsEnabled(true, goToMovieButton);
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.snorDisconnect), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The session is paused before the dialog appears, and the dialog cannot be
                // dismissed without choosing a button.
                case R.id.left_menu_stop_button:
                    setStartTextBlack();
                    MovieSessionFragment.this.setStartLabel();
                    soundPlayer.pause();
                    flickerEnabled = false;
                    sessionRunning = true;
                    currentCycle = MovieSessionFragment.this.sessionRepository.countMeasurements(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId, 2);
                    if (MovieSessionFragment.this.cycleTask != null) {
                        MovieSessionFragment.this.cycleTask.pause();
                    }

                    MovieSessionFragment.this.pauseSession();

                    AlertDialog.Builder stopBuilder = new AlertDialog.Builder(MovieSessionFragment.this.getActivity());
                    stopBuilder.setMessage(MovieSessionFragment.this.getString(R.string.exit_dialog_session_txt));
                    stopBuilder.setCancelable(false);
                    stopBuilder.setPositiveButton(MovieSessionFragment.this.getString(R.string.exit_dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pending rest steps are removed first, so a delayed effort step
                            // cannot resume recording after the session ends.
                            MovieSessionFragment.this.mainHandler.removeCallbacksAndMessages(null);
                            MovieSessionFragment.this.restHandler.removeCallbacksAndMessages(null);
                            MovieSessionFragment.this.breakHandler.removeCallbacksAndMessages(null);

                            confirmCount = 0;
                            exitDialog.cancel();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(sessionHost != null) {
                                        sessionHost.hideSystemUi();
                                    }
                                }
                            });
                            // Placeholders are written only if at least 20 s were recorded;
                            // otherwise the session ends with a toast and no placeholders.
                            if (elapsedTimeMs /1000 >= 20) {
                                AppState.elapsedCount = 0;

                                // Placeholders: type 1 from the stored count + 1 through
                                // getBarsCycleCount, type 2 from currentCycle + 1 through
                                // totalCycles. A percent of -1 lies outside the 0..100 that
                                // computeMediumPressure yields.
                                for (int cycle = sessionRepository.countMeasurements(userId, seriesId, 1) + 1; cycle <= getConnectionManager().getBarsCycleCount(seriesId); cycle++) {
                                    Measurement measurement = new Measurement();
                                    measurement.setSeriesRow(MovieSessionFragment.this.seriesRepository.find(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId).getId());
                                    measurement.setType(1);
                                    measurement.setAverage(-2);
                                    measurement.setPercent(-1);
                                    measurement.setCycle(cycle);
                                    measurement.setSeries(MovieSessionFragment.this.seriesId);
                                    MovieSessionFragment.this.sessionRepository.insert(measurement);
                                }

                                // currentCycle is refreshed so the type 2 placeholders start just
                                // after the last stored cycle.
                                currentCycle = MovieSessionFragment.this.sessionRepository.countMeasurements(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId, 2);

                                for (int cycle = currentCycle + 1; cycle <= totalCycles; cycle++) {
                                    Measurement measurement = new Measurement();
                                    measurement.setSeriesRow(MovieSessionFragment.this.seriesRepository.find(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId).getId());
                                    measurement.setType(2);
                                    measurement.setAverage(-2);
                                    measurement.setPercent(-1);
                                    measurement.setCycle(cycle);
                                    measurement.setSeries(seriesId);
                                    sessionRepository.insert(measurement);
                                }
                                MovieSessionFragment.this.resetSession();
                                MovieSessionFragment.this.endSession();
                            } else {
                                // The elapsed count is cleared on both branches before the reset
                                // and end.
                                AppState.elapsedCount = 0;
                                Toast.makeText(getActivity(), R.string.less_that_one_minute, Toast.LENGTH_LONG).show();
                                MovieSessionFragment.this.resetSession();
                                MovieSessionFragment.this.endSession();

                            }
                        }
                    });
                    // Choosing No keeps the session paused on the start label and brings back the
                    // flicker, the attention alert and the sounds.
                    stopBuilder.setNegativeButton(MovieSessionFragment.this.getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pauseSession();
                            setStartLabel();
                            flickerEnabled = true;
                            startButtonFlicker();
                            startAttentionAlert();
                            soundPlayer.resume();
                            exitDialog.cancel();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(sessionHost != null) {
                                        sessionHost.hideSystemUi();
                                    }
                                }
                            });
                            // In state 1 the flicker and alert are started a second time, so two
                            // alert loops can run at once.
                            if(getSessionState() == 1) {
                                flickerEnabled = true;
                                sessionRunning = false;
                                MovieSessionFragment.this.startButtonFlicker();
                                MovieSessionFragment.this.startAttentionAlert();}
                        }
                    });
                    exitDialog = stopBuilder.create();
                    exitDialog.show();
                    break;
                case R.id.left_menu_manual_button:
                    // Opening the manual screen sets manualMode and clears movieMode, so the movie
                    // screen can be opened next and this one not twice.
                    if (!AppState.manualMode) {
                        AppState.manualMode = true;
                        AppState.resultsMode = false;
                        AppState.movieMode = false;
                        setStartTextBlack();
                        pauseSession();
                        getNavigator().showScreen(getActivity(), 8);
                    }
                    break;
                case R.id.left_menu_movie_button:
                    // Mirror of the manual guard using movieMode.
                    if (!AppState.movieMode) {
                        AppState.manualMode = false;
                        AppState.resultsMode = false;
                        AppState.movieMode = true;
                        setStartTextBlack();
                        pauseSession();
                        getNavigator().showScreen(getActivity(), 10);
                    }
                    break;
                // Confirming exit sets the working flag false, releases the sounds and closes the
                // app through the host, or finishes the activity when no MainActivity host is
                // known.
                case R.id.left_menu_exit_button:
                    flickerEnabled = false;
                    sessionRunning = true;
                    setStartTextBlack();
                    MovieSessionFragment.this.setStartLabel();
                    MovieSessionFragment.this.soundPlayer.pause();
                    if (MovieSessionFragment.this.cycleTask != null) {
                        MovieSessionFragment.this.cycleTask.pause();
                    }

                    MovieSessionFragment.this.pauseSession();

                    AlertDialog.Builder exitBuilder = new AlertDialog.Builder(MovieSessionFragment.this.getActivity());
                    exitBuilder.setTitle(MovieSessionFragment.this.getString(R.string.dialog_exit));
                    exitBuilder.setCancelable(false).setPositiveButton(MovieSessionFragment.this.getString(R.string.dialog_button_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MovieSessionFragment.this.getConnectionManager().setWorking(false);
                            MovieSessionFragment.this.releaseSounds();
                            if (sessionHost != null) {
                                sessionHost.exitApp();
                            } else {
                                MovieSessionFragment.this.getActivity().finish();
                            }

                        }
                    }).setNegativeButton(MovieSessionFragment.this.getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MovieSessionFragment.this.pauseSession();
                            MovieSessionFragment.this.setStartLabel();
                            flickerEnabled = true;
                            MovieSessionFragment.this.startButtonFlicker();
                            MovieSessionFragment.this.startAttentionAlert();
                            soundPlayer.resume();
                            exitDialog.cancel();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(sessionHost != null) {
                                        sessionHost.hideSystemUi();
                                    }

                                }
                            });
                            if(getSessionState() == 1) {
                                flickerEnabled = true;
                                sessionRunning = false;
                                MovieSessionFragment.this.startButtonFlicker();
                                MovieSessionFragment.this.startAttentionAlert();
                            }

                        }
                    });
                    exitDialog = exitBuilder.create();
                    exitDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    //Handler for test run
     class CycleRunnable implements Runnable {
        /**
         * The lock guards paused, and resume wakes a waiting run loop through it. finished is set
         * only by run's own catch.
         */
        private final Object lock = new Object();
        private boolean paused = false;
        private boolean finished = false;

        public CycleRunnable() {
        }

        public void pause() {
            synchronized (this.lock) {
                this.paused = true;
            }
        }

        public void resume() {
            synchronized (this.lock) {
                this.paused = false;
                this.lock.notifyAll();
            }
        }

        /**
         * Polls every 125 ms. Once recorded time reaches the session length, it saves the cycle on
         * this worker thread and posts the end-or-reset decision to the UI thread, then returns,
         * so each thread handles at most one cycle end.
         */
        @Override
        public void run() {
            while(!this.finished) {
                try {
                    // With totalTimeSeconds 180 this passes once elapsedTimeMs reaches 180000,
                    // after 1440 recorded samples.
                    if (MovieSessionFragment.this.elapsedTimeMs/1000 >= MovieSessionFragment.this.totalTimeSeconds) {
                        MovieSessionFragment.this.currentCycle = MovieSessionFragment.this.sessionRepository.countMeasurements(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId, 2);
                        MovieSessionFragment.this.saveCycleRecord();
                        MovieSessionFragment.this.currentCycle = MovieSessionFragment.this.sessionRepository.countMeasurements(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId, 2);
                        MovieSessionFragment.this.logDebug("numberCycles: " + MovieSessionFragment.this.totalCycles + "  tempCycle: " + MovieSessionFragment.this.currentCycle);
                        // The check on stored cycles runs on the UI thread, after the save above
                        // has updated currentCycle.
                        MovieSessionFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Once every cycle is stored, the type-1 records still missing up
                                // to getBarsCycleCount are filled with placeholders (average -2, percent
                                // -1) before the session ends.
                                if (MovieSessionFragment.this.currentCycle >= MovieSessionFragment.this.totalCycles) {
                                    for (int cycle = MovieSessionFragment.this.sessionRepository.countMeasurements(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId, 1) + 1; cycle <= MovieSessionFragment.this.getConnectionManager().getBarsCycleCount(MovieSessionFragment.this.seriesId); cycle++) {
                                        Measurement measurement = new Measurement();
                                        measurement.setSeriesRow(MovieSessionFragment.this.seriesRepository.find(MovieSessionFragment.this.userId, MovieSessionFragment.this.seriesId).getId());
                                        measurement.setType(1);
                                        measurement.setAverage(-2);
                                        measurement.setPercent(-1);
                                        measurement.setCycle(cycle);
                                        measurement.setSeries(MovieSessionFragment.this.seriesId);
                                        MovieSessionFragment.this.sessionRepository.insert(measurement);
                                    }

                                    startSession();
                                    resetSession();
                                    endSession();
                                } else {
                                    MovieSessionFragment.this.logDebug("bollardsHandler else");
                                    // Otherwise the gain goes back to startResolution, the tick timer
                                    // stops and the session is reset to wait for the next cycle.
                                    AppState.graphResolution = (float)AppState.startResolution;
                                    if (MovieSessionFragment.this.tickTimer != null) {
                                        MovieSessionFragment.this.tickTimer.cancel();
                                    }

                                    MovieSessionFragment.this.resetSession();
                                    AppState.movieFlowReady = true;
                                }
                            }
                        });
                        // Returning ends this thread. onResume builds a new task and thread when
                        // resetSession has set cycleTask to null.
                        return;
                    }

                    // pause() only sets the flag; the loop parks here on its next pass, and
                    // resume() wakes it with notifyAll. An interrupt, inside the wait or during
                    // the sleep below, reaches the outer catch and ends the loop for good.
                    synchronized (this.lock) {
                        while (this.paused) {
                            this.lock.wait();
                        }
                    }

                    // The end check above runs before the pause wait, so it is evaluated again on
                    // the first pass after each resume.
                    Thread.sleep(125L);
                } catch (Exception e) {
                    // Any exception, including an interrupt from resetSession, ends the loop for
                    // good.
                    this.finished = true;
                    MovieSessionFragment.this.logDebug("mFinished = true;");
                    e.printStackTrace();
                }
            }

        }
    }

    //Handler for rest clock
    class RestBroadcaster implements Runnable {
        /**
         * Same pause and resume scheme as CycleRunnable, but this loop broadcasts before it checks
         * the pause flag, so each resume sends a broadcast at once.
         */
        private final Object lock = new Object();
        private boolean paused = false;
        private boolean finished = false;

        public RestBroadcaster() {
        }

        public void pause() {
            synchronized(this.lock) {
                this.paused = true;
            }
        }

        public void resume() {
            synchronized(this.lock) {
                this.paused = false;
                this.lock.notifyAll();
            }
        }

        /**
         * Each pass sends the ms since restStartTime as timeLine and the remaining session seconds
         * as time, then waits while paused and sleeps 125 ms.
         */
        @Override
        public void run() {
            Intent restIntent;
            while(!this.finished) {
                try {
                    restIntent = new Intent("com.calbetra.snor.mediaview.rest");
                    MovieSessionFragment.this.getActivity().sendBroadcast(restIntent.
                            putExtra("timeLine", System.currentTimeMillis() - restStartTime).
                            putExtra("time", MovieSessionFragment.this.totalTimeSeconds - MovieSessionFragment.this.elapsedTimeMs / 1000));

                    synchronized(this.lock) {
                        while(this.paused) {
                            try {
                                // An interrupt during this wait is swallowed and the wait repeats;
                                // only an exception from the send or the sleep ends the loop.
                                this.lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    Thread.sleep(125L);
                } catch (Exception e) {
                    this.finished = true;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callbacks arrive through a Handler on the looper of the thread that created the timer, which
     * is the onCreate thread, so onTick can update views directly.
     */
    class TickTimer extends CountDownTimer {
        public TickTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Ticks that arrive after the fragment has lost its activity are skipped.
            if (getActivity() == null) {
                return;
            }

            // A successful reading clears the error count and marks the link as connected again.
            try {
                currentPressure = getConnectionManager().getLevel();
                bluetoothConnected = true;
                bluetoothErrorCount = 0;
            } catch (IllegalStateException e) {
                bluetoothErrorCount++;
                // It takes 65 failed readings in a row, about 8.1 s at 125 ms, before
                // disconnectBluetooth is called once. Failed ticks return early, so nothing is
                // recorded and no time advances.
                if (bluetoothConnected && bluetoothErrorCount >= 65) {

                    bluetoothConnected = false;
                    logDebug("bar disconectBluetooth()") ;
                    if (sessionHost != null) {
                        sessionHost.disconnectBluetooth();
                    }
                }
                return;
            }

            // Every successful reading marks the connection as working, which the start button
            // checks.
            getConnectionManager().setWorking(true);
            barLayoutParams = statusLine.getLayoutParams();
            // The raw reading is stored before smoothing; until the window fills, the raw value is
            // used as it is.
            recentPressures.addLast(currentPressure);
            // Smooth the reading over the most recent samples
            if (recentPressures.size() >= AppState.averagingWindow) {
                // With averagingWindow 4 and last readings 300, 320, 340, 360, the mean is 330.
                // The mean is then clamped to 0..gain_limit_1.
                int index = recentPressures.size() - AppState.averagingWindow;
                int sum = 0;
                while (index < recentPressures.size()) {
                    sum += recentPressures.get(index).intValue();
                    ++index;
                }
                currentPressure = sum / AppState.averagingWindow;
                if (currentPressure < 0) {
                    currentPressure = 0;
                } else if (currentPressure > gainLimits.getInt("gain_limit_1")) {
                    currentPressure = gainLimits.getInt("gain_limit_1");
                }
            }
            // The status bar follows every reading, even while the session is paused.
            barLayoutParams.height = (int)((float)currentPressure * pixelsPerUnit);
            statusLine.requestLayout();
            // Samples are recorded only while the cycle task is unpaused and fewer than maxSamples
            // have been taken.
            if (cycleTask != null && !cycleTask.paused) {
                checkRestTrigger(restElapsedMs, restCountdown);
                if (sampleCount < maxSamples) {
                    gainHistory.add(currentPressure);
                    pressureAccumulator.add(currentPressure);
                    // Only the plotted value is capped at the viewport top: with maxY 800 a
                    // reading of 900 is drawn at 800, while gainHistory keeps 900.
                    double maxY = graph.getViewport().getMaxY(false);
                    double value = !(currentPressure > maxY) ? currentPressure : maxY;
                    DataPoint dataPoint = new DataPoint(sampleCount, value);
                    // The highlight uses trendUp from before processSample runs, so the colour
                    // reflects the earlier samples' trend.
                    if (trendUp) {
                        highlightedPoints.add(dataPoint);
                    }
                    processSample();
                    barPoints.add(dataPoint);
                    // After 201 samples the graph scrolls and keeps only the newest 201 points.
                    barSeries.appendData(dataPoint, sampleCount >= 201,  201);
                    // The line plots the current threshold, graphResolution * gainStep, at
                    // sampleCount + 0.1 beside that sample's bar, so a gain change shows as a
                    // step.
                    DataPoint linePoint = new DataPoint(sampleCount + 0.1, AppState.graphResolution * AppState.gainStep);
                    linePoints.add(linePoint);
                    lineSeries.appendData(linePoint, sampleCount >= 201,  201);
                    // These counters advance after processSample, so that call saw the previous
                    // sampleCount and elapsedTimeMs.
                    ++sampleCount;
                    elapsedTimeMs += 125;
                    timeProgress.setProgress(elapsedTimeMs);
                    restElapsedMs += 125;
                }
            }
        }

        @Override
        public void onFinish() {

        }
    }

}
