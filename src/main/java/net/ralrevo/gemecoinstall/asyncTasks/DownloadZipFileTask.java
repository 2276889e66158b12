package net.ralrevo.gemecoinstall.asyncTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import net.ralrevo.gemecoinstall.LoaderActivity;
import net.ralrevo.gemecoinstall.R;
import net.ralrevo.gemecoinstall.ZipProgressCallback;
import net.ralrevo.gemecoinstall.utils.StorageUtils;
import net.ralrevo.gemecoinstall.utils.ZipUtils;

public class DownloadZipFileTask extends AsyncTask
{
    /**
     * The URL that we request
     */
    private URL url;

    private String locale;

    private int percentage = 0;

    private String newEtag = null;

    private enum UITasks
    {
        SHOW_PROGRESS, UPDATE_PROGRESS
    }

    private enum Error
    {
        INVALID_ETAG, SAME_ETAG, EXCEPTION, NETWORK_ERROR
    }

    private LoaderActivity activity;

    public DownloadZipFileTask(Context context)
    {
        this.activity = (LoaderActivity) context;
        this.locale = this.activity.getLoaderController().getDefaultLocale();
    }

    /**
     * Defines work to perform on a background thread.
     *
     * @param params The input parameters.
     * @return A result that will be passed to onPostExecute().
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
        /**
         * Set up for network requests and data extraction
         */
        HttpURLConnection conn = null;
        InputStream input = null;

        try
        {
            final String BASE_URL = "http://content-server.example/content/?";

            // Append the locale to the URL
            String urlString = BASE_URL + locale;

            SharedPreferences sharedPref = this.activity.getSharedPreferences(this.activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String oldEtag = null;

            // If we have a previously saved eTag from a previous download
            if(sharedPref.contains(activity.getString(R.string.zip_etag)))
            {
                // Send that first, to see if something has changed
                oldEtag = sharedPref.getString(activity.getString(R.string.zip_etag), null);

                if(isValidEtag(oldEtag))
                {
                    urlString = urlString + "&etag=" + oldEtag;
                }
                else
                {
                    oldEtag = null;
                }
            }

            url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty ("Content-Language", locale);
            conn.connect();

            // If the request was successful get the response contents
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // Get the new incoming eTag value
                newEtag = conn.getHeaderField("Etag");
                if(isValidEtag(newEtag))
                {
                    // If the eTag has not changed from the previous download
                    if(newEtag.equals(oldEtag))
                    {
                        return Error.SAME_ETAG;
                    }
                }
                else
                {
                    return Error.INVALID_ETAG;
                }
            }
            else
            {
                return Error.NETWORK_ERROR;
            }

            // If we are here, that means the old eTag wasn't the same as the incoming eTag
            // So it looks like we are downloading fresh content
            publishProgress(UITasks.SHOW_PROGRESS);

            // Create an InputStream
            input = new BufferedInputStream(url.openStream());

            long fileSize = conn.getContentLength();

            ZipUtils zipUtils = new ZipUtils();

            final String destinationPath = StorageUtils.getAppDirectory(activity) + "/www";

            boolean unzipped = zipUtils.unzipStream(input, destinationPath, fileSize, new ZipProgressCallback()
            {
                @Override
                public void onZipProgressUpdate(Object object)
                {
                    if(object instanceof Integer)
                    {
                        percentage = (int) object;
                        publishProgress(UITasks.UPDATE_PROGRESS);
                    }
                }
            });

            // A broken unzip leaves the old ETag, so the next start downloads again
            if(!unzipped)
            {
                return Error.EXCEPTION;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            return Error.EXCEPTION;
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ioe.printStackTrace(pw);
                }
            }

            if (conn != null)
            {
                conn.disconnect();
            }
        }

        return true;
    }

    /**
     * Make sure the eTag is valid
     */
    private Boolean isValidEtag(String  eTag)
    {
        if(eTag == null)
        {
            return false;
        }
        else if (eTag.equals("null") || eTag.equals(""))
        {
            return false;
        }

        return true;
    }

    /**
     * Runs on the UI thread after publishProgress.
     *
     * @param progress The value indicating progress.
     */
    protected void onProgressUpdate(Object[] progress)
    {
        // Hide the update checker label
        this.activity.showUpdateChecker(false);

        if(progress[0].equals(UITasks.SHOW_PROGRESS))
        {
            this.activity.showUpdateChecker(false);
            this.activity.showDownloadProgress(true);
            this.activity.showCancelButton();
            this.activity.updateDownloadProgressText(this.activity.getResources().getString(R.string.downloading_data));
        }
        else if (progress[0].equals(UITasks.UPDATE_PROGRESS))
        {
            if(percentage <= 100)
            {
                this.activity.updateDownloadProgressBar(percentage);
            }
        }
    }

    /**
     * Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</br></br>
     * This method won't be invoked if the task was cancelled.
     *
     * @param object The result of the operation computed by {@link #doInBackground}.
     */
    protected void onPostExecute(Object object)
    {
        if(object instanceof Error)
        {
            if(object.equals(Error.SAME_ETAG))
            {
                this.activity.showDownloadProgress(false);
                this.activity.getLoaderController().launchMainActivity(false);
            }
            else
            {
                this.activity.showDownloadProgress(false);
                this.activity.getLoaderController().launchOldContent();
            }
        }
        else if (object instanceof Boolean && (Boolean)object == true)
        {
            this.activity.showDownloadProgress(false);
            saveETag();
            this.activity.getLoaderController().launchMainActivity(true);
        }
    }

    public void saveETag()
    {
        if(newEtag != null)
        {
            SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(activity.getString(R.string.zip_etag), newEtag);

            editor.commit();
        }
    }
}
