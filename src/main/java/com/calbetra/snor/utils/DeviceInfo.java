/*
 * Builds a readable device name from the build manufacturer and model strings.
 */
package com.calbetra.snor.utils;

import android.os.Build;
import android.text.TextUtils;

public final class DeviceInfo {
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already begins with the manufacturer, only the model is used; otherwise the
        // capitalized manufacturer is put before the raw model.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter after the start or after whitespace while other characters pass
     * through, so 'lge 4ever' becomes 'Lge 4Ever'; null or empty input is returned unchanged.
     */
    private static String capitalizeWords(String string) {
        if (!TextUtils.isEmpty(string)){
            char[] charArray = string.toCharArray();
            boolean foundSpace = true;
            string = "";
            for(char symbol : charArray) {
                if(Character.isLetter(symbol) && foundSpace) {
                    string += Character.toUpperCase(symbol);
                    foundSpace = false;
                }
                else {
                    string += symbol;
                    if(Character.isWhitespace(symbol)) {
                        foundSpace = true;
                    }
                }
            }
        }
        return string;
    }
}
