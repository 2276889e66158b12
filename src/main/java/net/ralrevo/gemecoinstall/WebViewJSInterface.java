/*
 * Bridges page JavaScript and the native side. The annotated methods can be called from scripts;
 * each casts the context to MainActivity and forwards to one of its controllers or UI methods, so
 * the context must be a MainActivity. Results flow back the other way as script calls run through
 * webView.evaluateJavascript, which invoke page functions such as pdfList, updateTilt and
 * setFileExists. Requests that read a file go through ReadFileTask and answer from its callback.
 * Script strings passed to showNavButton and downloadAll are kept and later run as code.
 */
package net.ralrevo.gemecoinstall;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.ralrevo.gemecoinstall.asyncTasks.AsyncTaskCallback;
import net.ralrevo.gemecoinstall.asyncTasks.ReadFileTask;
import net.ralrevo.gemecoinstall.utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJSInterface {
    private Context context;
    private WebView webView;

    /**
     * Package-private, so only classes in this package, such as MainActivity, can create the
     * bridge.
     */
    WebViewJSInterface(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

	@JavascriptInterface
	public void openPage(String page) {
		((MainActivity) context).getPageController().openPage(page);
	}

	@JavascriptInterface
	public void startMagnetometer() {
		((MainActivity) context).getMagnetometerController().startListeningForMFS();
	}

	@JavascriptInterface
	public void stopMagnetometer() {
		((MainActivity) context).getMagnetometerController().stopListeningForMFS();
	}

	@JavascriptInterface
    public void startTiltMeasure() {
        ((MainActivity) context).getTiltController().startTiltMeasurement();
    }

    @JavascriptInterface
    public void stopTiltMeasure() {
        ((MainActivity) context).getTiltController().stopTiltMeasurement();
    }

    @JavascriptInterface
    public void showPdf(String name, String id) {
        ((MainActivity) context).getPDFController().showSinglePDF(name, id);
    }

    @JavascriptInterface
    public void listPdf(String file) {
        // The file is read asynchronously; on completion its text is parsed and handed to the page
        // as pdfList(json). For content {"a":1} the page gets pdfList({"a":1}); text that fails to
        // parse sends nothing.
        ReadFileTask readFileTask = new ReadFileTask(context, file, new AsyncTaskCallback() {
            @Override
            public void finishAsyncTask(Object obj) {
                String json = (String) obj;
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                }

                if (jsonObj != null) {
                    webView.evaluateJavascript("pdfList(" + jsonObj.toString() + ")", null);
                }
            }
        });
        readFileTask.execute();
    }

    @JavascriptInterface
    public void requiresLandscape(boolean isLandscape) {
        ((MainActivity) context).getAppController().requireLandscape(isLandscape);
    }

    @JavascriptInterface
    public void checkFilesExist(final String jsonFileName) {
        Handler handler = new Handler();
        // The read starts after a 505 ms delay rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReadFileTask reader = new ReadFileTask(context, jsonFileName, new AsyncTaskCallback() {
                    @Override
                    public void finishAsyncTask(Object obj) {
                        // Results that are not strings are ignored.
                        if (obj instanceof String) {
                            try {
                                String string = (String) obj;
                                JSONObject json = new JSONObject(string);
                                JSONArray filesArray = json.getJSONArray("files");

                                for (int i = 0; i < filesArray.length(); i++) {
                                    JSONObject file = filesArray.getJSONObject(i);

                                    // Each entry's url is joined onto the downloads folder path.
                                    // For an entry {"id":"p1","url":"a.pdf"}, an existing
                                    // downloads-folder/a.pdf leads to setFileExists("p1").
                                    if (StorageUtils.dirExists(StorageUtils.getDownloadsFolder() + "/" + file.getString("url"))) {
                                        String id = file.getString("id");

                                        if (id != null) {
                                            fileExists(id);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // The catch sits outside the loop, so an entry lacking url or id
                                // stops the checks for every later entry.
                                e.printStackTrace();
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                e.printStackTrace(pw);
                            }
                        }

                    }
                });
                reader.execute();
            }
        }, 505);

    }

    @JavascriptInterface
    public void showNavButton(final String text, final String functionString) {
        try {
            ((MainActivity) context).showToolbarBtn(true, text, new WebViewClientCallback() {
                @Override
                public void callback() {
                    webViewCallback(functionString);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
        }
    }

    @JavascriptInterface
    public void hideNavButton() {
        ((MainActivity) context).showToolbarBtn(false, null, null);
    }

    @JavascriptInterface
    public void downloadAll(String fileName, final String function) {
        ((MainActivity) context).getPDFController().downloadAllPDF(fileName, new WebViewClientCallback() {
            @Override
            public void callback() {
                webViewCallback(function);
            }
        });
    }

    public void showMagneticField(float x, float y, float z) {
        // Values are passed as quoted strings, so x = 1.5 arrives as '1.5' and the page must parse
        // it.
        webView.evaluateJavascript("updateMagnetometerData('" + x + "', '" + y + "', '" + z + "');", null);
    }

	public void showMagneticFieldTotal(double x, double y, double z) {
		webView.evaluateJavascript("updateMagneticField('" + x + "','" + y + "','" + z + "')", null);
	}

    public void updateTiltData(float azimuth, float pitch, float roll) {
        webView.evaluateJavascript("updateTilt('" + azimuth + "','" + pitch + "','" + roll + "')", null);
    }

    public void fileExists(String elementID) {
        // JSON quoting keeps the id a plain string literal in the script
        webView.evaluateJavascript("setFileExists(" + JSONObject.quote(elementID) + ")", null);
    }

    public void webViewCallback(String callback) {
        // Evaluates the string as-is as page script; passing null as the result callback discards
        // the returned value.
        webView.evaluateJavascript(callback, null);
    }

}
