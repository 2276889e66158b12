/*
 * Loads pages from the app's local www folder into a WebView by file URL. openMainPage stops the
 * tilt and magnetometer listeners before showing index.html. openPage loads any page relative to
 * www, posted to the main thread. The context must be a MainActivity, since openMainPage casts it.
 */
package net.ralrevo.gemecoinstall.controllers;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.ralrevo.gemecoinstall.MainActivity;
import net.ralrevo.gemecoinstall.utils.StorageUtils;

public class PageController {
    private WebView webView;
    private Context context;
    /**
     * Computed once at construction as the app directory plus "/www"; both methods build their
     * file paths from it.
     */
    private String www_dir;

    public PageController(Context context, WebView webView){
        this.webView = webView;
        this.context = context;
        www_dir = StorageUtils.getAppDirectory(context) + "/www";
    }

    public void openMainPage() {
        String filename = this.www_dir + "/index.html";
        try {
            ((MainActivity) context).getTiltController().stopTiltMeasurement();
            ((MainActivity) context).getMagnetometerController().stopListeningForMFS();


            if(StorageUtils.dirExists(filename)){
                webView.loadUrl("file://"+ filename);
            } else {
                throw new FileNotFoundException("Couldn't find file://" + filename);
            }
        } catch (Exception e) {
            // Failures, including a missing index.html, are reported as a toast. The web view
            // keeps its current page.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Toast.makeText(context, "ERROR: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void openPage(String page) {
        final String filename = www_dir + "/" + page;
        try {

            if(StorageUtils.dirExists(filename)){
                // Posting to the main looper lets openPage be called from any thread, since
                // WebView calls must run on the UI thread.
                Handler handler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    public void run() {

                        webView.loadUrl("file://" + filename);
                    }
                };
                handler.post(myRunnable);
            } else {
                throw new FileNotFoundException("Couldn't find file: file:///" + filename);
            }
        } catch (Exception e) {
            // Only the existence check is covered by this catch. The posted loadUrl runs later on
            // the main thread, outside it.
            Toast.makeText(context, "ERROR: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
