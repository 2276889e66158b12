package net.ralrevo.gemecoinstall.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ralrevo.gemecoinstall.utils.StorageUtils;

/**
 * Reads a text file of the content folder (files/www) off the main thread and hands its text to the
 * callback. A file that can't be read hands over an empty string, which no JSON parser accepts.
 */
public class ReadFileTask extends AsyncTask
{
    private String path;
    private AsyncTaskCallback callback;

    public ReadFileTask(Context context, String file, AsyncTaskCallback callback)
    {
        this.path = StorageUtils.getAppDirectory(context) + "/www/" + file;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        try (InputStream input = new FileInputStream(path))
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
            }
            return output.toString("UTF-8");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(Object object)
    {
        callback.finishAsyncTask(object);
    }
}
