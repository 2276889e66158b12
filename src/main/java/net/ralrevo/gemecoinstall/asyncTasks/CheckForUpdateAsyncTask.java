package net.ralrevo.gemecoinstall.asyncTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import net.ralrevo.gemecoinstall.LoaderActivity;
import net.ralrevo.gemecoinstall.R;

public class CheckForUpdateAsyncTask extends AsyncTask
{
    /**
     * The URL that we request
     */
    private URL url;

    private String locale;
    private String newEtag = null;

    private LoaderActivity activity;

    public CheckForUpdateAsyncTask(Context context)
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
        State state;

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

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty ("Content-Language", locale);
            conn.connect();

            // If the request was successful
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // Get the new incoming eTag value
                newEtag = conn.getHeaderField("Etag");
                if (isValidEtag(newEtag))
                {
                    // If the eTag has changed
                    if (!newEtag.equals(oldEtag))
                    {
                        // Determine if this is the first download after installation
                        if(oldEtag == null || oldEtag.equals("0"))
                        {
                            state = State.FIRST_DOWNLOAD;
                        }
                        else
                        {
                            state = State.PREVIOUSLY_DOWNLOADED;
                        }
                    }
                    else
                    {
                        state = State.SAME_ETAG;
                    }
                }
                else
                {
                    state = State.INVALID_ETAG;
                }
            }
            else
            {
                state = State.NETWORK_ERROR;
            }
            conn.disconnect();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            state = State.EXCEPTION;
        }

        return state;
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
        else if (eTag.equals("null") || eTag.equals("") || eTag.equals("0"))
        {
            return false;
        }

        return true;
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
        if(object instanceof State)
        {
            if(object.equals(State.FIRST_DOWNLOAD))
            {
               activity.getLoaderController().startZipDownload();
            }
            else if(object.equals(State.PREVIOUSLY_DOWNLOADED))
            {
                // The content has changed since the last download: fetch it again
                activity.getLoaderController().startZipDownload();
            }
            else if(object.equals(State.SAME_ETAG))
            {
                activity.getLoaderController().launchMainActivity(false);
            }
            else
            {
                activity.getLoaderController().launchOldContent();
            }
        }
    }

    private enum State
    {
        INVALID_ETAG, SAME_ETAG, EXCEPTION, NETWORK_ERROR, PREVIOUSLY_DOWNLOADED, FIRST_DOWNLOAD
    }
}
