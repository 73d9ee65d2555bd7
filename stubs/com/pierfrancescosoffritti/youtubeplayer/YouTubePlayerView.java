package com.pierfrancescosoffritti.youtubeplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the old YouTube player view and the YouTube server, which are not served here.
 * It reports ready once initialised, then loads, plays and pauses the video id it is given,
 * telling the app's listener on the main thread; it shows the id instead of the video.
 */
public class YouTubePlayerView extends FrameLayout {

    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AbstractYouTubeListener listener;
    private String videoId;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        paint.setColor(Color.WHITE);
        paint.setTextSize(28);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The stand-in always fills the place the layout gives it. */
    public void enterFullScreen() {
    }

    public void initialize(AbstractYouTubeListener listener, boolean handleNetworkEvents) {
        this.listener = listener;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                YouTubePlayerView.this.listener.onReady();
            }
        });
    }

    public void loadVideo(final String videoId, final float startSeconds) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                YouTubePlayerView.this.videoId = videoId;
                setContentDescription(videoId);
                invalidate();
                if (listener != null) {
                    listener.onCurrentSecond(startSeconds);
                    listener.onStateChange(PLAYING);
                }
            }
        });
    }

    public void playVideo() {
        report(PLAYING);
    }

    public void pauseVideo() {
        report(PAUSED);
    }

    private void report(final int state) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && videoId != null) {
                    listener.onStateChange(state);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (videoId != null) {
            canvas.drawText(videoId, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }
}
