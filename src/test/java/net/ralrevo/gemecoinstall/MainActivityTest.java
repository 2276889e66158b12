/*
 * Tests the content screen on the sample content that startMain copies into files/www: page
 * loading, the toolbar on sub-pages, going back, the nav button, orientation requests and links
 * that leave the app. Before each test the activity is started with ClearCache, and the WebView's
 * shadow gives the last loaded URL, the WebViewClient, the last evaluated script and the interface
 * registered under the name app. Interface calls whose effect is posted to the main looper are
 * followed by idle() before checking.
 */
package net.ralrevo.gemecoinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewJSInterface page;
    private String index;

    @Before
    public void start() throws Exception {
        activity = startMain();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
        // The interface is fetched under the name the page uses, so calls here reach the same
        // object a page script would.
        page = (WebViewJSInterface) shadowWebView.getJavascriptInterface("app");
        // The main page URL is built from the absolute files/www path.
        index = "file://" + www() + "/index.html";
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the WebView does once a page has loaded. */
    private void pageFinished() {
        // The shadow WebView loads nothing, so the client's onPageFinished is called by hand with
        // the last loaded URL.
        shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.my_toolbar);
    }

    @Test
    public void mainPageLoadsWithoutToolbarAndReloadsOnConfigurationChange() {
        assertEquals(index, shadowWebView.getLastLoadedUrl());
        pageFinished();
        assertEquals(View.GONE, toolbar().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        shadowWebView.performSuccessfulPageLoadClientCallbacks();
        // A configuration change reloads the main page with the WebView hidden; it is shown again
        // once 500 ms of looper time have passed.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(index, shadowWebView.getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletIsHeldInLandscape() {
        // The large screen qualifier makes the activity request landscape from the start.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void openPageShowsToolbarAndNavigationReturnsToMainPage() {
        page.openPage("manuals.html");
        // openPage takes effect on the main looper, so idle() runs it before the URL is checked.
        idle();
        assertEquals("file://" + www() + "/manuals.html", shadowWebView.getLastLoadedUrl());
        pageFinished();
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        // On a sub-page the toolbar shows and takes the WebView's title.
        assertEquals(webView.getTitle(), toolbar().getTitle());

        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                // The toolbar's ImageButton is taken as its navigation button; clicking it loads
                // the main page again.
                toolbar().getChildAt(i).performClick();
            }
        }
        assertEquals(index, shadowWebView.getLastLoadedUrl());

        page.openPage("tilt.html");
        idle();
        // The first back press on a sub-page returns to the main page; only a second one, on the
        // main page, finishes the activity.
        activity.onBackPressed();
        assertEquals(index, shadowWebView.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPageShowsAnErrorToast() {
        page.openPage("nowhere.html");
        idle();
        // A page that does not exist leaves the main page loaded and shows the exception in a
        // toast.
        assertEquals(index, shadowWebView.getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: java.io.FileNotFoundException"));
    }

    @Test
    public void navButtonRunsItsScriptInThePage() {
        page.showNavButton("All", "downloadEverything()");
        idle();
        Button button = activity.findViewById(R.id.nav_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("All", button.getText().toString());
        button.performClick();
        // Clicking the button evaluates the script it was given in the page.
        assertEquals("downloadEverything()", shadowWebView.getLastEvaluatedJavascript());

        page.hideNavButton();
        idle();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void pageHoldsAndReleasesLandscape() {
        page.requiresLandscape(true);
        // requiresLandscape changes the requested orientation at once, with no idle needed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        page.requiresLandscape(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void mailtoTelAndHttpLinksLeaveTheApp() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // True means the WebView does not load the URL itself; the mailto query's subject, body
        // and cc become the e-mail intent's extras.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.com?subject=Help&body=Hi&cc=boss@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("boss@example.com", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);

        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/help"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/help", browser.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dialer.getAction());
        assertEquals("tel:+15550100", dialer.getDataString());

        // A file URL within the content stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, index));
    }
}
