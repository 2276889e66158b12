package net.ralrevo.gemecoinstall.asyncTasks;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.ralrevo.gemecoinstall.MainActivity;

public class DownloadFileTask extends AsyncTask
{
    /**
     * The URL that we request
     */
    private URL url;

    private String locale;
    private String destination;

    private AsyncTaskCallback proceed;
    private AsyncTaskCallback cancel;
    private MainActivity activity;

    public DownloadFileTask(MainActivity activity, String path, String destination, AsyncTaskCallback proceed,  AsyncTaskCallback cancel)
    {
        this.activity = activity;
        this.locale = this.activity.getAppController().getDefaultLocale();
        this.destination = destination;
        this.proceed = proceed;
        this.cancel = cancel;

        try
        {
            url = new URL(path);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
        }
    }

    /**
     * Defines work to perform on a background thread.
     *
     * @param params The input parameters.
     * @return A result that will be passed to onPostExecute().
     */
    @Override
    protected Boolean doInBackground(Object[] params)
    {

        try
        {
            URLConnection connection = url.openConnection();
            connection.connect();

            try (InputStream input = new BufferedInputStream(url.openStream());
                 FileOutputStream output = new FileOutputStream(destination))
            {
                byte data[] = new byte[1024];
                int count;

                while ((count = input.read(data)) != -1)
                {
                    // Write data to file
                    output.write(data, 0, count);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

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
        proceed.finishAsyncTask(object);
    }
    @Override
    protected void onCancelled(Object o)
    {
        super.onCancelled(o);
        cancel.finishAsyncTask(true);
    }
}
