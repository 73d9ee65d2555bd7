/*
 * Plays media full screen for the current user while a 125 ms CountDownTimer polls
 * ConnectionManager, draws a level bar, sets the overlay alpha and moves a border line. Which
 * media plays is read from per-user preferences in onCreate: a local or raw-resource video through
 * MediaPlayer on a SurfaceView, a URL that MediaUtils.isUrl accepts through YouTubePlayerView, or
 * an image slideshow in a ViewFlipper. Videos and image folders advance cyclically through lists
 * from the stores when one ends or fails. In relax sessions a background thread counts down
 * remainingSeconds, and broadcasts update the timer text and a shrinking rest line. Either
 * exitMedia or the end of remainingSeconds leaves the screen. When the view or fragment is torn
 * down, the video position or slide index is written back to the current series row through
 * saveProgress.
 */
package com.calbetra.snor.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pierfrancescosoffritti.youtubeplayer.AbstractYouTubeListener;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;
import com.calbetra.snor.R;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.FilmRepository;
import com.calbetra.snor.data.dao.FolderDao;
import com.calbetra.snor.model.Entry;
import com.calbetra.snor.model.Reading;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.bluetooth.SessionType;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.GainSettings;
import com.calbetra.snor.utils.MediaUtils;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.Items.VerticalSeekBar;
import com.calbetra.snor.view.activity.MainActivity;
import com.calbetra.snor.view.navigation.Navigator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ShowMovieFragment extends Fragment implements MediaPlayer.OnPreparedListener {

    private SnorPreferences preferences;
    private FilmCleaner progressStore;
    private FolderDao mediaImageStore;
    private FilmRepository videoStore;
    private GainSettings settingsStore;
    /**
     * Read from the "cur_user" preference. Keys ending in "_one" are used when it is 1. The series
     * and media-type keys fall back to "_two" for any other value, while the video and image-path
     * keys are read only for exactly 1 or 2.
     */
    private int currentUser;
    /**
     * Together with currentUser, picks the row that progressStore.find returns both in onCreate
     * and in saveProgress.
     */
    private int currentSeries = 0;
    /**
     * Holds the same "cur_user" value. It is passed only to getStrengthLevel in initGraphSettings.
     */
    private int userId;
    private MainActivity activityCallback;
    private Timer timer;
    private Button graphButton;
    private ViewFlipper imageFlipper;
    private SurfaceView surfaceView;
    private YouTubePlayerView youtubePlayerView;
    private TextView timerText;
    private Button cancelButton;
    private ImageView plusTimeButton;
    private FrameLayout statusBlock;
    private LinearLayout statusLine;
    private FrameLayout restLineFrame;
    private FrameLayout restMediaStatusLine;
    /**
     * Set once by restLineLayoutListener to the measured width. The rest broadcast scales its
     * shrink amount by this value.
     */
    private int restLineFullWidth;
    /**
     * The width the rest line starts from on every rest broadcast. The hide broadcast resets it to
     * restLineFullWidth.
     */
    private int restLineBlockWidth;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    private VerticalSeekBar volumeSeekBar;
    /**
     * Set when statusBlock is first laid out. Until then it is 0, so every bar height and border
     * margin computed from it is 0.
     */
    private float pixelsPerUnit;
    /**
     * Receives one entry on each successful tick and is never trimmed. Only the newest
     * AppState.averagingWindow entries are read.
     */
    private List<Integer> sampleHistory = new ArrayList<>();
    /**
     * Starts at 20, which matches the text setupSession shows. The countdown thread decrements it,
     * "player.time" broadcasts overwrite it and increaseTime raises it, capped at 99.
     */
    private int remainingSeconds = 20;
    private Thread backgroundThread;
    /**
     * Loop condition for the countdown thread. onDestroy sets it to false.
     */
    private boolean running = true;
    /**
     * 1 selects video and 2 selects the slideshow. Any other value matches no case in onCreate,
     * setupSession or teardown, so no media is set up.
     */
    private int selectedMediaType;
    private MediaPlayer mediaPlayer;
    /**
     * Index of the slide on show. It is restored from the saved row's mode and written back the
     * same way in teardown.
     */
    private int displayedChild = 0;
    private Handler handler;
    private View touchView = null;
    /**
     * Start position handed to MediaPlayer.seekTo in onPrepared and to loadVideo in
     * createOnlinePlayer. playNextVideo resets it to 0.
     */
    private int videoProgress = 0;
    private AudioManager mAudioManager;
    /**
     * The URL last handed to a player. playNextVideo compares it with the next entry to decide
     * between restarting the same media and building a new player.
     */
    private String curentUrl;
    /**
     * Decides which player (YouTubePlayerView or MediaPlayer) every playback, pause and save path
     * uses. It is recomputed whenever playNextVideo picks a video.
     */
    private boolean isOnline = false;
    private View leftMenuView;
    private View borderView;
    private View alphaView;

    /**
     * Runs after the first layout pass, because the rest line's width is 0 until then. It records
     * the width as both the full and the current width and then unregisters itself.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener restLineLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            restLineBlockWidth = restMediaStatusLine.getWidth();
            restLineFullWidth = restLineBlockWidth;
            // Used only in the log line below.
            float restLineCoefficient = (((float) restMediaStatusLine.getWidth() / 19.5f) / 8);
            log("restLineBlockWidth " + restLineBlockWidth);
            log("restLineCoefficient " + restLineCoefficient);

            // Removing the listener makes this measurement happen once. The API split is needed
            // because removeOnGlobalLayoutListener exists only from Jelly Bean on.
            ViewTreeObserver obs = restMediaStatusLine.getViewTreeObserver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeOnGlobalLayoutListener(this);
            } else {
                obs.removeGlobalOnLayoutListener(this);
            }
            // The rest line stays hidden until a "mediaview.rest" broadcast makes it visible.
            restLineFrame.setVisibility(View.GONE);
        }
    };

    /**
     * Registered in onResume and unregistered in onPause. It handles the rest-line progress,
     * rest-line hide and player-time actions.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.calbetra.snor.mediaview.rest")) {
                timerText.setText(intent.getIntExtra("time", 0) + "");

                // The multiplication and division run on longs before the cast, so the fraction is
                // dropped. Example: timeLine 9600 gives 960000 / 19000 = 50, not 50.5. With
                // restLineFullWidth 400, subNuw is then 50 × 400 / 100 = 200.
                double sub = (double) (intent.getLongExtra("timeLine", 0) * 100 / 19_000);
                double subNuw = sub * restLineFullWidth / 100;

                restLineFrame.setVisibility(View.VISIBLE);
                // The width is computed from restLineBlockWidth, which this branch never changes.
                // Each broadcast therefore sets an absolute width, 400 − 200 = 200 px in the
                // example above, rather than shrinking further.
                restMediaStatusLine.getLayoutParams().width = (int) ((double) restLineBlockWidth - subNuw);
                restMediaStatusLine.requestLayout();

            } else if (intent.getAction().equals("com.calbetra.snor.mediaview.resthide")) {
                // Leaves the screen when time has run out, or when AppState.stayOnMedia is false.
                // The screen stays only if seconds remain and stayOnMedia is true.
                Log.e("Esfer0", "rest line hide");
                restLineFrame.setVisibility(View.GONE);
                // Restores the starting width so the next rest cycle begins full.
                restLineBlockWidth = restLineFullWidth;
                if (remainingSeconds <= 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exitMedia();
                        }
                    });
                } else {
                    if (!AppState.stayOnMedia) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exitMedia();
                            }
                        });
                    }
                }
            }
            // This is a separate if, not part of the chain above. Setting remainingSeconds lets
            // the countdown thread continue from the broadcast value.
            if (intent.getAction().equals("com.calbetra.snor.player.time")) {
                timerText.setText(intent.getIntExtra("time", 0) + "");
                remainingSeconds = intent.getIntExtra("time", 0);
            }
        }
    };

    private boolean destroyed = false;
    private float currentSecond = 0;
    private String currentVideo;
    private String imagePath;


    /**
     * A fresh task is built for each scheduling, because a TimerTask can be scheduled only once.
     * The Timer thread hands the view changes to the UI thread. The catch covers failures such as
     * getActivity() returning null after the fragment is detached.
     */
    private TimerTask createHideControlsTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setVisibility(View.GONE);
                            volumeSeekBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        };
    }

    /**
     * Same pattern as createHideControlsTask, but it hides only the volume bar. initVolumeBar
     * schedules it 3 s after the bar is shown.
     */
    private TimerTask createHideVolumeTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            volumeSeekBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        };
    }

    private void log(String message) {
        // All messages share the "Esfer0" tag and are prefixed with this class's simple name.
        Log.i("Esfer0", this.getClass().getSimpleName() + " " + message);
    }

    /**
     * Needs mAudioManager, which onCreate sets, and touchView, which onCreateView looks up. That
     * is why onCreateView calls this after the lookups.
     */
    private void initVolumeBar() {
        log("initVolumeBar");
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setVisibility(View.GONE);
        // The bar covers the music stream's full range, 0..max, and starts at the current system
        // volume. Its progress is therefore the stream volume index itself.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        VerticalSeekBar.OnSeekBarChangeListener volumeContol = new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // Flags 0 changes the volume without showing the system volume panel or playing a
                // sound.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        };
        volumeSeekBar.setOnSeekBarChangeListener(volumeContol);
        touchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The GONE check means a hide task is scheduled only when the bar was hidden.
                // Touches while the bar is visible do not extend its 3 s lifetime.
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    timer = new Timer();
                    timer.schedule(createHideVolumeTask(), 3000);
                }
                // Returning false leaves the touch unconsumed, so views below still receive it.
                return false;
            }
        });
    }

    private void updateBorderMargin(float gainLimit) {
        // The cast requires borderView to sit in a FrameLayout. Each successful countdown tick
        // calls this with AppState.graphResolution.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) borderView.getLayoutParams();
        // Bottom margin in pixels is pixelsPerUnit × maxGain × gainLimit / 10. Example: 2
        // px/unit, maxGain 300 and graphResolution 5 give 2 × 1500 / 10 = 300 px.
        params.setMargins(0, 0, 0, (int) (pixelsPerUnit * ((AppState.maxGain * gainLimit) / 10)));
        borderView.setLayoutParams(params);
    }

    /**
     * Sizes the surface from the video's own dimensions against the screen. Example: a 640×360
     * video on a 1920×1080 screen is narrower, so the height becomes 360 / 640 × 1920 = 1080 and
     * the surface is 1920×1080. A portrait 360×640 video on the same screen gets 360 / 640 × 1080
     * = 607 px wide and 1080 px high.
     */
    private void adjustVideoSize(MediaPlayer mp) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        int newVideoWidth = displaymetrics.widthPixels;
        int newVideoHeight = displaymetrics.heightPixels;

        if (videoHeight > videoWidth) {
            if (videoHeight < newVideoHeight) {
                newVideoWidth = (int) ((float) videoWidth / videoHeight * newVideoHeight);
                videoHeight = newVideoHeight;
            } else {
                // A portrait video at least as tall as the screen keeps its own width and height.
                newVideoWidth = videoWidth;
            }
        } else if (videoWidth < newVideoWidth) {
            videoHeight = (int) ((float) videoHeight / videoWidth * newVideoWidth);
        }
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = newVideoWidth;
        lp.height = videoHeight;
        surfaceView.setLayoutParams(lp);
    }

    /**
     * Called from onReady and from playNextVideo when the current entry is a URL.
     * MediaUtils.extractParamValue turns the URL into the id that loadVideo receives.
     */
    private void createOnlinePlayer(String urlOnline) {
        log("createMediaPlayerOnline");
        try {
            curentUrl = urlOnline;
            log("ID video = " + MediaUtils.extractParamValue(urlOnline));

            // Presetting currentSecond means a save that happens before the first onCurrentSecond
            // callback still stores the start position.
            currentSecond = videoProgress;
            youtubePlayerView.loadVideo(MediaUtils.extractParamValue(urlOnline), videoProgress);

        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.error_play_video),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (NullPointerException e) {
            if (hasMultipleVideos()) {
                playNextVideo();
            } else {
                exitMedia();
            }
        }
    }

    /**
     * Builds a MediaPlayer for a local path or the bundled raw video and attaches it to the
     * surface holder. The caller must already have released any previous player.
     */
    private void createStandardPlayer(String urlStandart, SurfaceHolder holder) {
        log("createMediaPlayerStandart");
        try {

            curentUrl = urlStandart;
            log("URL video = " + urlStandart);
            log("Const.CUR_VIDEO_PATH.contains(curentUrl) "
                    + "android.resource://com.calbetra.snor/raw/nature".contains(curentUrl));

            // The test is true when curentUrl equals the raw resource path or is part of it. In
            // that case the player comes from R.raw.nature instead of a parsed Uri.
            if ("android.resource://com.calbetra.snor/raw/nature".contains(curentUrl)) {
                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.nature);
            } else {
                // MediaPlayer.create returns null when it cannot create a player. setDisplay below
                // then throws a NullPointerException, which the last catch handles by skipping to
                // the next video or leaving.
                mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(curentUrl));
            }
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Both channels use the shared AppState.mediaVolume level.
            mediaPlayer.setVolume(AppState.mediaVolume, AppState.mediaVolume);
        } catch (SecurityException | IllegalStateException e) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_play_video),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Same recovery as in createOnlinePlayer: move on when there are other videos,
            // otherwise leave.
            if (hasMultipleVideos()) {
                playNextVideo();
            } else {
                exitMedia();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Keeps the display awake for as long as this activity window carries the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressStore = new FilmCleaner(getActivity().getApplicationContext());
        mediaImageStore = new FolderDao(getActivity().getApplicationContext());
        videoStore = new FilmRepository(getActivity().getApplicationContext());
        preferences = new SnorPreferences(getActivity().getApplicationContext());
        settingsStore = new GainSettings(getActivity().getApplicationContext());
        hideSystemUi();
        running = true;
        // The user, series and media type must be read before the switch below, because each
        // branch picks per-user keys from them.
        currentUser = preferences.getInt("cur_user");
        mAudioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        if (currentUser == 1) {
            currentSeries = preferences.getInt("cur_series_one");
        } else {
            currentSeries = preferences.getInt("cur_series_two");
        }

        if (preferences.getInt("cur_user") == 1) {
            selectedMediaType = preferences.getInt("select_media_one");
        } else {
            selectedMediaType = preferences.getInt("select_media_two");
        }
        userId = preferences.getInt("cur_user");
        // old is null when the series has no stored row. The try blocks below catch the resulting
        // exception and start from 0.
        Settings old = progressStore.find(currentUser, currentSeries);

        switch (selectedMediaType) {
            case 1:
                // video
                if (currentUser == 1) {
                    currentVideo = preferences.getString("cur_video_one");
                }
                if (currentUser == 2) {
                    currentVideo = preferences.getString("cur_video_two");
                }
                // Decides once here whether the first video goes to the YouTube view or to
                // MediaPlayer.
                isOnline = MediaUtils.isUrl(currentVideo);

                try {
                    // The stored position is cast to int. That is enough for MediaPlayer's
                    // millisecond positions and for the online seconds value.
                    videoProgress = (int) old.getPosition();
                } catch (Exception e) {
                    videoProgress = 0;
                }

                log("onCreate currentVideo " + currentVideo);
                log("onCreate isOnline " + isOnline);
                log("onCreate videoProgress " + videoProgress);

                break;
            case 2:
                // slider
                if (currentUser == 1) {
                    imagePath = preferences.getString("cur_image_path_one");
                }
                if (currentUser == 2) {
                    imagePath = preferences.getString("cur_image_path_two");
                }
                try {
                    // For the slideshow, the row's mode field holds the slide index.
                    displayedChild = old.getMode();
                } catch (Exception e) {
                    displayedChild = 0;
                }
                log("onCreate currentPath" + imagePath);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // View lookups must finish before initVolumeBar and setupSession run, because both use
        // these fields right away.
        View view = inflater.inflate(R.layout.fragment_show_movie,
                container, false);
        // The left menu belongs to the host activity. It is hidden while media shows, and teardown
        // shows it again.
        leftMenuView = getActivity().findViewById(R.id.main_app_left_menu_layout);
        leftMenuView.setVisibility(View.GONE);
        imageFlipper = (ViewFlipper) view.findViewById(R.id.contentViewFlipper);
        surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
        youtubePlayerView = (YouTubePlayerView) view.findViewById(R.id.youtube_player_view);
        timerText = (TextView) view.findViewById(R.id.textTimer);
        graphButton = (Button) view.findViewById(R.id.graph_button);
        cancelButton = (Button) view.findViewById(R.id.canselButton);
        plusTimeButton = (ImageView) view.findViewById(R.id.plus_time_button);
        restMediaStatusLine = (FrameLayout) view.findViewById(R.id.restMediaViewStatusLine);
        restLineFrame = (FrameLayout) view.findViewById(R.id.restLineFrameLayout);
        statusBlock = (FrameLayout) view.findViewById(R.id.status_block_media_view);
        statusLine = (LinearLayout) view.findViewById(R.id.staus_line_media_view);
        borderView = view.findViewById(R.id.borderview);
        alphaView = view.findViewById(R.id.alphaView);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        volumeSeekBar = (VerticalSeekBar) view.findViewById(R.id.volumeSeekBar);
        touchView = view.findViewById(R.id.touchView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);


        // These ids are looked up inside the YouTube view, and the library's own button and title
        // are hidden.
        ImageView youtube = (ImageView) youtubePlayerView.findViewById(R.id.youtube_button);
        ImageView fullscrean = (ImageView) youtubePlayerView.findViewById(R.id.fullscreen_button);
        TextView title = (TextView) youtubePlayerView.findViewById(R.id.video_title);
        youtube.setVisibility(View.INVISIBLE);
        fullscrean.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        // The listener needs a finished layout to read a nonzero width.
        restMediaStatusLine.getViewTreeObserver().addOnGlobalLayoutListener(restLineLayoutListener);
        restLineFrame = (FrameLayout) view.findViewById(R.id.restLineFrameLayout);
        // Must run before the statusBlock listener below fires, since that listener divides by
        // AppState.maxGain.
        initGraphSettings();
        initVolumeBar();
        // Picks the session buttons and the media type. For video and slideshow it also starts
        // loading the media.
        setupSession();

        statusBlock.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Converts graph units to pixels from the measured block height. Example:
                        // height 600 px and maxGain 300 give 2 px per unit.
                        // initGraphSettings must have set maxGain before this runs.
                        pixelsPerUnit = (float) statusBlock.getHeight() / AppState.maxGain;
                        ViewTreeObserver obs = statusLine.getViewTreeObserver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        // The seek bar stays hidden until a touch on alphaView shows it.
        seekBar.setVisibility(View.GONE);
        if (getActivity() instanceof MainActivity) {
            activityCallback = (MainActivity) getActivity();
        }
        activityCallback.setShowRedLine(false);
        // Polling starts here and continues until teardown cancels the timer.
        countdownTimer.start();
        return view;
    }

    /**
     * Stores the media progress in the current series' row. Without a row, as onCreate allows,
     * there is nothing to update.
     */
    private void saveProgress(Settings settings) {
        // The row is looked up again at save time, so its current id is used.
        Settings series = progressStore.find(currentUser, currentSeries);
        if (series != null) {
            // The caller's Settings carries either the video uri and position, or the mode and
            // folder.
            progressStore.update(series.getId(), settings);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The destroyed flag makes this teardown run once, whichever of onDestroyView and
        // onDestroy comes first. The preference writes store the current video or folder, so the
        // next opening resumes with it.
        if (!destroyed) {
            destroyed = true;
            switch (selectedMediaType) {
                case 1:
                    if (currentUser == 1) {
                        preferences.setString("cur_video_one", currentVideo);
                    }
                    if (currentUser == 2) {
                        preferences.setString("cur_video_two", currentVideo);
                    }
                    // Online progress comes from currentSecond, which onCurrentSecond updates. The
                    // break skips the MediaPlayer branch, which serves local playback.
                    if (isOnline) {
                        if (youtubePlayerView != null) {
                            log("onDestroy videoProgress " + youtubePlayerView.getDrawingTime());
                            log("onDestroy currentVideo " + currentVideo);

                            Settings settings = new Settings();
                            settings.setVideoUri(currentVideo);
                            settings.setPosition((long) currentSecond);
                            saveProgress(settings);
                        }
                        break;
                    }
                    if (mediaPlayer != null) {
                        log("onDestroy videoProgress " + mediaPlayer.getCurrentPosition());
                        log("onDestroy currentVideo " + currentVideo);

                        Settings settings = new Settings();
                        settings.setVideoUri(currentVideo);
                        // The position is read before the player is released below.
                        // getCurrentPosition on a released player throws IllegalStateException.
                        settings.setPosition(mediaPlayer.getCurrentPosition());
                        saveProgress(settings);
                    }

                    break;

                case 2:
                    if (currentUser == 1) {
                        preferences.setString("cur_image_path_one", imagePath);
                    }
                    if (currentUser == 2) {
                        preferences.setString("cur_image_path_two", imagePath);
                    }
                    Settings settings = new Settings();
                    log("onDestroy displayedChild " + displayedChild);
                    settings.setMode(displayedChild);
                    settings.setRawFolder(imagePath);
                    saveProgress(settings);
                    break;
            }

            // Releasing the player and clearing the flipper's views and animations frees the
            // playback resources before the views go away.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (youtubePlayerView != null) {
                youtubePlayerView.pauseVideo();
                youtubePlayerView.destroyDrawingCache();
                youtubePlayerView = null;
            }

            if (imageFlipper != null) {
                imageFlipper.stopFlipping();
                imageFlipper.setAnimation(null);
                imageFlipper.setInAnimation(null);
                imageFlipper.setOutAnimation(null);
                imageFlipper.removeAllViews();
                imageFlipper = null;
            }

            if (surfaceView != null) {
                surfaceView = null;
            }

            // Stops the 125 ms polling, so no tick touches the views after teardown.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }

        // This is outside the guard, so the host's left menu is shown again on every call.
        leftMenuView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy() ");
        // Ends the countdown thread's loop at its next check.
        running = false;

        // Same save and release sequence as in onDestroyView. When onDestroyView has already run,
        // the destroyed flag skips it.
        if (!destroyed) {
            destroyed = true;
            switch (selectedMediaType) {
                case 1:
                    if (currentUser == 1) {
                        preferences.setString("cur_video_one", currentVideo);
                    }
                    if (currentUser == 2) {
                        preferences.setString("cur_video_two", currentVideo);
                    }
                    if (isOnline) {
                        if (youtubePlayerView != null) {
                            log("onDestroy videoProgress " + youtubePlayerView.getDrawingTime());
                            log("onDestroy currentVideo " + currentVideo);

                            Settings settings = new Settings();
                            settings.setVideoUri(currentVideo);
                            settings.setPosition((long) currentSecond);
                            saveProgress(settings);
                        }
                        break;
                    }
                    if (mediaPlayer != null) {
                        log("onDestroy videoProgress " + mediaPlayer.getCurrentPosition());
                        log("onDestroy currentVideo " + currentVideo);

                        Settings settings = new Settings();
                        settings.setVideoUri(currentVideo);
                        settings.setPosition(mediaPlayer.getCurrentPosition());
                        saveProgress(settings);
                    }

                    break;

                case 2:
                    if (currentUser == 1) {
                        preferences.setString("cur_image_path_one", imagePath);
                    }
                    if (currentUser == 2) {
                        preferences.setString("cur_image_path_two", imagePath);
                    }
                    Settings settings = new Settings();
                    log("onDestroy displayedChild " + displayedChild);
                    settings.setMode(displayedChild);
                    settings.setRawFolder(imagePath);
                    saveProgress(settings);
                    break;
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }


            if (imageFlipper != null) {
                imageFlipper.stopFlipping();
                imageFlipper.setAnimation(null);
                imageFlipper.setInAnimation(null);
                imageFlipper.setOutAnimation(null);
                imageFlipper.removeAllViews();
                imageFlipper = null;
            }

            if (youtubePlayerView != null) {
                youtubePlayerView.pauseVideo();
                youtubePlayerView.destroyDrawingCache();
                youtubePlayerView = null;
            }

            if (surfaceView != null) {
                surfaceView = null;
            }

            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }

        leftMenuView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses whichever player isOnline selects. The other one may be null.
        if (isOnline) {
            if (youtubePlayerView != null) {
                youtubePlayerView.pauseVideo();
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }
        // Pairs with the registrations in onResume, so the receiver is active only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Sizes the surface for the video, resumes at videoProgress, and then updates the seek bar
     * from the player position every 125 ms.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        log("onPrepared");

        adjustVideoSize(mediaPlayer);
        log("onPrepared videoProgress " + videoProgress);
        // The seek bar's units are the player's milliseconds. Its max is set to getDuration below.
        seekBar.setProgress(videoProgress);
        mediaPlayer.seekTo(videoProgress);
        mediaPlayer.start();
        progressBar.setVisibility(View.GONE);

        // A new Handler is created for each prepared player. onStop and playNextVideo remove its
        // callbacks, which ends the position polling.
        handler = new Handler();

        log("onPrepared mediaPlayer.getDuration() " + mediaPlayer.getDuration());
        seekBar.setMax(mediaPlayer.getDuration());
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                int mCurrentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(mCurrentPosition);
                // The runnable posts itself again, so polling continues until
                // removeCallbacksAndMessages(null) clears it.
                handler.postDelayed(this, 125);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver object is registered for the three actions that onReceive distinguishes.
        IntentFilter intentFilter = new IntentFilter(
                "com.calbetra.snor.mediaview.rest");
        getActivity().registerReceiver(receiver, intentFilter);

        IntentFilter intentFilterHide = new IntentFilter(
                "com.calbetra.snor.mediaview.resthide");
        getActivity().registerReceiver(receiver, intentFilterHide);

        IntentFilter timerFilter = new IntentFilter(
                "com.calbetra.snor.player.time");
        getActivity().registerReceiver(receiver, timerFilter);

        running = true;
    }

    /**
     * Relax sessions only. If setupSession already built the countdown thread, it is started here.
     * After onStop has set it to null, a new one is built and started. The first check's start
     * makes the field non-null, so the second block is skipped in that case.
     */
    public void onStart() {
        super.onStart();
        log("onStart() ");
        if ((getConnectionManager().getSessionType() == SessionType.RELAX_SHOW_MEDIA) && (this.backgroundThread != null)) {
            backgroundThread.start();
        }

        if ((getConnectionManager().getSessionType() == SessionType.RELAX_SHOW_MEDIA) && (backgroundThread == null)) {
            startTimeCountdown();
            backgroundThread.start();
        }
        // Hides the menu again when the fragment returns.
        leftMenuView.setVisibility(View.GONE);
        running = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // interrupt wakes the thread's sleep with an InterruptedException, and the catch in the
        // runnable ends it. Clearing the field lets onStart build a new thread, because a Java
        // Thread cannot be started twice.
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }

        // Stops the seek-bar position polling posted in onPrepared.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Uses immersive sticky full screen. The listener restores the flags whenever the system
     * clears the full-screen bit, such as after the user swipes the bars in.
     */
    private void hideSystemUi() {

        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        final View decorView = getActivity().getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView
                                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                    }
                });
    }

    /**
     * Called once from onCreateView. It picks AppState.maxGain from the sensitivity level
     * ConnectionManager reports for userId.
     */
    private void initGraphSettings() {
        log("initializeGraphSettings()");
        // The mapping is inverted: sensitivity 1 reads gain_limit_3 and sensitivity 3 reads
        // gain_limit_1. Any other value leaves AppState.maxGain as it was.
        int sensitiveValue = getConnectionManager().getStrengthLevel(getActivity(), userId);
        if (sensitiveValue == 1) {
            AppState.maxGain = settingsStore.getInt("gain_limit_3");
        } else if (sensitiveValue == 2) {
            AppState.maxGain = settingsStore.getInt("gain_limit_2");
        } else if (sensitiveValue == 3) {
            AppState.maxGain = settingsStore.getInt("gain_limit_1");
        }
    }

    /**
     * In relax sessions the plus button adds time locally and the cancel button leaves through
     * exitMedia.
     */
    private void bindRelaxButtons() {
        plusTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                increaseTime();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exitMedia();
            }
        });
    }

    /**
     * Chooses the next screen from the AppState flow flags. movieFlow is checked before barsFlow,
     * and when neither is set nothing happens. The numeric screen and page ids are passed to the
     * Navigator as they stand.
     */
    private void exitMedia() {
        if (AppState.movieFlow) {
            if (AppState.movieFlowEnd) {
                this.getNavigator().showScreen(getActivity(), 12);
                this.getNavigator().addPage(3);
                this.getNavigator().addPage(9);
                this.getNavigator().addPage(16);
                this.getNavigator().addPage(15);
            } else if (AppState.movieFlowReady) {
                this.getNavigator().showScreen(getActivity(), 3);
                this.getNavigator().addPage(2);
            } else {
                getActivity().onBackPressed();
            }
        } else if (AppState.barsFlow) {
            log("Util.isBarsEnd" + AppState.isBarsEnd);
            if (AppState.isBarsEnd) {
                this.getNavigator().showScreen(getActivity(), 9);
                this.getNavigator().addPage(2);
                this.getNavigator().addPage(15);
            } else {
                // The null check covers calls that arrive after the fragment is detached.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }

            }
        }
    }

    /**
     * In work sessions the plus button only broadcasts "change.time" and leaves the timing to a
     * receiver elsewhere. The graph button goes back.
     */
    private void bindWorkButtons() {
        plusTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent("com.calbetra.snor.change.time");
                getActivity().sendBroadcast(intent);
            }
        });
        graphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Adds 10 and caps the result at 99. Examples: 85 becomes 95, and 95 becomes 105, which is
     * capped to 99. At 99 or more nothing changes.
     */
    private void increaseTime() {
        if (remainingSeconds < 99) {
            remainingSeconds += 10;
            if (remainingSeconds >= 99) {
                remainingSeconds = 99;
            }
            timerText.setText(String.valueOf(remainingSeconds));
        }
    }

    /**
     * Only builds the thread. onStart starts it. Each pass sleeps 1 s, so a count from 20 reaches
     * 0 after about 20 passes and triggers exitMedia on the next one.
     */
    private void startTimeCountdown() {
        log("startTimeBack() ");
        Runnable countdownRunnable = new Runnable() {
            public void run() {
                try {
                    while (running) {
                        // While the count is at or below zero, exitMedia is posted to the UI
                        // thread on every 1 s pass for as long as running stays true.
                        if (remainingSeconds <= 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    exitMedia();
                                }
                            });
                        } else {
                            // The count shows and decreases only in relax sessions. In other
                            // sessions the loop idles.
                            if (getConnectionManager().getSessionType() == SessionType.RELAX_SHOW_MEDIA) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        timerText.setText(remainingSeconds + "");
                                    }
                                });
                                // The UI runnable reads the field when it runs, so the shown value
                                // can already reflect this decrement.
                                remainingSeconds = remainingSeconds - 1;
                            }
                        }

                        TimeUnit.MILLISECONDS.sleep(1000);
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        };

        backgroundThread = new Thread(countdownRunnable);
    }

    private void setupSession() {
        log("TypeSession: " + getConnectionManager().getSessionType());
        // Any session is switched to relax unless AppState.isBarsEnd is set. The work branch below
        // can therefore run only when isBarsEnd is true and the session is already
        // WORK_SHOW_MEDIA.
        if (!AppState.isBarsEnd) {
            getConnectionManager().setSessionType(SessionType.RELAX_SHOW_MEDIA);
        }

        SessionType sessionType = getConnectionManager().getSessionType();
        switch (sessionType) {
            case WORK_SHOW_MEDIA:
                cancelButton.setVisibility(View.GONE);
                graphButton.setVisibility(View.VISIBLE);
                bindWorkButtons();
                break;
            case RELAX_SHOW_MEDIA:
                // Matches the default of 20 in remainingSeconds.
                timerText.setText(String.valueOf(20));
                cancelButton.setVisibility(View.VISIBLE);
                graphButton.setVisibility(View.GONE);
                bindRelaxButtons();
                startTimeCountdown();
                break;
            default:
                break;
        }

        log("userMedia " + selectedMediaType);

        // For video, both initYouTube and setupVideoPlayer run whichever kind the first video is.
        // Their callbacks check isOnline, so playNextVideo can switch kinds later.
        switch (selectedMediaType) {
            case 1:
                if (isOnline) {
                    seekBar.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    youtubePlayerView.setVisibility(View.VISIBLE);
                } else {
                    seekBar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.VISIBLE);
                }

                // Both players are prepared up front. onReady acts only for an online video, and
                // surfaceCreated acts only for a local one.
                initYouTube();
                setupVideoPlayer();
                imageFlipper.setVisibility(View.GONE);
                break;

            case 2:
                imageFlipper.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                youtubePlayerView.setVisibility(View.GONE);
                // setupImageSlideshow reads imagePath, which onCreate sets only for users 1 and 2.
                setupImageSlideshow();
                break;
        }

    }

    private void initYouTube() {
        // The listener's callbacks drive the whole online flow: onReady loads the first video,
        // state changes advance the playlist, and second updates feed the saved position.
        youtubePlayerView.enterFullScreen();
        youtubePlayerView.initialize(new AbstractYouTubeListener() {

            @Override
            public void onError(int error) {
                super.onError(error);
                // A player error moves on when there is another video. Otherwise it leaves the
                // screen.
                if (hasMultipleVideos()) {
                    playNextVideo();
                } else {
                    exitMedia();
                }
            }

            @Override
            public void onLog(String s) {
                super.onLog(s);
                log(" onLog " + s);
            }

            @Override
            public void onReady() {

                // Only an online first video is loaded here. Local videos start from the surface
                // callback instead.
                if (isOnline) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            alphaView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    seekBar.setVisibility(View.INVISIBLE);
                                    return false;
                                }
                            });
                            log("URL video = " + curentUrl);
                            seekBar.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.GONE);
                            youtubePlayerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    // The video load runs on the UI thread too, after the views are switched, since
                    // a failed load shows a message or changes the screen.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            createOnlinePlayer(currentVideo);
                        }
                    });
                }
            }

            @Override
            public void onStateChange(int state) {
                super.onStateChange(state);
                // Any state change reporting 0 advances to the next video in the list.
                if (state == 0) {
                    playNextVideo();
                }
                log("onStateChange " + state);
            }

            @Override
            public void onCurrentSecond(float second) {
                super.onCurrentSecond(second);
                // This is the only place currentSecond follows playback. Teardown saves its last
                // value as the online position.
                currentSecond = second;
                log("onCurrentSecond " + second);

            }
        }, true);

        // Online videos get no seek bar in this fragment, so it stays hidden.
        seekBar.setVisibility(View.INVISIBLE);
    }

    private void setupImageSlideshow() {
        // A touch shows the slide seek bar for 5 s. Returning false lets the touch reach views
        // below.
        alphaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (seekBar.getVisibility() == View.GONE) {
                    seekBar.setVisibility(View.VISIBLE);
                    timer = new Timer();
                    timer.schedule(createHideControlsTask(), 5000);
                }
                return false;
            }
        });

        imageFlipper.setAutoStart(true);
        // The raw resource path selects the bundled images from MediaUtils.getDefaultImageIds. Any
        // other path is read as a folder through listMediaFiles.
        if (imagePath.equals("android.resource://com.calbetra.snor/raw")) {
            List<Integer> drawableList = MediaUtils.getDefaultImageIds();
            if (drawableList == null) {
                // When the image list is null, the code moves to the next folder if there is one.
                // Otherwise it leaves the screen.
                if (hasMultipleImages()) {
                    advanceImageSet();
                } else {
                    exitMedia();
                }
            } else {
                loadImagesFromResources(drawableList);
            }
        } else {
            List<String> drawableList = MediaUtils.listMediaFiles(imagePath, false);
            if (drawableList == null) {
                if (hasMultipleImages()) {
                    advanceImageSet();
                } else {
                    exitMedia();
                }
            } else {
                loadImagesFromFiles(drawableList);
            }
        }

        // The progress bar stays visible until the first in-animation starts, and the listener set
        // in setupFlipperAnimations hides it then.
        progressBar.setVisibility(View.VISIBLE);


        // Each slide shows for 3 s. Flipping resumes at the saved displayedChild, and the seek bar
        // is set to the same index.
        imageFlipper.setFlipInterval(3000);
        seekBar.setProgress(displayedChild);
        imageFlipper.setDisplayedChild(displayedChild);
        imageFlipper.startFlipping();

        setupFlipperAnimations();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                // Only user drags move the flipper. Programmatic setProgress calls from the
                // animation listener do not feed back into it.
                if (fromUser) {
                    imageFlipper.setDisplayedChild(progress);
                    imageFlipper.startFlipping();
                }

            }
        });

        // Hidden again after setup. Touches bring it back through the listener above.
        seekBar.setVisibility(View.GONE);
    }

    /**
     * True only when the user has more than one folder. A null list counts as none.
     */
    private boolean hasMultipleImages() {
        List<Entry> folders = mediaImageStore.getFolders(currentUser);

        if (folders != null && folders.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves to the next folder cyclically. Example with folders A, B and C: from B it goes to C,
     * from C it wraps to A, and a path not in the list counts as index 0 and goes to B. With a
     * single folder already on show, or with no folders, the flipper just restarts from slide 0.
     */
    private void advanceImageSet() {
        progressBar.setVisibility(View.VISIBLE);
        List<Entry> folders = mediaImageStore.getFolders(currentUser);
        // A new folder always starts at its first slide.
        displayedChild = 0;
        if (folders != null && folders.size() > 0) {
            int intent = 0;
            for (int f = 0; f < folders.size(); f++) {
                if (folders.get(f).getName().equals(imagePath)) {
                    intent = f;
                    break;
                }
            }
            if ((folders.size() - 1) == intent) {
                // A single folder whose name differs from imagePath is switched to and loaded.
                // Otherwise the same slides restart.
                if (!imagePath.equals(folders.get(0).getName())) {
                    imagePath = folders.get(0).getName();
                    reloadImageSet();
                } else {
                    progressBar.setVisibility(View.GONE);
                    imageFlipper.setDisplayedChild(displayedChild);
                    imageFlipper.startFlipping();

                }
            } else {
                imagePath = folders.get(intent + 1).getName();
                reloadImageSet();
            }
        } else {
            progressBar.setVisibility(View.GONE);
            imageFlipper.setDisplayedChild(displayedChild);
            imageFlipper.startFlipping();
        }
    }

    private void reloadImageSet() {
        // Animations are cleared before views are removed and added, so the rebuild does not
        // animate. setupFlipperAnimations restores them at the end.
        imageFlipper.setInAnimation(null);
        imageFlipper.setOutAnimation(null);
        if (imagePath.equals("android.resource://com.calbetra.snor/raw")) {
            List<Integer> drawableList = MediaUtils.getDefaultImageIds();
            imageFlipper.removeAllViews();
            progressBar.setVisibility(View.VISIBLE);
            loadImagesFromResources(drawableList);
            imageFlipper.startFlipping();
        } else {
            List<String> drawableList = MediaUtils.listMediaFiles(imagePath, false);
            // A folder that is gone or unreadable is passed over, as when the screen opens.
            if (drawableList == null) {
                // Passing over an unreadable folder calls advanceImageSet again.
                advanceImageSet();
                return;
            }
            imageFlipper.removeAllViews();
            progressBar.setVisibility(View.VISIBLE);
            loadImagesFromFiles(drawableList);
            imageFlipper.startFlipping();
        }
        setupFlipperAnimations();
    }

    /**
     * Slide changes are tracked through the in-animation. When it ends, the listener records the
     * current index, syncs the seek bar and, on the last slide, moves to the next folder. Example:
     * with 5 slides, ending on index 4 stops flipping and calls advanceImageSet.
     */
    private void setupFlipperAnimations() {
        imageFlipper
                .setInAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.go_next_in));
        imageFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                getContext(), R.anim.go_next_out));
        // Each call loads new animation objects, so the listener is attached again after every
        // reload.
        imageFlipper.getInAnimation().setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        // Hides the loading indicator as soon as the first slide animates in.
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        progressBar.setVisibility(View.GONE);
                        displayedChild = imageFlipper.getDisplayedChild();
                        log("displayedChild " + displayedChild);
                        int imageCount = imageFlipper.getChildCount();
                        if (displayedChild == (imageCount - 1)) {
                            imageFlipper.stopFlipping();
                            advanceImageSet();
                        }
                        seekBar.setProgress(displayedChild);
                    }
                });
    }

    private void loadImagesFromFiles(List<String> drawableList) {
        // The maximum is count − 1, so the seek bar's progress maps directly to child indexes.
        // Example: 5 files give max 4.
        seekBar.setMax(drawableList.size() - 1);
        for (String info : drawableList) {
            ImageView image = new ImageView(getContext());
            // Glide loads each image asynchronously into its ImageView. All views are added up
            // front and fill in as their loads complete.
            Glide.with(getActivity().getApplicationContext()).load(String.valueOf(new File(info)))
                    .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(image);
            imageFlipper.addView(image);
            log("viewFlipper.addView");
        }
    }

    /**
     * Same as loadImagesFromFiles, but Glide loads each image from a resource id.
     */
    private void loadImagesFromResources(List<Integer> drawableList) {
        seekBar.setMax(drawableList.size() - 1);
        for (Integer info : drawableList) {
            ImageView image = new ImageView(getContext());
            Glide.with(getActivity().getApplicationContext()).load(info)
                    .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(image);
            imageFlipper.addView(image);
        }
    }

    private void setupVideoPlayer() {
        // A transparent surface format is set on the holder before any player draws to it.
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            // Fires when the surface becomes available, including when it is recreated. Local
            // videos build their player only at this point, because MediaPlayer needs the holder.
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                log("SurfaceView created!");
                if (isOnline == false) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            seekBar.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.VISIBLE);
                            youtubePlayerView.setVisibility(View.GONE);
                            alphaView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (seekBar.getVisibility() == View.GONE) {
                                        seekBar.setVisibility(View.VISIBLE);
                                        timer = new Timer();
                                        timer.schedule(createHideControlsTask(),
                                                5000);
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                    // A surface made again, as when the app comes back, gets a new player: the
                    // old one is released, and the new one goes on where the video stood.
                    if (mediaPlayer != null) {
                        videoProgress = mediaPlayer.getCurrentPosition();
                        mediaPlayer.release();
                    }
                    createStandardPlayer(currentVideo, holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                log("SurfaceView destroyed!");
                // Detaches the player from the surface that is going away. The player itself is
                // kept until a new surface replaces it.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Pausing when a drag starts and seeking on release means the player jumps once to the
            // chosen millisecond, not on every move. These handlers call mediaPlayer directly, so
            // they rely on a player existing when the user drags.
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(seekBar.getProgress());
                mediaPlayer.start();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                mediaPlayer.pause();
            }

            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            }
        });
    }

    /**
     * Called from a countdown tick after a read succeeds following a failure. It resumes whichever
     * of the two players or the flipper matches the media type.
     */
    private void resumePlayback() {
        switch (selectedMediaType) {
            case 1:
                if (isOnline) {
                    if (youtubePlayerView != null) {
                        log("youTubePlayerView.playVideo()");
                        youtubePlayerView.playVideo();
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                }
                break;
            case 2:
                if (imageFlipper != null) {
                    imageFlipper.startFlipping();
                }
                break;
        }
    }

    /**
     * Sets paused first. The countdown tick uses that flag to pause only once per outage and to
     * resume once reads succeed again.
     */
    private void pausePlayback() {
        paused = true;
        switch (selectedMediaType) {
            case 1:
                if (isOnline) {
                    if (youtubePlayerView != null) {
                        youtubePlayerView.pauseVideo();
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                }
                break;
            case 2:
                if (imageFlipper != null) {
                    imageFlipper.stopFlipping();
                }
                break;
        }
    }

    /**
     * The end of a local video advances the playlist the same way an online state 0 does.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer main) {
            playNextVideo();
        }
    };

    /**
     * True only when the user has more than one video. A null list counts as none.
     */
    private boolean hasMultipleVideos() {
        List<Reading> videos = videoStore.getVideos(currentUser);

        if (videos != null && videos.size() > 1) {
            return true;
        }

        return false;
    }

    /**
     * Picks the entry after currentVideo, wrapping around, and starts it from 0. Example with X, Y
     * and Z: from Z it goes to X, and a name not in the list counts as index 0 and goes to Y. With
     * one video the same entry is kept, and it simply restarts from 0.
     */
    private void playNextVideo() {
        if (isOnline) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        List<Reading> videos = videoStore.getVideos(currentUser);
        videoProgress = 0;

        if (videos != null && videos.size() > 0) {

            int intent = 0;
            for (int v = 0; v < (videos.size()); v++) {
                if (videos.get(v).getName().equals(currentVideo)) {
                    intent = v;
                    break;
                }
            }
            if ((videos.size() - 1) != intent) {
                currentVideo = videos.get(intent + 1).getName();
            } else {
                currentVideo = videos.get(0).getName();
            }
        }
        // The next entry may be of the other kind, so isOnline is recomputed and the branches
        // below switch players.
        isOnline = MediaUtils.isUrl(currentVideo);
        String newUrl = currentVideo;
        if (isOnline) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        log("isOnline " + isOnline);
        log("setNextVideo " + newUrl);
        log("!curentUrl.equals(newUrl)" + !curentUrl.equals(newUrl));

        // After teardown surfaceView is null, so nothing plays.
        if (surfaceView != null) {
            if (!curentUrl.equals(newUrl)) {
                // Stops the previous player's seek-bar polling before that player is released.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                if (isOnline == false) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            seekBar.setVisibility(View.VISIBLE);
                            surfaceView.setVisibility(View.VISIBLE);
                            youtubePlayerView.setVisibility(View.GONE);
                            alphaView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (seekBar.getVisibility() == View.GONE) {
                                        seekBar.setVisibility(View.VISIBLE);
                                        timer = new Timer();
                                        timer.schedule(createHideControlsTask(),
                                                5000);
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                    log("surfaceView.getVisibility() " + surfaceView.getVisibility());
                    SurfaceHolder holder = surfaceView.getHolder();
                    if (youtubePlayerView != null) {
                        // The online player is paused before the local player takes over.
                        youtubePlayerView.pauseVideo();
                        youtubePlayerView.destroyDrawingCache();
                    }
                    if (mediaPlayer != null) {
                        // The old local player is released before a new one is created on the same
                        // holder.
                        mediaPlayer.release();
                    }
                    createStandardPlayer(newUrl, holder);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            alphaView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    seekBar.setVisibility(View.INVISIBLE);
                                    return false;
                                }
                            });
                            log("URL video = " + curentUrl);
                            seekBar.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.GONE);
                            youtubePlayerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    // The local player is paused so only the online video plays.
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                    if (youtubePlayerView != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                createOnlinePlayer(newUrl);
                            }
                        }).start();
                    } else {
                        // When the YouTube view is null, the player is initialized again, and its
                        // onReady loads currentVideo.
                        initYouTube();
                    }
                }
            } else if (isOnline == false) {
                // The same media plays again: a local video is rewound and started, and an online
                // one is reloaded at second 0.
                progressBar.setVisibility(View.GONE);
                seekBar.setProgress(0);
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } else {
                youtubePlayerView.loadVideo(MediaUtils.extractParamValue(newUrl), 0);
            }
        }
    }

    private Navigator getNavigator() {
        return Navigator.getInstance();
    }

    private ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    /**
     * Counts consecutive ticks whose level read threw IllegalStateException.
     */
    private int bluetoothFailCount;

    /**
     * Set to false when disconnectBluetooth is requested, and true again after the next successful
     * read.
     */
    private boolean bluetoothConnected = true;
    /**
     * True from pausePlayback until a tick sees the connection back and resumes playback.
     */
    private boolean paused = false;

    /**
     * The Long.MAX_VALUE duration keeps the timer ticking every 125 ms until cancel is called in
     * teardown.
     */
    private CountDownTimer countdownTimer = new CountDownTimer(Long.MAX_VALUE, 125L) {
        public void onTick(long millisUntilFinished) {
            int progress = 0;
            try {

                progress = getConnectionManager().getLevel();
                // Playback resumes only after an earlier failure paused it and ConnectionManager
                // reports a connection again.
                if (getConnectionManager().isConnected() && paused) {
                    resumePlayback();
                    paused = false;
                }
                bluetoothConnected = true;
                bluetoothFailCount = 0;
            } catch (IllegalStateException e1) {
                // Failures count across consecutive ticks, and any successful read resets the
                // count. At 125 ms per tick, 65 failures is about 65 × 125 = 8,125 ms of unbroken
                // errors before disconnectBluetooth runs. bluetoothConnected limits this to
                // one call until a read succeeds again.
                bluetoothFailCount++;
                if (bluetoothConnected && bluetoothFailCount >= 65) {

                    bluetoothConnected = false;
                    log("bar disconectBluetooth()");
                    if (activityCallback != null) {
                        activityCallback.disconnectBluetooth();
                    }
                }
                // Every failing tick lands here, but the paused flag means pausePlayback runs only
                // once per outage. The early return skips the bar update, setWorking and the
                // alpha/border refresh for that tick.
                if (!paused) {
                    pausePlayback();
                }
                return;
            }
            // Every successful tick sets the connection as working.
            getConnectionManager().setWorking(true);
            ViewGroup.LayoutParams params = statusLine.getLayoutParams();
            // Every successful sample is appended. Only the last averagingWindow entries are read.
            sampleHistory.add(progress);

            // Average the most recent samples once enough have been collected
            if (sampleHistory.size() < AppState.averagingWindow) {
                // Until averagingWindow samples exist, the bar shows the raw level without
                // clamping. Example: level 40 at 2 px per unit gives 80 px.
                params.height = (int) (progress * pixelsPerUnit);
            } else {
                // Once averagingWindow samples exist, the bar shows the mean of the newest
                // averagingWindow samples, clamped to 0..gain_limit_1. Example: with averagingWindow 4
                // and recent samples 10, 20, 30, 41, sum is 101, and integer division gives 25.
                int sum = 0;
                for (int k = sampleHistory.size() - AppState.averagingWindow; k < sampleHistory.size(); k++) {
                    sum += sampleHistory.get(k);
                }
                int newProgress = sum / AppState.averagingWindow;
                if (newProgress >= 0) {
                    // gain_limit_1 is read from settingsStore on each tick, so a changed limit
                    // takes effect at once.
                    if (newProgress > settingsStore.getInt("gain_limit_1")) {
                        newProgress = settingsStore.getInt("gain_limit_1");
                    }
                } else {
                    newProgress = 0;
                }
                params.height = (int) (newProgress * pixelsPerUnit);
            }
            // Changing the LayoutParams height does not redraw by itself, so requestLayout is
            // needed.
            statusLine.requestLayout();

            // The overlay alpha follows ConnectionManager on each successful tick. The border
            // margin is recomputed from the current pixel scale and AppState.graphResolution.
            alphaView.setAlpha(getConnectionManager().getAlpha());
            updateBorderMargin(AppState.graphResolution);
        }

        // With a duration of Long.MAX_VALUE milliseconds the timer does not finish in practice, so
        // this stays empty.
        public void onFinish() {

        }
    };
}
