/*
 * Holds integer tuning values for three gain groups, each with a limit, nine thresholds and nine
 * min/max pairs. The values live in the private preferences file "snor_flags", and getInt falls
 * back to the static defaults table when nothing has been stored. SnorPreferences writes ints to
 * the same file, so the two classes share storage and must keep their key names apart.
 */
package com.calbetra.snor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class GainSettings {
    /**
     * Used on every read and write; the preferences file is looked up again on each call rather
     * than kept.
     */
    private Context context;

    public GainSettings(Context context) {
        this.context = context;
    }

    protected static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        // The default is unboxed from the map before the file is read, so a key missing from
        // defaults throws NullPointerException even if a value was saved under it. Otherwise a
        // stored value always wins over the default.
        return getPrefs(context, "snor_flags").getInt(key, defaults.get(key));
    }

    public void setInt(String key, int value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getInt right afterwards sees the new value without blocking.
        getPrefs(context, "snor_flags").edit().putInt(key, value).apply();
    }

    /**
     * Declared before the static block that fills it, as Java requires for the block to use it by
     * simple name. It is filled once at class load and is only read after that.
     */
    private static final Map<String, Integer> defaults = new HashMap<>();

    static {

        // The group limits halve from group 1 to group 3: 0x2A8 is 680, 0x154 is 340 and 0xAA is
        // 170.
        defaults.put("gain_limit_1", 0x000002A8);
        defaults.put("gain_limit_2", 0x00000154);
        defaults.put("gain_limit_3", 0x000000AA);

        // Each group's nine thresholds rise strictly, here from 0x3F (63) to 0x266 (614). Groups 2
        // and 3 keep the same order on smaller scales.
        defaults.put("gain_1_threshold_1", 0x0000003F);
        defaults.put("gain_1_threshold_2", 0x00000089);
        defaults.put("gain_1_threshold_3", 0x000000C9);
        defaults.put("gain_1_threshold_4", 0x00000113);
        defaults.put("gain_1_threshold_5", 0x00000153);
        defaults.put("gain_1_threshold_6", 0x00000192);
        defaults.put("gain_1_threshold_7", 0x000001DD);
        defaults.put("gain_1_threshold_8", 0x0000021C);
        defaults.put("gain_1_threshold_9", 0x00000266);
        // 0xFFFFFFFF is the int -1 in two's complement, so getInt returns -1 for these pairs until
        // a value is stored.
        defaults.put("gain_1_value_1_min", 0xFFFFFFFF);
        defaults.put("gain_1_value_1_max", 0xFFFFFFFF);
        defaults.put("gain_1_value_2_min", 0xFFFFFFFF);
        defaults.put("gain_1_value_2_max", 0xFFFFFFFF);
        defaults.put("gain_1_value_3_min", 0x0000015D);
        defaults.put("gain_1_value_3_max", 0x000001A8);
        defaults.put("gain_1_value_4_min", 0x000001B2);
        defaults.put("gain_1_value_4_max", 0x00000212);
        defaults.put("gain_1_value_5_min", 0x0000021C);
        defaults.put("gain_1_value_5_max", 0x0000027C);
        defaults.put("gain_1_value_6_min", 0x00000286);
        defaults.put("gain_1_value_6_max", 0x000002E6);
        defaults.put("gain_1_value_7_min", 0x000002F0);
        defaults.put("gain_1_value_7_max", 0x0000035A);
        defaults.put("gain_1_value_8_min", 0x00000365);
        defaults.put("gain_1_value_8_max", 0x000003CF);
        defaults.put("gain_1_value_9_min", 0x000003D9);
        // The ninth pair has min equal to max, so its range is the single value 0x3D9 (985).
        defaults.put("gain_1_value_9_max", 0x000003D9);

        defaults.put("gain_2_threshold_1", 0x0000001F);
        defaults.put("gain_2_threshold_2", 0x0000003F);
        defaults.put("gain_2_threshold_3", 0x0000006A);
        defaults.put("gain_2_threshold_4", 0x00000089);
        defaults.put("gain_2_threshold_5", 0x000000A9);
        defaults.put("gain_2_threshold_6", 0x000000C9);
        defaults.put("gain_2_threshold_7", 0x000000E9);
        defaults.put("gain_2_threshold_8", 0x00000113);
        defaults.put("gain_2_threshold_9", 0x00000133);
        defaults.put("gain_2_value_1_min", 0xFFFFFFFF);
        defaults.put("gain_2_value_1_max", 0xFFFFFFFF);
        defaults.put("gain_2_value_2_min", 0xFFFFFFFF);
        defaults.put("gain_2_value_2_max", 0xFFFFFFFF);
        defaults.put("gain_2_value_3_min", 0x000000B4);
        defaults.put("gain_2_value_3_max", 0x000000BE);
        defaults.put("gain_2_value_4_min", 0x000000C9);
        defaults.put("gain_2_value_4_max", 0x000000D4);
        defaults.put("gain_2_value_5_min", 0x000000DE);
        defaults.put("gain_2_value_5_max", 0x000000E9);
        defaults.put("gain_2_value_6_min", 0x000000F3);
        defaults.put("gain_2_value_6_max", 0x00000109);
        defaults.put("gain_2_value_7_min", 0x00000113);
        defaults.put("gain_2_value_7_max", 0x00000128);
        defaults.put("gain_2_value_8_min", 0x00000133);
        defaults.put("gain_2_value_8_max", 0x00000153);
        // Unlike group 1, group 2 also sets its ninth pair to -1, leaving only pairs 3 to 8 with
        // real ranges.
        defaults.put("gain_2_value_9_min", 0xFFFFFFFF);
        defaults.put("gain_2_value_9_max", 0xFFFFFFFF);

        defaults.put("gain_3_threshold_1", 0x0000000A);
        defaults.put("gain_3_threshold_2", 0x0000001F);
        defaults.put("gain_3_threshold_3", 0x00000035);
        defaults.put("gain_3_threshold_4", 0x0000003F);
        defaults.put("gain_3_threshold_5", 0x00000054);
        defaults.put("gain_3_threshold_6", 0x0000006A);
        defaults.put("gain_3_threshold_7", 0x00000074);
        defaults.put("gain_3_threshold_8", 0x00000089);
        defaults.put("gain_3_threshold_9", 0x00000094);
        // Group 3 is the only group whose first pair is set, and it starts at 0. Its seventh pair
        // has min equal to max at 0xA9, and pairs 8 and 9 are -1.
        defaults.put("gain_3_value_1_min", 0x00000000);
        defaults.put("gain_3_value_1_max", 0x0000001F);
        defaults.put("gain_3_value_2_min", 0x0000002A);
        defaults.put("gain_3_value_2_max", 0x0000003F);
        defaults.put("gain_3_value_3_min", 0x0000004A);
        defaults.put("gain_3_value_3_max", 0x0000005F);
        defaults.put("gain_3_value_4_min", 0x0000006A);
        defaults.put("gain_3_value_4_max", 0x00000074);
        defaults.put("gain_3_value_5_min", 0x0000007F);
        defaults.put("gain_3_value_5_max", 0x00000089);
        defaults.put("gain_3_value_6_min", 0x00000094);
        defaults.put("gain_3_value_6_max", 0x0000009F);
        defaults.put("gain_3_value_7_min", 0x000000A9);
        defaults.put("gain_3_value_7_max", 0x000000A9);
        defaults.put("gain_3_value_8_min", 0xFFFFFFFF);
        defaults.put("gain_3_value_8_max", 0xFFFFFFFF);
        defaults.put("gain_3_value_9_min", 0xFFFFFFFF);
        defaults.put("gain_3_value_9_max", 0xFFFFFFFF);
    }

}
