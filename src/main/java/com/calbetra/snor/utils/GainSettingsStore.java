/*
 * Keeps a GainSettings table of named integers in ParamStorage as a Properties set of decimal
 * strings, and fills the table with built-in numbers when nothing has been stored yet.
 * loadFromFile asks ParamStorage for the stored Properties. On null it runs setDefaults and then
 * saveToFile, so the first load seeds the store. Otherwise it parses each key back into the
 * GainSettings. saveToFile and loadFromFile cover the same 70 keys: three gain_limit entries and,
 * for each of three gain tables, nine thresholds plus a run of value min/max pairs. setDefaults
 * writes those keys and a few more that hold -1, which never go to or come from the store.
 */
package com.calbetra.snor.utils;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

/**
 * Has only static methods, so callers use it without an instance. Each key string is written out
 * separately in loadFromFile, saveToFile and setDefaults. Adding or renaming a setting means
 * changing all three the same way; otherwise the key is saved but not read back, or read but never
 * written, and a load then fails.
 */
public class GainSettingsStore {
    /**
     * Fills gainSettings from the stored parameters and reports whether that worked. Returns true
     * when the store was empty and defaults were seeded, and also when every one of the 70 keys
     * parsed. Returns false as soon as a stored key is absent or not a decimal int; entries
     * applied before that key stay in gainSettings, so the object can end up partly from the store
     * and partly from its earlier values.
     */
    public static boolean loadFromFile(GainSettings gainSettings, Context context) {

        // Only the catch block clears res, so the empty-store branch returns true whatever
        // saveToFile reports.
        boolean res = true;
        // Logged at error level under the Esfer0 tag on every call, so this line shows up whenever
        // settings are loaded, not only on failure.
        Log.e("Esfer0", "read in file");

        // A null result is taken to mean nothing is stored yet. Any non-null Properties goes to
        // the parsing branch, even one that lacks some keys.
        Properties properties = ParamStorage.loadParams(context);

        if (properties == null) {
            // setDefaults must run before saveToFile so the save reads the built-in numbers. With
            // the two calls swapped, whatever gainSettings held beforehand would be written to the
            // store.
            setDefaults(gainSettings);
            // Storing the defaults means the next loadFromFile gets non-null Properties and takes
            // the parsing branch instead of seeding again. The boolean this returns is not used
            // here.
            saveToFile(gainSettings, context);
        } else {
            // One try covers all 70 parses, so the first failure skips the rest. getProperty
            // returns null for an absent key, and Integer.parseInt throws NumberFormatException
            // for null, empty, non-digit or out-of-int-range text such as "12a" or "3000000000".
            // In every such case control jumps to the catch, and the setInt calls already made are
            // kept.
            try {
                // The three limits come first, so a bad limit key stops the load before any
                // threshold or value pair is applied.
                gainSettings.setInt("gain_limit_1", Integer.parseInt(properties.getProperty("gain_limit_1")));
                gainSettings.setInt("gain_limit_2", Integer.parseInt(properties.getProperty("gain_limit_2")));
                gainSettings.setInt("gain_limit_3", Integer.parseInt(properties.getProperty("gain_limit_3")));

                // Table 1 has nine thresholds. Its value pairs below start at 3, because the
                // value_1 and value_2 keys are not part of the store.
                gainSettings.setInt("gain_1_threshold_1", Integer.parseInt(properties.getProperty("gain_1_threshold_1")));
                gainSettings.setInt("gain_1_threshold_2", Integer.parseInt(properties.getProperty("gain_1_threshold_2")));
                gainSettings.setInt("gain_1_threshold_3", Integer.parseInt(properties.getProperty("gain_1_threshold_3")));
                gainSettings.setInt("gain_1_threshold_4", Integer.parseInt(properties.getProperty("gain_1_threshold_4")));
                gainSettings.setInt("gain_1_threshold_5", Integer.parseInt(properties.getProperty("gain_1_threshold_5")));
                gainSettings.setInt("gain_1_threshold_6", Integer.parseInt(properties.getProperty("gain_1_threshold_6")));
                gainSettings.setInt("gain_1_threshold_7", Integer.parseInt(properties.getProperty("gain_1_threshold_7")));
                gainSettings.setInt("gain_1_threshold_8", Integer.parseInt(properties.getProperty("gain_1_threshold_8")));
                gainSettings.setInt("gain_1_threshold_9", Integer.parseInt(properties.getProperty("gain_1_threshold_9")));

                // Table 1 value pairs 3 through 9 are fourteen keys, read as min then max for each
                // pair.
                gainSettings.setInt("gain_1_value_3_min", Integer.parseInt(properties.getProperty("gain_1_value_3_min")));
                gainSettings.setInt("gain_1_value_3_max", Integer.parseInt(properties.getProperty("gain_1_value_3_max")));
                gainSettings.setInt("gain_1_value_4_min", Integer.parseInt(properties.getProperty("gain_1_value_4_min")));
                gainSettings.setInt("gain_1_value_4_max", Integer.parseInt(properties.getProperty("gain_1_value_4_max")));
                gainSettings.setInt("gain_1_value_5_min", Integer.parseInt(properties.getProperty("gain_1_value_5_min")));
                gainSettings.setInt("gain_1_value_5_max", Integer.parseInt(properties.getProperty("gain_1_value_5_max")));
                gainSettings.setInt("gain_1_value_6_min", Integer.parseInt(properties.getProperty("gain_1_value_6_min")));
                gainSettings.setInt("gain_1_value_6_max", Integer.parseInt(properties.getProperty("gain_1_value_6_max")));
                gainSettings.setInt("gain_1_value_7_min", Integer.parseInt(properties.getProperty("gain_1_value_7_min")));
                gainSettings.setInt("gain_1_value_7_max", Integer.parseInt(properties.getProperty("gain_1_value_7_max")));
                gainSettings.setInt("gain_1_value_8_min", Integer.parseInt(properties.getProperty("gain_1_value_8_min")));
                gainSettings.setInt("gain_1_value_8_max", Integer.parseInt(properties.getProperty("gain_1_value_8_max")));
                gainSettings.setInt("gain_1_value_9_min", Integer.parseInt(properties.getProperty("gain_1_value_9_min")));
                gainSettings.setInt("gain_1_value_9_max", Integer.parseInt(properties.getProperty("gain_1_value_9_max")));

                // Table 2 has nine thresholds, read in the same order saveToFile writes them.
                gainSettings.setInt("gain_2_threshold_1", Integer.parseInt(properties.getProperty("gain_2_threshold_1")));
                gainSettings.setInt("gain_2_threshold_2", Integer.parseInt(properties.getProperty("gain_2_threshold_2")));
                gainSettings.setInt("gain_2_threshold_3", Integer.parseInt(properties.getProperty("gain_2_threshold_3")));
                gainSettings.setInt("gain_2_threshold_4", Integer.parseInt(properties.getProperty("gain_2_threshold_4")));
                gainSettings.setInt("gain_2_threshold_5", Integer.parseInt(properties.getProperty("gain_2_threshold_5")));
                gainSettings.setInt("gain_2_threshold_6", Integer.parseInt(properties.getProperty("gain_2_threshold_6")));
                gainSettings.setInt("gain_2_threshold_7", Integer.parseInt(properties.getProperty("gain_2_threshold_7")));
                gainSettings.setInt("gain_2_threshold_8", Integer.parseInt(properties.getProperty("gain_2_threshold_8")));
                gainSettings.setInt("gain_2_threshold_9", Integer.parseInt(properties.getProperty("gain_2_threshold_9")));

                // Only table 2 value pairs 3 through 8 are read. A load leaves value_1, value_2
                // and value_9 of this table unchanged.
                gainSettings.setInt("gain_2_value_3_min", Integer.parseInt(properties.getProperty("gain_2_value_3_min")));
                gainSettings.setInt("gain_2_value_3_max", Integer.parseInt(properties.getProperty("gain_2_value_3_max")));
                gainSettings.setInt("gain_2_value_4_min", Integer.parseInt(properties.getProperty("gain_2_value_4_min")));
                gainSettings.setInt("gain_2_value_4_max", Integer.parseInt(properties.getProperty("gain_2_value_4_max")));
                gainSettings.setInt("gain_2_value_5_min", Integer.parseInt(properties.getProperty("gain_2_value_5_min")));
                gainSettings.setInt("gain_2_value_5_max", Integer.parseInt(properties.getProperty("gain_2_value_5_max")));
                gainSettings.setInt("gain_2_value_6_min", Integer.parseInt(properties.getProperty("gain_2_value_6_min")));
                gainSettings.setInt("gain_2_value_6_max", Integer.parseInt(properties.getProperty("gain_2_value_6_max")));
                gainSettings.setInt("gain_2_value_7_min", Integer.parseInt(properties.getProperty("gain_2_value_7_min")));
                gainSettings.setInt("gain_2_value_7_max", Integer.parseInt(properties.getProperty("gain_2_value_7_max")));
                gainSettings.setInt("gain_2_value_8_min", Integer.parseInt(properties.getProperty("gain_2_value_8_min")));
                gainSettings.setInt("gain_2_value_8_max", Integer.parseInt(properties.getProperty("gain_2_value_8_max")));

                // Table 3 has nine thresholds, like the other two tables.
                gainSettings.setInt("gain_3_threshold_1", Integer.parseInt(properties.getProperty("gain_3_threshold_1")));
                gainSettings.setInt("gain_3_threshold_2", Integer.parseInt(properties.getProperty("gain_3_threshold_2")));
                gainSettings.setInt("gain_3_threshold_3", Integer.parseInt(properties.getProperty("gain_3_threshold_3")));
                gainSettings.setInt("gain_3_threshold_4", Integer.parseInt(properties.getProperty("gain_3_threshold_4")));
                gainSettings.setInt("gain_3_threshold_5", Integer.parseInt(properties.getProperty("gain_3_threshold_5")));
                gainSettings.setInt("gain_3_threshold_6", Integer.parseInt(properties.getProperty("gain_3_threshold_6")));
                gainSettings.setInt("gain_3_threshold_7", Integer.parseInt(properties.getProperty("gain_3_threshold_7")));
                gainSettings.setInt("gain_3_threshold_8", Integer.parseInt(properties.getProperty("gain_3_threshold_8")));
                gainSettings.setInt("gain_3_threshold_9", Integer.parseInt(properties.getProperty("gain_3_threshold_9")));

                // Table 3 pairs start at 1 and stop at 7. Pairs 8 and 9 are not read.
                gainSettings.setInt("gain_3_value_1_min", Integer.parseInt(properties.getProperty("gain_3_value_1_min")));
                gainSettings.setInt("gain_3_value_1_max", Integer.parseInt(properties.getProperty("gain_3_value_1_max")));
                gainSettings.setInt("gain_3_value_2_min", Integer.parseInt(properties.getProperty("gain_3_value_2_min")));
                gainSettings.setInt("gain_3_value_2_max", Integer.parseInt(properties.getProperty("gain_3_value_2_max")));
                gainSettings.setInt("gain_3_value_3_min", Integer.parseInt(properties.getProperty("gain_3_value_3_min")));
                gainSettings.setInt("gain_3_value_3_max", Integer.parseInt(properties.getProperty("gain_3_value_3_max")));
                gainSettings.setInt("gain_3_value_4_min", Integer.parseInt(properties.getProperty("gain_3_value_4_min")));
                gainSettings.setInt("gain_3_value_4_max", Integer.parseInt(properties.getProperty("gain_3_value_4_max")));
                gainSettings.setInt("gain_3_value_5_min", Integer.parseInt(properties.getProperty("gain_3_value_5_min")));
                gainSettings.setInt("gain_3_value_5_max", Integer.parseInt(properties.getProperty("gain_3_value_5_max")));
                gainSettings.setInt("gain_3_value_6_min", Integer.parseInt(properties.getProperty("gain_3_value_6_min")));
                gainSettings.setInt("gain_3_value_6_max", Integer.parseInt(properties.getProperty("gain_3_value_6_max")));
                gainSettings.setInt("gain_3_value_7_min", Integer.parseInt(properties.getProperty("gain_3_value_7_min")));
                gainSettings.setInt("gain_3_value_7_max", Integer.parseInt(properties.getProperty("gain_3_value_7_max")));
            } catch (Exception ex) {
                // The catch takes any Exception thrown in the try, including one from setInt, and
                // every such exception gives a false result.
                res = false;
                // The fixed message names neither the key nor the exception, so the log alone does
                // not show which entry failed.
                Log.e("Esfer0", "Ошибка чтения.");
            }
        }
        // True means the table was either seeded with defaults or fully parsed from the store.
        return res;
    }

