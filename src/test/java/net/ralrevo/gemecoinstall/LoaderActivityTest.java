/*
 * Drives the loader through its start paths against the content server set up by AppTestSupport:
 * permission prompts, first download, same and changed ETag, update checks, server errors, offline
 * unpacking of the bundled zip, failed unpacking, and cancelling. Each test sets state such as
 * granted permissions, network info or a stored ETag, starts the loader, answers its prompts, then
 * calls settle() to run the background tasks and what they post. It then checks files/www, the
 * ETag saved in the preferences and which screen the loader started.
 */
package net.ralrevo.gemecoinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest extends AppTestSupport {

    private String etag() {
        // Null means no ETag was saved, which several tests use to show that no download was
        // completed.
        return prefs().getString(app.getString(R.string.zip_etag), null);
    }

    private Intent nextStarted(Activity activity) {
        // The intent is taken off the queue, so a second call returns the next started activity or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertOpensMain(Activity loader, boolean clearCache) {
        Intent main = nextStarted(loader);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing ClearCache extra fails
        // the check either way.
        assertEquals(clearCache, main.getBooleanExtra("ClearCache", !clearCache));
        // Opening the content screen must also finish the loader.
        assertTrue(loader.isFinishing());
    }

    @Test
    public void startAsksForPermissionsThenDownloadsTheContent() throws Exception {
        LoaderActivity loader = startLoader();

        // With nothing granted, the loader first opens the overlay settings screen and waits for
        // its result.
        ShadowActivity.IntentForResult overlay = shadowOf(loader).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(LoaderActivity.PERM_REQUEST_CODE_DRAW_OVERLAYS, overlay.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        // The user's choice is simulated: the overlay permission is set before the result is
        // delivered.
        shadowOf(loader).receiveResult(overlay.intent, Activity.RESULT_OK, null);

        // Code 111 is the write storage request and 222 the read request; each is asked only after
        // the previous one is answered.
        assertEquals(111, shadowOf(loader).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loader.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{GRANTED});
        assertEquals(222, shadowOf(loader).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        loader.onRequestPermissionsResult(222, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{GRANTED});
        // settle() runs the download task and everything it posts until the loader opens the
        // content screen.
        settle();

        assertEquals(new String(Files.readAllBytes(new File(CONTENT, "index.html").toPath())),
                new String(Files.readAllBytes(new File(www(), "index.html").toPath())));
        assertTrue(new File(www(), "manuals.json").exists());
        // The length check shows a server ETag was stored without tying the test to its value.
        assertEquals(40, etag().length());
        assertEquals(app.getString(R.string.downloading_data),
                ((TextView) loader.findViewById(R.id.zip_download_text)).getText().toString());
        // A fresh download opens the content screen with ClearCache true.
        assertOpensMain(loader, true);
    }

    @Test
    public void refusedOverlayPermissionShowsItsMessage() throws Exception {
        LoaderActivity loader = startLoader();
        ShadowActivity.IntentForResult overlay = shadowOf(loader).getNextStartedActivityForResult();
        // The settings screen is cancelled with the overlay permission still refused.
        shadowOf(loader).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);

        assertEquals(View.VISIBLE, loader.findViewById(R.id.no_draw_overlay_permission).getVisibility());
        // Without the overlay permission no storage permission is asked for.
        assertNull(shadowOf(loader).getLastRequestedPermission());
    }

    @Test
    public void existingContentOpensOnceStorageIsAllowed() throws Exception {
        // Content is already on disk and write storage is granted, so only the read request (222)
        // is left to answer.
        installContent();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoaderActivity loader = startLoader();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        loader.onRequestPermissionsResult(222, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{GRANTED});

        assertOpensMain(loader, false);
        // No ETag is stored, so the content on disk was opened without a completed download.
        assertNull(etag());
    }

    @Test
    public void sameEtagOpensWithoutDownloadingAgain() throws Exception {
        allowEverything();
        startLoader();
        settle();
        String first = etag();
        // Overwriting index.html makes any second download visible in the file's text.
        Files.write(new File(www(), "index.html").toPath(), "kept".getBytes());

        LoaderActivity again = startLoader();
        settle();
        assertOpensMain(again, false);
        assertEquals(first, etag());
        // The file keeps the overwritten text, so the second start did not download again.
        assertEquals("kept", new String(Files.readAllBytes(new File(www(), "index.html").toPath())));
    }

    @Test
    public void updateCheckDownloadsFirstThenOpensOnSameEtag() throws Exception {
        LoaderActivity loader = startLoader();
        // checkForUpdate is called directly, with no permission granted, to exercise the
        // controller's update path on its own.
        loader.getLoaderController().checkForUpdate();
        settle();
        assertTrue(new File(www(), "index.html").exists());
        assertOpensMain(loader, true);

        LoaderActivity again = startLoader();
        again.getLoaderController().checkForUpdate();
        settle();
        assertOpensMain(again, false);

        // A stored ETag that differs from the server's makes the next check download again and
        // open with ClearCache true.
        prefs().edit().putString(app.getString(R.string.zip_etag), "older").commit();
        LoaderActivity changed = startLoader();
        changed.getLoaderController().checkForUpdate();
        settle();
        assertOpensMain(changed, true);
        assertEquals(40, etag().length());
    }

    @Test
    public void updateCheckFallsBackToOldContentOnServerError() throws Exception {
        installContent();
        // With the server stopped the update check fails, and the content already on disk is
        // opened without ClearCache.
        server.stop(0);
        LoaderActivity loader = startLoader();
        loader.getLoaderController().checkForUpdate();
        settle();
        assertOpensMain(loader, false);
    }

    @Test
    public void offlineWithoutContentUnpacksTheBundledZip() throws Exception {
        allowEverything();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkUtils report no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoaderActivity loader = startLoader();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No screen is started while the dialog waits for an answer.
        assertNull(nextStarted(loader));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        String index = new String(Files.readAllBytes(new File(www(), "index.html").toPath()));
        assertTrue(index.contains("Offline content"));
        // Content unpacked from the bundled zip is saved with the ETag "0" instead of a server
        // value.
        assertEquals("0", etag());
        assertEquals(app.getString(R.string.updating_data),
                ((TextView) loader.findViewById(R.id.zip_download_text)).getText().toString());
        assertOpensMain(loader, false);
    }

    @Test
    public void failedUnpackingSavesNoEtagAndOffersTheBundledZipAgain() throws Exception {
        allowEverything();
        // A plain file named www stands where the content folder must go, so unpacking into it
        // fails.
        assertTrue(www().createNewFile());
        LoaderActivity loader = startLoader();
        settle();
        assertNull(etag());
        assertNull(nextStarted(loader));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(etag());
        assertNull(nextStarted(loader));
        // Each failed unpack shows a new dialog offering the bundled zip again, and the download
        // progress area is hidden.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, loader.findViewById(R.id.zip_download_wrapper).getVisibility());
    }

    @Test
    public void dialogCancelRunsTheCallersListener() throws Exception {
        LoaderActivity loader = startLoader();
        boolean[] cancelled = {false};
        loader.showDownloadDialog(null, (dialog, which) -> cancelled[0] = true, "message", "title");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs what the button click posted to the main looper before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    @Test
    public void serverDownOpensTheContentOnDisk() throws Exception {
        installContent();
        server.stop(0);
        allowEverything();
        LoaderActivity loader = startLoader();
        settle();
        assertOpensMain(loader, false);
        // With content on disk and the server down, the loader shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Storage allowed by the user's answer: the download starts with no main-looper turn after it. */
    private LoaderActivity downloadStartedByPermissionAnswer() throws Exception {
        LoaderActivity loader = startLoader();
        // Takes the overlay settings intent off the queue.
        nextStarted(loader);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both permissions are granted before this answer, so the download starts from within this
        // call.
        loader.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{GRANTED});
        return loader;
    }

    @Test
    public void backPressCancelsTheDownload() throws Exception {
        LoaderActivity loader = downloadStartedByPermissionAnswer();
        // A back press during the download finishes the loader, and no ETag is saved.
        loader.onBackPressed();
        settle();

        assertTrue(loader.isFinishing());
        assertNull(nextStarted(loader));
        assertNull(etag());
    }

    @Test
    public void cancelButtonCancelsTheDownload() throws Exception {
        LoaderActivity loader = downloadStartedByPermissionAnswer();
        View cancel = loader.findViewById(R.id.cancel);
        assertEquals(View.GONE, cancel.getVisibility());
        // Lets the download's background part run while its main-looper messages stay queued.
        awaitBackgroundWork();
        // Only the download's progress messages run; its result is still queued behind them.
        while (cancel.getVisibility() != View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The cancel button turns visible only once progress messages have run.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        settle();

        assertNull(nextStarted(loader));
        assertNull(etag());
        // Unlike a back press, the cancel button leaves the loader open.
        assertFalse(loader.isFinishing());
    }
}
