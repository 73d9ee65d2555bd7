/*
 * Keeps app-wide settings as ints and strings in the private "snor_flags" preferences file, the
 * same file GainSettings uses. Each getter falls back to a static defaults map. The setters write
 * through apply(), so new values can be read back at once.
 */
package com.calbetra.snor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SnorPreferences {
    private Context context;

    public SnorPreferences(Context context) {
        this.context = context;
    }

    /*    -----------------------------Default values for SharedPreferences----------------------------*/
    private static final Map<String, Integer> intDefaults = new HashMap<>();
    private static final Map<String, String> stringDefaults = new HashMap<>();

    static {
        intDefaults.put("enabled_file_request", 0);
        intDefaults.put("cur_user", 1);
        intDefaults.put("start_one_app", 1);
        intDefaults.put("cur_series_one", 1);
        intDefaults.put("strengthening_one", 3);
        intDefaults.put("strengthening_two", 3);
        intDefaults.put("cur_series_two", 1);
        intDefaults.put("select_media_one", 1);
        intDefaults.put("select_media_two", 1);
        // This key maps to null, so getInt("device_address") throws NullPointerException when the
        // default is unboxed; the string map holds a key of the same name.
        intDefaults.put("device_address", null);
        intDefaults.put("battery_state", 0);
        intDefaults.put("device_firmware", -1);
        intDefaults.put("cur_devise", 2);
        intDefaults.put("is_fw_update", 0);
        intDefaults.put("graph_resolution", 5);
        intDefaults.put("is_equalse_version", 0);
        intDefaults.put("visible_dev_settings", 0);


        stringDefaults.put("device_address", null);
        // These defaults point at the app's own raw resources through android.resource URIs.
        stringDefaults.put("cur_image_path_one", "android.resource://com.calbetra.snor/raw");
        stringDefaults.put("cur_video_one", "android.resource://com.calbetra.snor/raw/nature");
        stringDefaults.put("cur_image_path_two", "android.resource://com.calbetra.snor/raw");
        stringDefaults.put("cur_video_two", "android.resource://com.calbetra.snor/raw/nature");
    }
    /*    -----------------------------Default values for SharedPreferences----------------------------*/

    protected static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        // Works only for keys with a non-null entry in intDefaults, because the default is unboxed
        // before the file is read.
        return getPrefs(context, "snor_flags").getInt(key, intDefaults.get(key));
    }

    public void setInt(String key, int value) {
        getPrefs(context, "snor_flags").edit().putInt(key, value).apply();
    }

    public void setString(String key, String value) {
        getPrefs(context, "snor_flags").edit().putString(key, value).apply();
        // Logs each saved string, with the key in the log tag.
        Log.d("Set " + key, value);
    }

    public String getString(String key) {
               // Keys missing from stringDefaults default to null, as device_address does.
               return getPrefs(context, "snor_flags").getString(key, stringDefaults.get(key));
    }
}