    /**
     * Builds Properties from the current gainSettings values and returns whatever
     * ParamStorage.saveParams returns. Each value goes through String.valueOf(int), which gives
     * plain decimal text such as "-1" or "680". That is the form Integer.parseInt in loadFromFile
     * reads back without error.
     */
    public static boolean saveToFile(GainSettings gainSettings, Context context) {
        // Logged at error level under the Esfer0 tag on every save, matching the log line in
        // loadFromFile.
        Log.e("Esfer0", "saveInFile");

        // A new Properties is built on every call, so it holds exactly the 70 keys set below and
        // nothing carried over from an earlier load.
        Properties properties = new Properties();

        // The limits are stored in the order 1, 2, 3. setDefaults assigns them in the opposite
        // order, but Properties keeps no order, so the stored result is the same.
        properties.setProperty("gain_limit_1", String.valueOf(gainSettings.getInt("gain_limit_1")));
        properties.setProperty("gain_limit_2", String.valueOf(gainSettings.getInt("gain_limit_2")));
        properties.setProperty("gain_limit_3", String.valueOf(gainSettings.getInt("gain_limit_3")));

        // Table 1 thresholds, the same nine keys loadFromFile parses.
        properties.setProperty("gain_1_threshold_1", String.valueOf(gainSettings.getInt("gain_1_threshold_1")));
        properties.setProperty("gain_1_threshold_2", String.valueOf(gainSettings.getInt("gain_1_threshold_2")));
        properties.setProperty("gain_1_threshold_3", String.valueOf(gainSettings.getInt("gain_1_threshold_3")));
        properties.setProperty("gain_1_threshold_4", String.valueOf(gainSettings.getInt("gain_1_threshold_4")));
        properties.setProperty("gain_1_threshold_5", String.valueOf(gainSettings.getInt("gain_1_threshold_5")));
        properties.setProperty("gain_1_threshold_6", String.valueOf(gainSettings.getInt("gain_1_threshold_6")));
        properties.setProperty("gain_1_threshold_7", String.valueOf(gainSettings.getInt("gain_1_threshold_7")));
        properties.setProperty("gain_1_threshold_8", String.valueOf(gainSettings.getInt("gain_1_threshold_8")));
        properties.setProperty("gain_1_threshold_9", String.valueOf(gainSettings.getInt("gain_1_threshold_9")));

        // Only pairs 3 through 9 of table 1 are stored, matching what loadFromFile reads. The -1
        // entries for pairs 1 and 2 that setDefaults writes are left out.
        properties.setProperty("gain_1_value_3_min", String.valueOf(gainSettings.getInt("gain_1_value_3_min")));
        properties.setProperty("gain_1_value_3_max", String.valueOf(gainSettings.getInt("gain_1_value_3_max")));
        properties.setProperty("gain_1_value_4_min", String.valueOf(gainSettings.getInt("gain_1_value_4_min")));
        properties.setProperty("gain_1_value_4_max", String.valueOf(gainSettings.getInt("gain_1_value_4_max")));
        properties.setProperty("gain_1_value_5_min", String.valueOf(gainSettings.getInt("gain_1_value_5_min")));
        properties.setProperty("gain_1_value_5_max", String.valueOf(gainSettings.getInt("gain_1_value_5_max")));
        properties.setProperty("gain_1_value_6_min", String.valueOf(gainSettings.getInt("gain_1_value_6_min")));
        properties.setProperty("gain_1_value_6_max", String.valueOf(gainSettings.getInt("gain_1_value_6_max")));
        properties.setProperty("gain_1_value_7_min", String.valueOf(gainSettings.getInt("gain_1_value_7_min")));
        properties.setProperty("gain_1_value_7_max", String.valueOf(gainSettings.getInt("gain_1_value_7_max")));
        properties.setProperty("gain_1_value_8_min", String.valueOf(gainSettings.getInt("gain_1_value_8_min")));
        properties.setProperty("gain_1_value_8_max", String.valueOf(gainSettings.getInt("gain_1_value_8_max")));
        properties.setProperty("gain_1_value_9_min", String.valueOf(gainSettings.getInt("gain_1_value_9_min")));
        properties.setProperty("gain_1_value_9_max", String.valueOf(gainSettings.getInt("gain_1_value_9_max")));

        // Table 2 thresholds, one through nine.
        properties.setProperty("gain_2_threshold_1", String.valueOf(gainSettings.getInt("gain_2_threshold_1")));
        properties.setProperty("gain_2_threshold_2", String.valueOf(gainSettings.getInt("gain_2_threshold_2")));
        properties.setProperty("gain_2_threshold_3", String.valueOf(gainSettings.getInt("gain_2_threshold_3")));
        properties.setProperty("gain_2_threshold_4", String.valueOf(gainSettings.getInt("gain_2_threshold_4")));
        properties.setProperty("gain_2_threshold_5", String.valueOf(gainSettings.getInt("gain_2_threshold_5")));
        properties.setProperty("gain_2_threshold_6", String.valueOf(gainSettings.getInt("gain_2_threshold_6")));
        properties.setProperty("gain_2_threshold_7", String.valueOf(gainSettings.getInt("gain_2_threshold_7")));
        properties.setProperty("gain_2_threshold_8", String.valueOf(gainSettings.getInt("gain_2_threshold_8")));
        properties.setProperty("gain_2_threshold_9", String.valueOf(gainSettings.getInt("gain_2_threshold_9")));

        // Table 2 pairs 3 through 8 only. Its value_9 pair holds -1 in setDefaults and is not
        // stored.
        properties.setProperty("gain_2_value_3_min", String.valueOf(gainSettings.getInt("gain_2_value_3_min")));
        properties.setProperty("gain_2_value_3_max", String.valueOf(gainSettings.getInt("gain_2_value_3_max")));
        properties.setProperty("gain_2_value_4_min", String.valueOf(gainSettings.getInt("gain_2_value_4_min")));
        properties.setProperty("gain_2_value_4_max", String.valueOf(gainSettings.getInt("gain_2_value_4_max")));
        properties.setProperty("gain_2_value_5_min", String.valueOf(gainSettings.getInt("gain_2_value_5_min")));
        properties.setProperty("gain_2_value_5_max", String.valueOf(gainSettings.getInt("gain_2_value_5_max")));
        properties.setProperty("gain_2_value_6_min", String.valueOf(gainSettings.getInt("gain_2_value_6_min")));
        properties.setProperty("gain_2_value_6_max", String.valueOf(gainSettings.getInt("gain_2_value_6_max")));
        properties.setProperty("gain_2_value_7_min", String.valueOf(gainSettings.getInt("gain_2_value_7_min")));
        properties.setProperty("gain_2_value_7_max", String.valueOf(gainSettings.getInt("gain_2_value_7_max")));
        properties.setProperty("gain_2_value_8_min", String.valueOf(gainSettings.getInt("gain_2_value_8_min")));
        properties.setProperty("gain_2_value_8_max", String.valueOf(gainSettings.getInt("gain_2_value_8_max")));

        // Table 3 thresholds, one through nine.
        properties.setProperty("gain_3_threshold_1", String.valueOf(gainSettings.getInt("gain_3_threshold_1")));
        properties.setProperty("gain_3_threshold_2", String.valueOf(gainSettings.getInt("gain_3_threshold_2")));
        properties.setProperty("gain_3_threshold_3", String.valueOf(gainSettings.getInt("gain_3_threshold_3")));
        properties.setProperty("gain_3_threshold_4", String.valueOf(gainSettings.getInt("gain_3_threshold_4")));
        properties.setProperty("gain_3_threshold_5", String.valueOf(gainSettings.getInt("gain_3_threshold_5")));
        properties.setProperty("gain_3_threshold_6", String.valueOf(gainSettings.getInt("gain_3_threshold_6")));
        properties.setProperty("gain_3_threshold_7", String.valueOf(gainSettings.getInt("gain_3_threshold_7")));
        properties.setProperty("gain_3_threshold_8", String.valueOf(gainSettings.getInt("gain_3_threshold_8")));
        properties.setProperty("gain_3_threshold_9", String.valueOf(gainSettings.getInt("gain_3_threshold_9")));

        // Table 3 pairs 1 through 7. Pairs 8 and 9 are left out, the same as in loadFromFile.
        properties.setProperty("gain_3_value_1_min", String.valueOf(gainSettings.getInt("gain_3_value_1_min")));
        properties.setProperty("gain_3_value_1_max", String.valueOf(gainSettings.getInt("gain_3_value_1_max")));
        properties.setProperty("gain_3_value_2_min", String.valueOf(gainSettings.getInt("gain_3_value_2_min")));
        properties.setProperty("gain_3_value_2_max", String.valueOf(gainSettings.getInt("gain_3_value_2_max")));
        properties.setProperty("gain_3_value_3_min", String.valueOf(gainSettings.getInt("gain_3_value_3_min")));
        properties.setProperty("gain_3_value_3_max", String.valueOf(gainSettings.getInt("gain_3_value_3_max")));
        properties.setProperty("gain_3_value_4_min", String.valueOf(gainSettings.getInt("gain_3_value_4_min")));
        properties.setProperty("gain_3_value_4_max", String.valueOf(gainSettings.getInt("gain_3_value_4_max")));
        properties.setProperty("gain_3_value_5_min", String.valueOf(gainSettings.getInt("gain_3_value_5_min")));
        properties.setProperty("gain_3_value_5_max", String.valueOf(gainSettings.getInt("gain_3_value_5_max")));
        properties.setProperty("gain_3_value_6_min", String.valueOf(gainSettings.getInt("gain_3_value_6_min")));
        properties.setProperty("gain_3_value_6_max", String.valueOf(gainSettings.getInt("gain_3_value_6_max")));
        properties.setProperty("gain_3_value_7_min", String.valueOf(gainSettings.getInt("gain_3_value_7_min")));
        properties.setProperty("gain_3_value_7_max", String.valueOf(gainSettings.getInt("gain_3_value_7_max")));

        // Saving reads gainSettings and never changes it. The boolean from saveParams is passed on
        // unchanged.
        return ParamStorage.saveParams(properties, context);
    }

