package com.calbetra.snor.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.calbetra.snor.R;

/**
 * Process-wide state kept in static fields that other classes read and write directly. Nothing
 * here synchronizes access.
 */
public class AppState {

	private static final String logTag = AppState.class.getName();

	

	public static boolean isRunning = false;
	public static boolean isConnected = false;
	public static boolean isScanning = false;

	public static int gainLevel = 1;
	public static int pressureMin = 0;
	public static int pressureMax = 0;

	public static int navState;
	public static int navSubState;

	public static boolean isMuted = false;

	public static boolean isPaused = false;

	public static boolean isSoundEnabled = false;
	public static boolean movieFlowEnd = false;
	public static boolean isRecording = false;

	public static boolean isDebug = false;
	public static float gainStep;
	public static float graphResolution;

	public static int sampleCount = 0;
	public static int buttonTheme = 1;
	public static boolean firmwareChecked = false;
	public static boolean isActivityStarted = true;
	public static boolean stopServiceOnStop = true;

	public static boolean firmwareOk = false;
	/**
	 * True while the device is read through the wired headset socket instead of Bluetooth.
	 */
	public static boolean isAudio = false;
	/**
	 * Set after the first disconnect, from which on a disconnect is announced with a toast.
	 */
	public static boolean disconnectNotify = false;
	/**
	 * True while one of the activities is resumed; BluetoothService waits for it to reconnect.
	 */
	public static boolean isActivityResumed = false;
	/**
	 * Which left-menu screen is open: the media choice, the results or the manual. The menu
	 * button of an open screen does nothing until the screen is left.
	 */
	public static boolean movieMode = false;
	public static boolean resultsMode = false;
	public static boolean manualMode = false;
	/**
	 * Which session the media screen was opened from: the movie session (movieFlow) or the bars
	 * training (barsFlow). After the last bars cycle isBarsEnd is set; once the movie
	 * session has ended movieFlowEnd is set, and movieFlowReady when it must be started again.
	 */
	public static boolean movieFlow = false;
	public static boolean barsFlow = false;
	public static boolean isBarsEnd = false;
	public static boolean movieFlowReady = false;
	/**
	 * Keeps the media screen open when a rest ends with time left.
	 */
	public static boolean stayOnMedia = false;
	/**
	 * Volume of the local video player, 0..1.
	 */
	public static float mediaVolume = 1.0F;
	/**
	 * Set when videos were added through the gallery, so the video list selects the newest one.
	 */
	public static boolean videoAdded = false;
	/**
	 * Bars training: cycleRunning makes the next cycle start without the start button, testPhase
	 * is 1 once a cycle has been stored.
	 */
	public static boolean cycleRunning = false;
	public static int testPhase = 0;
	public static float lastResolution;
	/**
	 * Set when the calibration test result is saved.
	 */
	public static boolean sessionSaved = false;
	/**
	 * 1 sends the saved test straight on to the movie info screen.
	 */
	public static int resultMode = 0;
	public static int sampleRate;
	public static int mode;
	public static boolean isReady = false;

	public static int volumeLevel = 15;
	public static int soundCount = 0;
	/**
	 * Created with a single stream, so at most one sound from this pool plays at a time.
	 */
	public static SoundPool soundPool = new SoundPool(1,
			AudioManager.STREAM_MUSIC, 0);
	public static int soundId = 0;
	public static float volumeLeft = 1, volumeRight = 1, playbackRate = 1;

	public static int maxVolume = 15;

	public static int minLevel = 0;
	public static int maxLevel = 0;

	public static int offsetValue = 0;

	public static boolean isSessionActive = false;

	public static int elapsedCount = 0;

	public static int timeoutMillis = 36000;

	public static boolean isTimerRunning = false;

	public static int packetCount = 0;
	public static int errorCount = 0;

	public static Integer averagingWindow = 7;
	public static Integer thresholdB = 7;
	public static Integer thresholdC = 7;
	public static Integer thresholdD = 7;
	/**
	 * Divides raw values in scaleAndClamp. A value of zero makes that call throw
	 * ArithmeticException.
	 */
	public static Integer divisor = 1;
	/**
	 * SampleParser rejects a 10-bit sample at or below lastSample minus this. With 1023, only 0
	 * after a lastSample of 1023 is rejected.
	 */
	public static Integer maxDelta = 1023;
	/**
	 * SampleParser rejects a sample at or above lastSample plus this. For example, with lastSample
	 * 500, 756 and up are replaced.
	 */
	public static Integer maxRise = 256;

	/**
	 * SampleParser passes the first packetLimit * 8 flagged words through unchanged (16 with the
	 * default 2).
	 */
	public static Integer packetLimit = 2;

	public static int primaryCounter = 0;
	public static int secondaryCounter = 0;
	public static int tertiaryCounter = 0;

	public static int maxGain = 680;

	public static int startResolution = 5;
	public static int lastValue = 0;

	public static int sampleWindow = 256;

	public static boolean isPrimaryOption = false;
	public static boolean isSecondaryOption = false;
	public static boolean isTertiaryOption = false;
	public static boolean isDefaultOption = true;
	public static boolean isExtraOption = false;
	/**
	 * Evaluated once at class load, so directoryPath does not follow later storage changes.
	 */
	public static String externalStorageLocation = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static String directoryPath = externalStorageLocation + "/SNOR Files";

