/*
 * Loads and saves a Properties set as the XML file param_snor.xml in SnorFiles/Param under
 * external storage, creating that folder when missing, and deletes directory trees. Both file
 * methods report failure by their return value, null or false, and log the errors they catch.
 */
package com.calbetra.snor.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

public class ParamStorage {

    private static final Calendar calendar = Calendar.getInstance();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Computed once when the class loads, so it keeps that day's date for the life of the process.
     */
    private static final String today = dateFormat.format(calendar.getTime());
    private static String columnsHeader =
            "<tr> <th>Info Collums</th>";
    private static String movieHeader =
            "<tr> <th>Info Movie</th>";
    private static String testHeader = "<tr> <th>Test</th>";

    /**
     * Load the params from the xml file on the storage
     * @return deserialized xml file as an hash table, or null if it could not be read
     */
    static Properties loadParams(Context context) {

        Properties props = new Properties();
        try {
            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SnorFiles/Param");

            // Reaching the file needs the folder to exist or be created; if not, or if the file is
            // absent or cannot be read, null is returned.
            if (path.exists() || path.mkdirs()) {
                File file = new File(path.getPath() + File.separator + "param_snor.xml");
                if (file.exists()) {
                    // loadFromXML closes the stream when it returns.
                    props.loadFromXML(new FileInputStream(file));
                } else {
                    props = null;
                    Log.e("Esfer0", "Param not read");
                }
            } else {

                props = null;
                Log.e("Esfer0", "Param not read");
            }
        } catch (IOException ex) {
            props = null;
            Log.e("Esfer0", "Param not read");
            ex.printStackTrace();
        }
        return props;
    }

    // Deletes a directory together with its contents; other paths are left untouched.
    public static void deleteRecursively(File path){
        // Children go first, depth first, because a directory can only be deleted once empty; a
        // failed delete is ignored.
        if (path.isDirectory()) {
            for (String child : path.list()) {
                File f = new File(path, child);

                if (f.isDirectory()) {
                    deleteRecursively(f);
                    f.delete();
                } else {
                    f.delete();
                }
            }
            path.delete();
        }
    }

    /**
     *
     * Save the specified params as an xml file.
     *
     * @return true if the params file is correctly saved, otherwise false
     */
    static boolean saveParams(Properties props, Context context){

        boolean isSaved = false;
        try {
            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SnorFiles/Param");
            if (path.exists() || path.mkdirs()) {
                File file = new File(path.getPath() + File.separator + "param_snor.xml");
                boolean created = true;
                // An existing file is overwritten when the stream opens; a missing one is created
                // first.
                if (!file.exists()) {
                    created = file.createNewFile();
                }
                if (created) {
                    // storeToXML leaves the stream open.
                    FileOutputStream out = new FileOutputStream(file);
                    props.storeToXML(out, "SNOR params");
                    out.close();
                    // Set only after the write and close complete; any exception on the way leaves
                    // false and is printed.
                    isSaved = true;
                } else {
                    Log.e("Esfer0", "Не удалось создать файл !");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSaved;
    }

}
