/*
 * Routes navigation in the main WebView and drives the activity's loading display. Mail, http and
 * phone links leave the WebView for other apps, while all other URLs load in place. Each load
 * hides the WebView when it starts and shows it with a fade 500 ms after it finishes. The toolbar
 * is hidden on index.html and otherwise titled from the page. Every handler casts the context to
 * MainActivity, so it must be one.
 */
package net.ralrevo.gemecoinstall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class iNnstallWebViewClient extends WebViewClient {
    private Context context;

    public iNnstallWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A mailto link becomes an email intent that AppController builds from the parsed fields;
        // returning true stops the WebView from loading the URL itself.
        if (url.startsWith("mailto")) {
            MailTo mt = MailTo.parse(url);
            Intent i = ((MainActivity) context).getAppController().newEmailIntent(context,mt.getTo(),
                    mt.getSubject(),mt.getBody(),mt.getCc());
            context.startActivity(i);
            return true;
        }

        if (url.startsWith("http://") || url.startsWith("tel")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
            return true;
        }
        return false;
    }

	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    if (!url.startsWith("mailto:")) {
	    	((MainActivity) context).showWebView(false);
            super.onPageStarted(view, url, favicon);
        }
    }

	@Override
    public void onPageFinished(WebView view, String url) {
	    if (!url.startsWith("mailto:")) {
		    ((MainActivity) context).showWebView(false);
		    String title = view.getTitle();

            // The main page shows no toolbar; any other page puts its document title in the
            // toolbar.
            if (url.contains("index.html")) {
                ((MainActivity) context).showToolbar(false);
            } else {
                ((MainActivity) context).setToolbarTitle(title);
                ((MainActivity) context).showToolbar(true);
            }
            Handler handler = new Handler();
            // The WebView stays hidden until this runs, then fades back in 500 ms after the load
            // finishes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).animate();
                    ((MainActivity) context).showWebView(true);
                }
            }, 500);
            super.onPageFinished(view, url);
        } else {
		    super.onPageFinished(view, url);
        }
    }

}
