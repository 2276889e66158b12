/*
 * Static helpers that resolve the app's private and external storage folders, create them when
 * absent, and log the contents of the private files directory, listing paths containing www one
 * level deeper.
 */
package net.ralrevo.gemecoinstall.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StorageUtils {

    /**
     * File.exists is also true for a plain file, so a file at that path counts as existing.
     */
    public static Boolean dirExists(String dirToTest){
        File f = new File(dirToTest);
        return f.exists();
    }

    public static void createDirectory(String targetDir){
        File f = new File(targetDir);
        // Also creates any missing parent folders. The boolean result is ignored.
        f.mkdirs();
    }

    public static void printInternalStorageFiles(Context context){
        String TAG = "INTERNAL STORAGE";
        Log.i(TAG, "PRIVATE FILES AND FOLDERS");
        File dir = new File(getAppDirectory(context));
        for(File f : dir.listFiles()) {
            if(f.getPath().contains("www")) {
                Log.i(TAG, "PRIVATE FOLDER: " + f.getPath());
                for(File w : f.listFiles()) {
                    Log.i(TAG, "PRIVATE FILE within www: " + w.getPath());
                    if(w.isDirectory()){
                        printStorageFiles(w);
                    }
                }
            } else {
                Log.i(TAG, "PRIVATE FILE: " + f.getPath());
            }
        }
    }

    public static String getPublicAppDirectory(Context context){
        // A folder named after the package at the external storage root, created when absent.
        String targetDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/net.ralrevo.gemecoinstall";
        if(!dirExists(targetDir)){
            createDirectory(targetDir);
        }
        return targetDir;
    }

    public static String getAppDirectory(Context context){
        // The app's private internal files folder, created only if the check finds it missing.
        File f = context.getFilesDir();
        String targetDir = f.getAbsolutePath();
        if(!dirExists(targetDir)){
            createDirectory(targetDir);
        }
        return targetDir;
    }

    public static String getDownloadsFolder(){
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return path.getPath();
    }

    public static void printStorageFiles(File targetFile){
        String TAG = "INTERNAL STORAGE";
        Log.i(TAG, "PRIVATE FILES AND FOLDERS");
        for(File f : targetFile.listFiles()) {
            // Only a path containing www that is not already under a /www/ folder gets its
            // children listed. For a folder passed in such as files/www/js, every entry is logged
            // as a plain FILE.
            if(f.getPath().contains("www") && !f.getPath().contains("/www/")) {
                Log.i(TAG, "FOLDER: " + f.getPath());
                for(File w : f.listFiles()) {
                    Log.i(TAG, "FILE within www: " + w.getPath());
                }
            } else {
                Log.i(TAG, "FILE: " + f.getPath());
            }
        }
    }

}
