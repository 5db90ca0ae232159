/*
 * Builds file paths under the external storage root, creating the directories along the way, and
 * carries the readable and writable flags that AppUtils.appendToFile sets from the media state.
 */
package io.left.idatashare.util;

import android.os.Environment;

import java.io.File;

public final class ExternalStorage {
    boolean readable;
    boolean writable;

    public static String getExternalFilePath(String path, String filename) {
        String fpath = null;
        try {
            // path is appended with no separator, so it must start with "/".
            path = Environment.getExternalStorageDirectory() + path;
            File file = new File(path);

            if (!file.exists()) {
                file.mkdirs();
            }

            fpath = file.toString() + "/" + filename;

        } catch (Exception e) {

        }

        // Stays null if any step above threw.
        return fpath;
    }
}
