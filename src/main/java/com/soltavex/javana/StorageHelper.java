/*
 * Picks a cache directory and shows a toast when it has less than 60 MB free. init prefers the
 * app's external files directory and falls back to shared external storage. It uses the external
 * cache directory if there is one, and otherwise a Cache folder under the files path. getCachePath
 * runs init the first time it is needed.
 */
package com.soltavex.javana;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.File;

public class StorageHelper {
    private static boolean initialized;
    private static boolean lowSpaceWarned;
    private static String externalFilesPath;
    private static String cachePath;

    public static void init(Context context) {
        try {
            externalFilesPath = context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e) {
            externalFilesPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        File dir = null;

        if (context.getExternalCacheDir() != null) dir = context.getExternalCacheDir();
        else {
            dir = new File(externalFilesPath, "Cache");
            // mkdir fails when a parent folder is missing; mkdirs then creates the parents too.
            if (!dir.mkdir()) dir.mkdirs();
        }

        cachePath = dir.getAbsolutePath();

        long availableSpace = 0;

        // StatFs.getAvailableBytes exists from API 18 onward; older devices use File.getFreeSpace.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            StatFs stat = new StatFs(cachePath);
            availableSpace = stat.getAvailableBytes();
        } else {
            availableSpace = new File(cachePath).getFreeSpace();
        }

        // warn below 60 MB
        if (availableSpace < 62914560L) {
            Toast.makeText(context, "Warning: Low disk space", Toast.LENGTH_LONG).show();
        }
    }

    public static String getCachePath(Context context) {
        if (cachePath == null) init(context);

        return cachePath;
    }
}
