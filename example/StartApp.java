/*
 * Starts the app under Robolectric, the host here, against the content-server replacement in stubs/. It does
 * the host's part only: launches the manifest's launcher activity, answers the overlay and storage prompts as
 * a user who allows them, runs background work and the main looper until the loader opens the next screen,
 * starts that screen and prints what it shows. It is no test; run it with:  mvn -q test -Dtest=StartApp
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import net.ralrevo.gemecoinstall.AppTestSupport;
import net.ralrevo.gemecoinstall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Activity loader = startLoader();
        ShadowActivity screen = shadowOf(loader);

        ShadowActivity.IntentForResult prompt = screen.getNextStartedActivityForResult();
        System.out.println("Loader asks: " + prompt.intent.getAction() + " -> allowed");
        ShadowSettings.setCanDrawOverlays(true);
        screen.receiveResult(prompt.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = null;
        while (screen.getLastRequestedPermission() != asked) {
            asked = screen.getLastRequestedPermission();
            System.out.println("Loader asks: " + String.join(", ", asked.requestedPermissions) + " -> allowed");
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            loader.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{GRANTED});
        }

        Intent next;
        do {
            settle();
            next = screen.getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        if (next == null) {
            System.out.println("Loader stays open");
            return;
        }
        Activity main = launch(next);
        WebView webView = main.findViewById(R.id.webview);
        ShadowWebView shown = shadowOf(webView);
        shown.getWebViewClient().onPageFinished(webView, shown.getLastLoadedUrl());
        System.out.println(main.getClass().getSimpleName() + " shows " + shown.getLastLoadedUrl()
                + " (ClearCache=" + next.getBooleanExtra("ClearCache", false) + ")");
        System.out.println("Toolbar " + (main.findViewById(R.id.my_toolbar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
