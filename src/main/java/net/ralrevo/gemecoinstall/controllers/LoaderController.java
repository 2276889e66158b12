/*
 * Decides at startup which web content the app opens. With a network it starts an update check or
 * a zip download task; without one it falls back to content already on the device. When no local
 * index.html exists, it asks the hosting LoaderActivity for a dialog whose confirm button extracts
 * a zip bundled in the assets. The context must be that LoaderActivity, because several methods
 * cast it to Activity or LoaderActivity.
 */
package net.ralrevo.gemecoinstall.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Locale;

import net.ralrevo.gemecoinstall.LoaderActivity;
import net.ralrevo.gemecoinstall.MainActivity;
import net.ralrevo.gemecoinstall.R;
import net.ralrevo.gemecoinstall.asyncTasks.CheckForUpdateAsyncTask;
import net.ralrevo.gemecoinstall.asyncTasks.DownloadZipFileTask;
import net.ralrevo.gemecoinstall.asyncTasks.ExtractAssetsZipTask;
import net.ralrevo.gemecoinstall.utils.NetworkUtils;
import net.ralrevo.gemecoinstall.utils.StorageUtils;

public class LoaderController {

    /**
     * Held so cancelDownload can reach it. It stays null until startZipDownload runs with a
     * network, and each such call replaces it.
     */
    DownloadZipFileTask downloadZipFileTask;
    private Context context;

    public LoaderController(Context context) {
        this.context = context;
    }

    /**
     * Check for an update if the network is connected.
     * If the network is not there we will use the old content.
     */
    public void checkForUpdate(){
        if(NetworkUtils.isNetworkAvailable(context))
            new CheckForUpdateAsyncTask(context).execute();
        else
            launchOldContent();

    }

    public void startZipDownload(){
        if(NetworkUtils.isNetworkAvailable(context)) {
            downloadZipFileTask = new DownloadZipFileTask(context);
            downloadZipFileTask.execute();
        } else {
            launchOldContent();
        }
    }

    /**
     * Does nothing if no download was started; otherwise it requests cancellation with
     * interruption allowed.
     */
    public void cancelDownload(){
        if(downloadZipFileTask != null){
            downloadZipFileTask.cancel(true);
        }
    }

    /**
     * Returns the form Locale.toString gives, for example "en_US" for English in the United
     * States.
     */
    public String getDefaultLocale(){
        return Locale.getDefault().toString();
    }

    /**
     *
     * @param clearCache Defines if the cache should be cleared when the app opens.
     */
    public void launchMainActivity(Boolean clearCache){
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("ClearCache", clearCache);
        // Finishing the loader after starting MainActivity removes it from the back stack, so Back
        // from the main screen does not come back here.
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    public void launchOldContent() {
        //If no index.html can be found, launch the dialog thing.
        String app_dir = StorageUtils.getAppDirectory(context);
        String index_file = app_dir + "/www/index.html";

        // Existing content opens without clearing the cache. The dialog below is the only route
        // for a device with no content.
        if(StorageUtils.dirExists(index_file)){
            launchMainActivity(false);
        } else {
            //No content found!!!

            ((LoaderActivity) context).showDownloadDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            extractDefaultZip();
                        }
                    },
                    null,
                    context.getResources().getString(R.string.zip_error),
                    context.getResources().getString(R.string.network_error));

        }

    }

    public void extractDefaultZip(){
        new ExtractAssetsZipTask(context, ((LoaderActivity) context).getProgressBar()).execute();
    }
}
