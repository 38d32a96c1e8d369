/*
 * Picks the directory used for saved pictures. From Android 10 on it is the app's own external
 * Pictures directory whatever toUser says, or an empty string when that directory is unavailable.
 * Below Android 10 it is a Pictures folder under a top-level folder on external storage, created
 * if needed. When toUser is false it is instead a cache subfolder there, marked with a .nomedia
 * file.
 */
package com.welrarix.bangkucun;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class PicturesDirHelper {

    private Context context;
    private String appDirName;

    public PicturesDirHelper(Context context) {
        this.context = context;
        appDirName = context.getPackageName();
        // Keeps only the last segment of the package name; for example, com.welrarix.bangkucun
        // gives bangkucun.
        appDirName = appDirName.substring(appDirName.lastIndexOf(".") + 1);
    }

    public String getPicturesDir(boolean toUser) {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File extPicturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return ((extPicturesDir == null) ? "" : extPicturesDir.getAbsolutePath());
        } else {
            if (toUser) {
                path = Environment.getExternalStorageDirectory() + "/" + appDirName + "/" + Environment.DIRECTORY_PICTURES;
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return dir.getAbsolutePath();
            } else {
                path = (Environment.getExternalStorageDirectory() + "/" + appDirName + "/" + Environment.DIRECTORY_PICTURES + "/cache");
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                createNoMediaFile(path);
                return path;

            }
        }
    }


    /**
     * A .nomedia file makes media scanners skip the folder, so cached images stay out of
     * galleries. If the file cannot be created, the error is only printed.
     */
    private void createNoMediaFile(String dir) {
        File noMedia = new File(dir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
