/*
 * Downloads PDFs into the downloads folder and opens them in an external viewer. A bulk run reads
 * a JSON list and shows its total size in a confirm dialog. It then fetches the files one at a
 * time: each task's callback advances downloadIndex and schedules the next download, and after the
 * last file it hides the progress dialog and runs the web view callback. A single file is
 * downloaded only when missing, then opened. Every target path is checked against the canonical
 * downloads folder before anything is written or opened.
 */
package net.ralrevo.gemecoinstall.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.ralrevo.gemecoinstall.MainActivity;
import net.ralrevo.gemecoinstall.R;
import net.ralrevo.gemecoinstall.WebViewClientCallback;
import net.ralrevo.gemecoinstall.asyncTasks.AsyncTaskCallback;
import net.ralrevo.gemecoinstall.asyncTasks.DownloadFileTask;
import net.ralrevo.gemecoinstall.asyncTasks.ReadFileTask;
import net.ralrevo.gemecoinstall.utils.NetworkUtils;
import net.ralrevo.gemecoinstall.utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFController {

    private Context context;
    private WebViewClientCallback webViewCallback;
    /**
     * Index into files of the entry being downloaded. It is reset to 0 before each bulk run and
     * after the last file.
     */
    private int downloadIndex = 0;
    /**
     * Counts downloads whose result was not Boolean.FALSE; it is reset together with
     * downloadIndex.
     */
    private int actualDownloadCount = 0;
    private JSONArray files;
    /**
     * The latest task started by downloadPdf, kept so cancel can stop it.
     */
    private DownloadFileTask currentDownloadTask = null;

    private AsyncTaskCallback pdfDownloadCallback = new AsyncTaskCallback() {
        @Override
        public void finishAsyncTask(final Object object) {
            // Progress is computed before the index advances, so it counts the finished file. With
            // 4 files, the callback for index 0 reports 100*1/4 = 25 and the one for index 3
            // reports 100.
            int progress = 100 * (downloadIndex + 1) / files.length();
            ((MainActivity) context).updateProgressDialog(progress);

            // A Boolean.FALSE result still advances the index, so one failed file does not stop
            // the run. downloadPdf also sends Boolean.FALSE for a path outside the downloads
            // folder. Any other result is counted as a download.
            if (object instanceof Boolean && !((Boolean) object).booleanValue()) {
                downloadIndex++;
            } else {
                actualDownloadCount++;
                downloadIndex++;
            }
            Handler handler = new Handler();
            // The next step runs from a Handler post 5 ms later rather than inside this callback.
            // The no-argument Handler binds to the looper of the thread running the callback.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (downloadIndex < files.length()) {
                            downloadPdf(files.getJSONObject(downloadIndex).getString("url"), pdfDownloadCallback);

                        } else {
                            // Resetting here lets a later bulk run start again from the first
                            // file.
                            downloadIndex = 0;
                            actualDownloadCount = 0;
                            ((MainActivity) context).hideProgressDialog();
                            webViewCallback.callback();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                    }
                }
            }, 5);

        }
    };

    public PDFController(Context context) {
        this.context = context;
    }

    /**
     * Passed to each DownloadFileTask as its cancel callback. It hides the progress dialog and
     * runs the web view callback, the same end as finishing the last file.
     */
    private AsyncTaskCallback cancelCallback = new AsyncTaskCallback() {
        @Override
        public void finishAsyncTask(Object object) {
            ((MainActivity) context).hideProgressDialog();
            webViewCallback.callback();
        }
    };

    /**
     * Reads the list at fileUrl with ReadFileTask. Its JSON needs a "files" array of entries with
     * a "url", plus an integer "total-size" in bytes. Nothing downloads until the user confirms
     * the size dialog. A result that is not a String is ignored, and a JSON error is only printed,
     * so no dialog appears.
     */
    public void downloadAllPDF(String fileUrl, WebViewClientCallback webViewClientCallback) {
        webViewCallback = webViewClientCallback;

        downloadIndex = 0;
        actualDownloadCount = 0;
        ReadFileTask readFileTask = new ReadFileTask(context, fileUrl, new AsyncTaskCallback() {
            @Override
            public void finishAsyncTask(Object object) {
                if (object instanceof String) {
                    String result = (String) object;
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        files = jsonObject.getJSONArray("files");

                        // Integer division picks the unit: 2,500,000 bytes gives 2 MB, while
                        // 750,000 bytes gives 0 MB, so the KB branch shows 750 KB. The "%s" in the
                        // string resource is replaced by plain text substitution.
                        int megaBytes = jsonObject.getInt("total-size") / 1000000;

                        String message = context.getResources().getString(R.string.download_size_warning_description);
                        if (megaBytes != 0)
                            message = message.replace("%s", megaBytes + " MB");
                        else {
                            int kiloBytes = jsonObject.getInt("total-size") / 1000;
                            message = message.replace("%s", kiloBytes + " KB");
                        }

                        ((MainActivity) context).showDownloadDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) context).showProgressDialog();
                                try {
                                    // Starts at downloadIndex, which is 0 here; the download
                                    // callback then carries the chain through the rest. An empty
                                    // files array throws JSONException here, which is caught
                                    // below.
                                    downloadPdf(files.getJSONObject(downloadIndex).getString("url"), pdfDownloadCallback);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    StringWriter sw = new StringWriter();
                                    PrintWriter pw = new PrintWriter(sw);
                                    e.printStackTrace(pw);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling starts nothing and never calls the web view callback.
                                dialog.cancel();
                            }
                        }, message, context.getResources().getString(R.string.download_size_warning_title));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                    }
                }
            }
        });
        readFileTask.execute();
    }

    /**
     * Stops only the most recently started download.
     */
    public void cancel() {
        if (currentDownloadTask != null)
            currentDownloadTask.cancel(true);
    }

    /**
     * fileUrl is relative to the downloads folder. A path that resolves outside that folder is
     * refused with an error. An existing file opens at once; a missing one is downloaded first, or
     * a toast reports that there is no connection.
     */
    public void showSinglePDF(String fileUrl, final String id) {
        final String downloadedFile = StorageUtils.getDownloadsFolder() + "/" + fileUrl;
        if (!isInDownloadsFolder(downloadedFile)) {
            ((MainActivity) context).showError(context.getResources().getString(R.string.file_does_not_exist));
            return;
        }
        File f = new File(downloadedFile);
        if (!f.exists()) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                try {
                    downloadPdf(fileUrl, new AsyncTaskCallback() {
                        @Override
                        public void finishAsyncTask(Object o) {
                            // openPDF runs even after a failed download, and its own existence
                            // check decides between the viewer and the error. The page's JS
                            // interface is told the file exists only for a Boolean.TRUE result
                            // with a non-null id.
                            openPDF(downloadedFile);
                            if (id != null && Boolean.TRUE.equals(o))
                                ((MainActivity) context).getWebViewJSInterface().fileExists(id);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                }
            } else {
                Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            }

        } else {
            openPDF(downloadedFile);
        }
    }

    /**
     * Builds the download address from the default locale and the relative path. Every character
     * except "/" is encoded so subfolders survive; for example "my docs/a b.pdf" becomes
     * "my%20docs/a%20b.pdf".
     */
    private void downloadPdf(String fileUrl, AsyncTaskCallback asyncTaskCallback) throws JSONException {
        String language = ((MainActivity) context).getAppController().getDefaultLocale();
        String url = "http://content-server.example/content/pdf/?lang=" + language + "&file=" + Uri.encode(fileUrl, "/");

        // The first path segment is checked like the file itself; the file's own folder is made
        // before downloading. For example, "manuals/a.pdf" needs downloads/manuals.
        String[] fileStructure = fileUrl.split("/");
        String folder = StorageUtils.getDownloadsFolder() + "/" + fileStructure[0];

        String downloadedFile = StorageUtils.getDownloadsFolder() + "/" + fileUrl;

        // A refused path reports Boolean.FALSE through the callback at once, so a bulk run skips
        // that file instead of stalling.
        if (!isInDownloadsFolder(folder) || !isInDownloadsFolder(downloadedFile)) {
            asyncTaskCallback.finishAsyncTask(Boolean.FALSE);
            return;
        }

        // Creates every missing parent of the file, which covers paths nested deeper than the
        // first segment.
        File f = new File(downloadedFile).getParentFile();
        f.mkdirs();

        currentDownloadTask = new DownloadFileTask((MainActivity) context, url, downloadedFile, asyncTaskCallback, cancelCallback);
        currentDownloadTask.execute();

    }

    /**
     * Passes a plain file URI to any app that handles application/pdf.
     */
    private class OpenPDFOnAndroidKitKat implements OpenPDFInterface {
        @Override
        public void displayPdf(String pdfPath) {
            try {
                if (StorageUtils.dirExists(pdfPath)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // openPDF uses this only below Android 7, where file URIs can still be passed
                    // to other apps.
                    Uri uri = Uri.parse("file://" + pdfPath);
                    intent.setDataAndType(uri, "application/pdf");
                    context.startActivity(intent);
                } else {
                    ((MainActivity) context).showError(context.getResources().getString(R.string.file_does_not_exist));
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                ((MainActivity) context).showError(context.getResources().getString(R.string.could_not_open_pdf));
            }

        }
    }

    /**
     * Addresses the file through a content URI under the app's pdfprovider authority instead of a
     * file URI.
     */
    private class OpenPDFOnAndroidN implements OpenPDFInterface {
        @Override
        public void displayPdf(String pdfPath) {
            try {
                if (StorageUtils.dirExists(pdfPath)) {
                    if (pdfPath.substring(0, 7).matches("file://")) {
                        pdfPath = pdfPath.substring(7);
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The whole remaining path is appended directly after the authority.
                    Uri uri = Uri.parse("content://net.ralrevo.gemecoinstall.pdfprovider/" + pdfPath);
                    intent.setDataAndType(uri, "application/pdf");
                    context.startActivity(intent);
                } else {
                    ((MainActivity) context).showError(context.getResources().getString(R.string.file_does_not_exist));
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                ((MainActivity) context).showError(context.getResources().getString(R.string.could_not_open_pdf));
            }
        }
    }

    /**
     * Resolves the target and the folder to canonical form, which removes ".." and follows
     * symbolic links. The target must then start with the folder plus a separator, so
     * "downloads/../x.pdf" fails, and the separator stops a sibling such as "downloadsX/x.pdf"
     * from matching. The folder itself also fails, and any IOException counts as outside.
     */
    static boolean isInDownloadsFolder(String path) {
        try {
            String base = new File(StorageUtils.getDownloadsFolder() + "/").getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void openPDF(String pdfPath) {
        // Picks the viewer by the running API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            new OpenPDFOnAndroidN().displayPdf(pdfPath);
        else
            new OpenPDFOnAndroidKitKat().displayPdf(pdfPath);
    }

}