    /**
     * Writes built-in numbers for every stored key, plus the extra -1 pairs. It does not touch the
     * store itself, which is why loadFromFile calls saveToFile straight after it.
     */
    public static void setDefaults(GainSettings gainSettings) {
        // Each limit doubles the one before: 170, then 340 (2×170), then 680 (4×170). Each table's
        // thresholds stay below one of these: table 1 tops out at 614 under 680, table 2 at 307
        // under 340, and table 3 at 148 under 170.
        gainSettings.setInt("gain_limit_3", 170);
        gainSettings.setInt("gain_limit_2", 340);
        gainSettings.setInt("gain_limit_1", 680);

        // The nine thresholds rise from 63 to 614 in steps of 63 to 75, for example 63, then 137
        // (+74), then 201 (+64).
        gainSettings.setInt("gain_1_threshold_1", 63);
        gainSettings.setInt("gain_1_threshold_2", 137);
        gainSettings.setInt("gain_1_threshold_3", 201);
        gainSettings.setInt("gain_1_threshold_4", 275);
        gainSettings.setInt("gain_1_threshold_5", 339);
        gainSettings.setInt("gain_1_threshold_6", 402);
        gainSettings.setInt("gain_1_threshold_7", 477);
        gainSettings.setInt("gain_1_threshold_8", 540);
        gainSettings.setInt("gain_1_threshold_9", 614);

        // The -1 pairs 1 and 2 of table 1 are neither saved nor loaded. After a load from the
        // store they keep whatever this GainSettings held before, and only setDefaults sets them.
        gainSettings.setInt("gain_1_value_1_min", -1);
        gainSettings.setInt("gain_1_value_1_max", -1);
        gainSettings.setInt("gain_1_value_2_min", -1);
        gainSettings.setInt("gain_1_value_2_max", -1);

        // Each pair is a min/max range. Consecutive ranges rise with a gap of 10 or 11 between
        // them; for example, pair 3 ends at 424 and pair 4 starts at 434, while pair 7 ends at 858
        // and pair 8 starts at 869.
        gainSettings.setInt("gain_1_value_3_min", 349);
        gainSettings.setInt("gain_1_value_3_max", 424);
        gainSettings.setInt("gain_1_value_4_min", 434);
        gainSettings.setInt("gain_1_value_4_max", 530);
        gainSettings.setInt("gain_1_value_5_min", 540);
        gainSettings.setInt("gain_1_value_5_max", 636);
        gainSettings.setInt("gain_1_value_6_min", 646);
        gainSettings.setInt("gain_1_value_6_max", 742);
        gainSettings.setInt("gain_1_value_7_min", 752);
        gainSettings.setInt("gain_1_value_7_max", 858);
        gainSettings.setInt("gain_1_value_8_min", 869);
        gainSettings.setInt("gain_1_value_8_max", 975);
        gainSettings.setInt("gain_1_value_9_min", 985);
        // Pair 9 is a single point, with min and max both 985.
        gainSettings.setInt("gain_1_value_9_max", 985);

        // Table 2 thresholds rise from 31 to 307, roughly half of table 1's numbers; for example,
        // 63 here against 137 there, and 137 here against 275 there.
        gainSettings.setInt("gain_2_threshold_1", 31);
        gainSettings.setInt("gain_2_threshold_2", 63);
        gainSettings.setInt("gain_2_threshold_3", 106);
        gainSettings.setInt("gain_2_threshold_4", 137);
        gainSettings.setInt("gain_2_threshold_5", 169);
        gainSettings.setInt("gain_2_threshold_6", 201);
        gainSettings.setInt("gain_2_threshold_7", 233);
        gainSettings.setInt("gain_2_threshold_8", 275);
        gainSettings.setInt("gain_2_threshold_9", 307);

        // The same -1 marker as in table 1, for pairs 1 and 2, which the store also skips.
        gainSettings.setInt("gain_2_value_1_min", -1);
        gainSettings.setInt("gain_2_value_1_max", -1);
        gainSettings.setInt("gain_2_value_2_min", -1);
        gainSettings.setInt("gain_2_value_2_max", -1);

        // Table 2 ranges run from 180 to 339, with gaps of 10 or 11 between them; for example, 190
        // to 201, then 212 to 222.
        gainSettings.setInt("gain_2_value_3_min", 180);
        gainSettings.setInt("gain_2_value_3_max", 190);
        gainSettings.setInt("gain_2_value_4_min", 201);
        gainSettings.setInt("gain_2_value_4_max", 212);
        gainSettings.setInt("gain_2_value_5_min", 222);
        gainSettings.setInt("gain_2_value_5_max", 233);
        gainSettings.setInt("gain_2_value_6_min", 243);
        gainSettings.setInt("gain_2_value_6_max", 265);
        gainSettings.setInt("gain_2_value_7_min", 275);
        gainSettings.setInt("gain_2_value_7_max", 296);
        gainSettings.setInt("gain_2_value_8_min", 307);
        gainSettings.setInt("gain_2_value_8_max", 339);
        // Unlike table 1, table 2 sets pair 9 to -1. Neither method that uses the store covers it,
        // which is why table 2 stores twelve value keys and not fourteen.
        gainSettings.setInt("gain_2_value_9_min", -1);
        gainSettings.setInt("gain_2_value_9_max", -1);


        // Table 3 thresholds rise from 10 to 148, all below gain_limit_3 at 170.
        gainSettings.setInt("gain_3_threshold_1", 10);
        gainSettings.setInt("gain_3_threshold_2", 31);
        gainSettings.setInt("gain_3_threshold_3", 53);
        gainSettings.setInt("gain_3_threshold_4", 63);
        gainSettings.setInt("gain_3_threshold_5", 84);
        gainSettings.setInt("gain_3_threshold_6", 106);
        gainSettings.setInt("gain_3_threshold_7", 116);
        gainSettings.setInt("gain_3_threshold_8", 137);
        gainSettings.setInt("gain_3_threshold_9", 148);

        // Table 3 is the only table whose value pairs start at 1, and its first range begins at 0.
        // The ranges rise with gaps of 11, then 10 before the last: 31 to 42, 63 to 74, and 159 to
        // 169.
        gainSettings.setInt("gain_3_value_1_min", 0);
        gainSettings.setInt("gain_3_value_1_max", 31);
        gainSettings.setInt("gain_3_value_2_min", 42);
        gainSettings.setInt("gain_3_value_2_max", 63);
        gainSettings.setInt("gain_3_value_3_min", 74);
        gainSettings.setInt("gain_3_value_3_max", 95);
        gainSettings.setInt("gain_3_value_4_min", 106);
        gainSettings.setInt("gain_3_value_4_max", 116);
        gainSettings.setInt("gain_3_value_5_min", 127);
        gainSettings.setInt("gain_3_value_5_max", 137);
        gainSettings.setInt("gain_3_value_6_min", 148);
        gainSettings.setInt("gain_3_value_6_max", 159);
        gainSettings.setInt("gain_3_value_7_min", 169);
        // Pair 7 is a single point at 169, the last value stored for table 3.
        gainSettings.setInt("gain_3_value_7_max", 169);
        // Pairs 8 and 9 hold -1 and are not saved or loaded, mirroring pairs 1 and 2 of the other
        // two tables.
        gainSettings.setInt("gain_3_value_8_min", -1);
        gainSettings.setInt("gain_3_value_8_max", -1);
        gainSettings.setInt("gain_3_value_9_min", -1);
        gainSettings.setInt("gain_3_value_9_max", -1);
    }
}