	/**
	 * Returns minutes * 60 + hours * 3600. For example, toSeconds(2, 3) gives 10920.
	 */
	public static int toSeconds(int minutes, int hours) {
		return minutes * 60 + hours * 3600;
	}

	/**
	 * Gain level 3 uses the gain_1 table (result 3..10) and 2 uses gain_2 (3..8). Any other value,
	 * including 1, 0 or negatives, uses gain_3 (1..7). A new GainSettings is built from the
	 * context on each call.
	 */
	public static int computeGraphResolution(int mediumPressure, int gainLevel,
			Context context) {

		GainSettings gainSettings = new GainSettings(context);

		if (gainLevel == 3)
			return gain1Threshold(mediumPressure, gainSettings);
		else if (gainLevel == 2)
			return gain2Threshold(mediumPressure, gainSettings);
		else
			return gain3Threshold(mediumPressure, gainSettings);

	}

	/**
	 * Bands are tested in ascending order, and the first max that mediumPressure does not exceed
	 * wins. The stored maxes must ascend, or later bands become unreachable. Pressure above every
	 * max gives 10.
	 */
	private static int gain1Threshold(int mediumPressure,
			GainSettings gainSettings) {

		logDebug("getThreshold1 mediumPressure " + mediumPressure);
		int threshold;

		if (mediumPressure <= gainSettings.getInt("gain_1_value_3_max")) {
			threshold = 3;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_1_value_4_max")) {
			threshold = 4;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_1_value_5_max")) {
			threshold = 5;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_1_value_6_max")) {
			threshold = 6;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_1_value_7_max")) {
			threshold = 7;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_1_value_8_max")) {
			threshold = 8;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_1_value_9_max")) {
			threshold = 9;
		} else {
			threshold = 10;
		}
		return threshold;
	}

	/**
	 * Same band scan as gain1Threshold over the gain_2 keys; pressure above every max gives 8.
	 */
	private static int gain2Threshold(int mediumPressure,
			GainSettings gainSettings) {
		logDebug("getThreshold2 mediumPressure " + mediumPressure);
		int threshold;

		if (mediumPressure <= gainSettings.getInt("gain_2_value_3_max")) {
			threshold = 3;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_2_value_4_max")) {
			threshold = 4;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_2_value_5_max")) {
			threshold = 5;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_2_value_6_max")) {
			threshold = 6;
		} else if (mediumPressure <= gainSettings
				.getInt("gain_2_value_7_max")) {
			threshold = 7;
		} else {
			threshold = 8;
		}
		return threshold;
	}

	/**
	 * Same band scan over the gain_3 keys starting at 1; pressure above every max gives 7.
	 */
	private static int gain3Threshold(int mediumPressure, GainSettings gainSettings) {

		int threshold;

		logDebug("getThreshold3 mediumPressure " + mediumPressure);

		if (mediumPressure <= gainSettings.getInt("gain_3_value_1_max")) {
			threshold = 1;
		} else if (mediumPressure <= gainSettings.getInt("gain_3_value_2_max")) {
			threshold = 2;
		} else if (mediumPressure <= gainSettings.getInt("gain_3_value_3_max")) {
			threshold = 3;
		} else if (mediumPressure <= gainSettings.getInt("gain_3_value_4_max")) {
			threshold = 4;
		} else if (mediumPressure <= gainSettings.getInt("gain_3_value_5_max")) {
			threshold = 5;
		} else if (mediumPressure <= gainSettings.getInt("gain_3_value_6_max")) {
			threshold = 6;
		} else {
			threshold = 7;
		}
		return threshold;
	}

	private static void logDebug(String message) {
		// AppState.class.getClass() is java.lang.Class, so the prefix logged is "Class".
		Log.i("Esfer0",
				(AppState.class.getClass().getSimpleName()) + " " + message);
	}

	/**
	 * InterruptedException is swallowed and join retried. This returns only after the thread has
	 * died, and the interrupt is not re-asserted.
	 */
	public static void joinThread(Thread thread) {
		while (thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {

			}
		}
	}

	public static boolean ensureInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// This local shadows the static isConnected, so the field is not updated here.
		boolean isConnected = (networkInfo != null)
				&& (networkInfo.getState() == NetworkInfo.State.CONNECTED);
		// Side effect when offline: shows a toast and opens the Wi-Fi settings screen.
		if (!isConnected) {
			Toast.makeText(context, context.getString(R.string.txtNoInternet),
					Toast.LENGTH_LONG).show();
			context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
		return isConnected;
	}

	/**
	 * Caps at maxValue - 40 with no lower bound. For example, (990, 1000) gives 960.
	 */
	public static int clampToLimit(int value, int maxValue) {
		return value > maxValue - 40 ? maxValue - 40 : value;
	}

	public static int scaleAndClamp(int rawValue, int maxValue) {
		// Integer division truncates. For example, divisor 2, raw 1001 and max 1000 give 500,
		// which is under the cap of 960.
		int scaledValue = rawValue / AppState.divisor;
		return scaledValue > maxValue - 40 ? maxValue - 40 : scaledValue;
	}
}
