/*
 * Unpacks the zip bundled in the app's assets into the app directory's www folder on a background
 * thread, then either starts the main activity or falls back to old content. doInBackground opens
 * the asset and feeds it to ZipUtils. The ZipUtils callback either stores a percentage or flips
 * status. publishProgress then lets onProgressUpdate redraw the LoaderActivity views on the UI
 * thread. onPostExecute reads the Boolean result, and on success records the ETag "0" before
 * launching.
 */
package net.ralrevo.gemecoinstall.asyncTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.ralrevo.gemecoinstall.LoaderActivity;
import net.ralrevo.gemecoinstall.R;
import net.ralrevo.gemecoinstall.ZipProgressCallback;
import net.ralrevo.gemecoinstall.utils.StorageUtils;
import net.ralrevo.gemecoinstall.utils.ZipUtils;

public class ExtractAssetsZipTask extends AsyncTask
{
    private Context context;
    private ProgressBar progress;
    /**
     * Written by the unzip callback on the background thread and read later by onProgressUpdate,
     * because UPDATE_PROGRESS carries no value of its own.
     */
    private int percentage = 0;
    private enum UITasks
    {
        SHOW_PROGRESS, UPDATE_PROGRESS
    }

    /**
     * Starts true and only exit() sets it false; it is returned as the result when no IOException
     * occurs.
     */
    private Boolean status = true;

    /**
     * The context must be a LoaderActivity, because the progress and result handlers cast it to
     * one.
     */
    public ExtractAssetsZipTask(Context context, ProgressBar progress)
    {
        this.context = context;
        this.progress = progress;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        InputStream input = null;

        try
        {
            input = context.getAssets().open("en_imperial.zip");

            if(input != null)
            {
                publishProgress(UITasks.SHOW_PROGRESS);

                // The stream's available() count is handed to unzipStream as the total size for
                // progress.
                long fileSize = input.available();

                ZipUtils zipUtils = new ZipUtils();

                final String destinationPath = StorageUtils.getAppDirectory(context) + "/www";

                zipUtils.unzipStream(input, destinationPath, fileSize, new ZipProgressCallback()
                {
                        @Override
                        public void onZipProgressUpdate(Object object)
                        {
                            if(object instanceof Integer)
                            {
                                percentage = (int) object;
                                publishProgress(UITasks.UPDATE_PROGRESS);
                            }
                            else
                            {
                                // exit() only sets the flag; the flag is read when doInBackground
                                // returns.
                                exit();
                            }
                        }
                });
            }
            else
            {
                return false;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // A failed open or read yields false, so onPostExecute launches the old content.
            return false;
        }
        finally
        {
            // Closes the asset stream whichever way the try block ends, including the early false
            // returns.
            try
            {
                if(input != null)
                {
                    input.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
            }
        }

        return status;
    }

    /**
     * Runs on the UI thread after publishProgress.
     *
     * @param progress The value indicating progress.
     */
    protected void onProgressUpdate(Object[] progress)
    {
        if(progress[0].equals(UITasks.SHOW_PROGRESS))
        {
            ((LoaderActivity)this.context).showUpdateChecker(false);
            ((LoaderActivity)this.context).showDownloadProgress(true);
            ((LoaderActivity)this.context).updateDownloadProgressText(this.context.getResources().getString(R.string.updating_data));
        }
        else if (progress[0].equals(UITasks.UPDATE_PROGRESS))
        {
            // Percentages above 100 are not passed to the progress bar.
            if(percentage <= 100)
            {
                ((LoaderActivity)this.context).updateDownloadProgressBar(percentage);
            }
        }
    }

    private void exit()
    {
        status = false;
    }

    /**
     * Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.
     * <p/>
     * This method won't be invoked if the task was cancelled.
     *
     * @param object The result of the operation computed by {@link #doInBackground}.
     */
    @Override
    protected void onPostExecute(Object object)
    {
        // Only Boolean true counts as success; false or any other result takes the fallback
        // branch.
        if(object instanceof Boolean && (Boolean)object == true)
        {
            ((LoaderActivity) this.context).showDownloadProgress(false);
            // Stores "0" as the saved ETag. CheckForUpdateAsyncTask's isValidEtag rejects "0", so
            // its next check sends no etag parameter. If the server then answers with a valid
            // ETag, that check reports a first download and starts the zip download.
            saveETag("0");
            ((LoaderActivity)this.context).getLoaderController().launchMainActivity(false);
        }
        else
        {
            // Unpacking failed: open the content on disk, or offer the bundled zip again
            ((LoaderActivity) this.context).showDownloadProgress(false);
            ((LoaderActivity) this.context).getLoaderController().launchOldContent();
        }
    }

    /**
     * Writes under the zip_etag key in the same preference file the update tasks read; commit()
     * writes synchronously, and a null value is skipped.
     */
    private void saveETag(String eTag)
    {
        if(eTag != null)
        {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(context.getString(R.string.zip_etag), eTag);

            editor.commit();
        }
    }
}
