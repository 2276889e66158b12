/*
 * Hosts the WebView that shows the local web content and owns the controllers that page scripts
 * reach through the bridge. onCreate sets up the WebView and registers a WebViewJSInterface under
 * the name app, plus an iNnstallWebViewClient. It then creates the controllers and opens the main
 * page. The bridge and the client cast their context back to this activity and use its getters and
 * UI methods. A URL containing index.html counts as the main page, which drives back navigation
 * and toolbar visibility. The progress dialog methods share the progress field, so
 * showProgressDialog must run before the update, text and hide methods.
 */
package net.ralrevo.gemecoinstall;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.ralrevo.gemecoinstall.controllers.AppController;
import net.ralrevo.gemecoinstall.controllers.MagnetometerController;
import net.ralrevo.gemecoinstall.controllers.PDFController;
import net.ralrevo.gemecoinstall.controllers.PageController;
import net.ralrevo.gemecoinstall.controllers.TiltController;
import net.ralrevo.gemecoinstall.listeners.InstallToolbarListener;
import net.ralrevo.gemecoinstall.utils.SystemUtils;

public class MainActivity extends AppCompatActivity implements GemecoInstallContext {

    private Toolbar myToolbar;

    private WebView webView;
    private WebViewJSInterface webViewJSInterface;

    private PageController pageController;
    private PDFController pdfController;
    private MagnetometerController magnetometerController;
    private TiltController tiltController;
    private AppController appController;

    private Handler mHandler;

    private Dialog progress;
    private static final int DIALOG_DOWNLOAD_PROGRESS = 1;

    private static int CONTENT_SIZE = 320;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mHandler = new Handler();

        webView = findViewById(R.id.webview);

        webView.setWebChromeClient(new WebChromeClient());

        // Each new activity starts without cached pages or back history left from an earlier one.
        webView.clearCache(true);
        webView.clearHistory();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setAppCacheEnabled(true);
        // With LOAD_CACHE_ELSE_NETWORK a cached copy is used whenever one exists, even a stale
        // one, and the network is used only on a miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webViewJSInterface = new WebViewJSInterface(this, webView);
        // Page scripts reach the bridge as window.app, for example app.openPage(name).
        webView.addJavascriptInterface(webViewJSInterface, "app");

        // Remote debugging of the WebView is on only for builds whose application flags mark them
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setPadding(0, 0, 0, 0);

        webView.setWebViewClient(new iNnstallWebViewClient(this));

        // Callers can pass ClearCache=true to clear the cache again after setup.
        Boolean clear = getIntent().getBooleanExtra("ClearCache", false);
        if (clear) {
            clearWebViewCache();
        }

        myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.BLACK);
        myToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_navigate_before_black_24dp));

        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new InstallToolbarListener(this));

        // The controllers are created before openMainPage because the loaded page can call into
        // them through the bridge getters as soon as it runs.
        appController = new AppController(this);
        pageController = new PageController(this, webView);
        magnetometerController = new MagnetometerController(this);
        pdfController = new PDFController(this);
        tiltController = new TiltController(this);

        // Tablets get requireLandscape(true) and other devices get requireLandscape(false);
        // onBackPressed makes the same choice again.
        if (SystemUtils.isTablet(this)) {
            appController.requireLandscape(true);
        } else {
            appController.requireLandscape(false);
        }

		// A failure to open the main page is only logged; the activity stays open.
		try {
			pageController.openMainPage();
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//CALL WHEN SCREEN CHANGES
        super.onConfigurationChanged(newConfig);

        // Reloading the current URL lets the page lay itself out again for the new screen
        // configuration.
        webView.loadUrl(webView.getUrl());
    }

	@Override
	public void onBackPressed() {
		//Goes back to main page if not main page
		if (webView.getUrl().contains("index.html")) {
			// On the main page, back leaves the activity; on any other page it returns to the main
			// page, resets the orientation and hides the toolbar button the page may have set.
			finish();
		} else {
			//Works as back button press
			pageController.openMainPage();
			if (SystemUtils.isTablet(this)) {
				appController.requireLandscape(true);
			} else {
				appController.requireLandscape(false);
			}
			showToolbarBtn(false, null, null);
		}
	}

	/**
	 * Shows error message as a toast
	 *
	 * @param message error message
     */
    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows alert with set up parameters
	 *
     * @param onClickListener      the event listener of clicking Ok button.
	 * @param onClickListenerClose the event listener of clicking Cancel button.
     * @param message              the message of alert.
	 * @param title                the title of alert.
	 */
	public void showDownloadDialog(DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListenerClose, String message, String title) {

		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setTitle(title);
		mBuilder.setMessage(message);
		mBuilder.setCancelable(true);

		if (onClickListener != null) {
			mBuilder.setPositiveButton(getResources().getString(R.string.ok), onClickListener);
		}
		if (onClickListenerClose != null) {
			// Unlike LoaderActivity, the close listener is passed straight through; AlertDialog
			// buttons dismiss the dialog themselves.
			mBuilder.setNegativeButton(getResources().getString(R.string.cancel), onClickListenerClose);
		}

		Dialog mAlert = mBuilder.create();
		// The created dialog's non-cancelable setting overrides the builder's, so only its buttons
		// close it.
		mAlert.setCancelable(false);
		mAlert.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mAlert.getWindow().setAttributes(lp);


		// Context.getDrawable(int) needs Lollipop or later; older releases use Resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mAlert.getWindow().setBackgroundDrawable(getDrawable(R.drawable.custom_dialog_bg));
		} else {
			mAlert.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_dialog_bg));
		}
		mAlert.show();
	}

	public void animate() {
		//Animate page change with fade in animation
		Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
		// A repeat count of 0 plays the fade once.
		anim.setRepeatCount(0);
		webView.startAnimation(anim);
	}

	/**
	 * Create navigation button in toolbar
	 *
	 * @param show     should button be shown
	 * @param text     button text
	 * @param callback onClick function call
     */
    public void showToolbarBtn(final Boolean show, final String text, final WebViewClientCallback callback) {
        // Bridge methods run on a WebView background thread, so the view work is posted through
        // mHandler, which was created on the main thread in onCreate.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Button btn = findViewById(R.id.nav_btn);

                // When show is true, callback must be non-null because the click calls it; text
                // and callback are ignored when hiding.
                if (show) {
                    btn.setText(text);
                    // Each call replaces the previous click listener, so only the latest page
                    // callback runs.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.callback();
                        }
                    });

                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * Slidedown or slideup toolabr with animation
     *
     * @param show should toolbar be shown
     */
	public void showToolbar(boolean show) {
    	if (show) {
			myToolbar.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_down);
			anim.setRepeatCount(0);
			myToolbar.startAnimation(anim);
		} else {
			// On hide, the slide-up animation is started before the toolbar is set to GONE.
			Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_up);
			anim.setRepeatCount(0);
			myToolbar.startAnimation(anim);
			myToolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Show or hide websiste
	 * @param show should website be shown
     */
    public void showWebView(boolean show) {
        if (show) {
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Clear cache for app webview
     */
    public void clearWebViewCache() {
        webView.clearCache(true);
    }

    /**
     * Set toolbar title text
     *
     * @param title the toolbar title.
	 */
	public void setToolbarTitle(String title) {
		myToolbar.setTitle(title);
	}

	/**
	 * Show dialog with progressbar
	 */
	public void showProgressDialog() {
		// A new Dialog replaces any earlier one in progress; the update, text and hide methods act
		// only on the latest.
		progress = new Dialog(this);
		progress.setContentView(R.layout.custom_progress_dialog);
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		progress.getWindow().setAttributes(lp);
		// The transparent window background leaves only the custom layout visible.
		progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The text can be set before show because setContentView has already inflated the layout
		// into the dialog.
		setProgressDialogText(getString(R.string.downloading_data));

		progress.show();
	}

	/**
	 * Cancel download of pdf resources
	 *
	 * @param view view
	 */
	public void cancelPdfDownload(View view) {
		// Layout onClick handler; the view argument is not used.
		getPDFController().cancel();
	}

	/**
	 * Update progressbar current position
	 *
	 * @param count current progress
     */
    public void updateProgressDialog(int count) {
        // Requires showProgressDialog to have run first; otherwise progress is null.
        ProgressBar progressBar = progress.findViewById(R.id.progressDialogBar);
        progressBar.setProgress(count);
    }

    /**
     * Hide progress dialog
     */
    public void hideProgressDialog() {
        // Dismisses the dialog last created by showProgressDialog.
        progress.dismiss();
    }

    /**
     * Set progress dialog text
     *
     * @param text dialog message
	 */
	public void setProgressDialogText(String text) {
		TextView progressText = progress.findViewById(R.id.progressDialogText);
		progressText.setText(text);
	}

	public MagnetometerController getMagnetometerController() {
		return magnetometerController;
	}

	public PDFController getPDFController() {
		return pdfController;
	}

	public WebViewJSInterface getWebViewJSInterface() {
		return webViewJSInterface;
	}

	public TiltController getTiltController() {
		return tiltController;
	}

	public PageController getPageController() {
		return pageController;
	}

	public AppController getAppController() {
		return appController;
	}

}
