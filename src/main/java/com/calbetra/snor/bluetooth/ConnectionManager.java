package com.calbetra.snor.bluetooth;

import android.content.Context;

import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.utils.SnorPreferences;

/**
 * Process-wide state of the device link and of the running session. BluetoothService (and the
 * audio decoder) write it from their own threads; the screens poll it on the UI thread.
 */
public class ConnectionManager {

    /**
     * The series programme: bars cycles (type 1 results) and movie cycles (type 2) per series,
     * and the length of a movie cycle.
     */
    private static final int BARS_CYCLES = 3;
    private static final int MOVIE_CYCLES = 3;
    private static final int CYCLE_SECONDS = 60;

    private static final ConnectionManager instance = new ConnectionManager();

    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile boolean firmwareUpdating;
    private volatile boolean batteryReported;
    private volatile boolean working;
    private volatile boolean hasLevel;
    private volatile int level;
    private volatile float alpha = 0.0F;
    private volatile SessionType sessionType = SessionType.RELAX_SHOW_MEDIA;

    public static ConnectionManager getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Losing the link also drops the last level, so readers notice that no values come in.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        if (!connected) {
            hasLevel = false;
            working = false;
        }
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public boolean isFirmwareUpdating() {
        return firmwareUpdating;
    }

    public void setFirmwareUpdating(boolean firmwareUpdating) {
        this.firmwareUpdating = firmwareUpdating;
    }

    public boolean hasBatteryLevel() {
        return batteryReported;
    }

    public void setBatteryReported(boolean batteryReported) {
        this.batteryReported = batteryReported;
    }

    public void setLevel(int level) {
        this.level = level;
        hasLevel = true;
    }

    /**
     * The latest level.
     *
     * @throws IllegalStateException while no value has come in since the link was made.
     */
    public int getLevel() {
        if (!hasLevel) {
            throw new IllegalStateException("No level from the device");
        }
        return level;
    }

    /**
     * Drops the last level, so that a session that starts listening reads only new values.
     */
    public void startListening() {
        hasLevel = false;
    }

    /**
     * True while the device is in use by a session: set when a session starts or a value is
     * read, cleared when it stops or the link is lost.
     */
    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    /**
     * The media effect that the movie session sets from the level, 0..1, and the media screen
     * applies as the alpha of its overlay.
     */
    public void setAlpha(float value) {
        alpha = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    /**
     * The user's strength level, 1..3, kept in strengthening_one (user 1) or strengthening_two.
     */
    public int getStrengthLevel(Context context, int userId) {
        return new SnorPreferences(context).getInt(userId == 1 ? "strengthening_one" : "strengthening_two");
    }

    public void configure(int level, int userId, Context context) {
        new SnorPreferences(context).setInt(userId == 1 ? "strengthening_one" : "strengthening_two", level);
    }

    /**
     * Number of bars cycles (type 1 results) in the series.
     */
    public int getBarsCycleCount(int seriesId) {
        return BARS_CYCLES;
    }

    /**
     * Number of movie cycles (type 2 results) in the series.
     */
    public int getMovieCycleCount(int seriesId) {
        return MOVIE_CYCLES;
    }

    public int getCycleSeconds(int seriesId) {
        return CYCLE_SECONDS;
    }

    /**
     * True when the current user's current series has all its bars cycles stored.
     */
    public boolean barsDone(Context context) {
        int series = currentSeries(context);
        return completed(context, series, 1) >= getBarsCycleCount(series);
    }

    /**
     * True when the current user's current series has all its movie cycles stored.
     */
    public boolean moviesDone(Context context) {
        int series = currentSeries(context);
        return completed(context, series, 2) >= getMovieCycleCount(series);
    }

    private static int currentSeries(Context context) {
        SnorPreferences preferences = new SnorPreferences(context);
        return preferences.getInt(preferences.getInt("cur_user") == 1 ? "cur_series_one" : "cur_series_two");
    }

    private static int completed(Context context, int series, int type) {
        int user = new SnorPreferences(context).getInt("cur_user");
        return new SeriesDatabase(context).countMeasurements(user, series, type);
    }
}
