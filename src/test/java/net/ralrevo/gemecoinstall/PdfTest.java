/*
 * Tests the PDF calls of the page interface against the content server: listing a JSON file list,
 * marking files already downloaded, downloading and opening one PDF through PDFProvider, refusing
 * paths outside the downloads folder, and downloading a whole list with its size warning, progress
 * dialog and cancel button. Each test starts the content screen on the sample content, calls the
 * interface as the page would, runs settle() so background tasks and what they post finish, then
 * checks the downloads folder, the last script run in the page, toasts and dialogs. The stub PDFs
 * under stubs/pdf give the expected bytes.
 */
package net.ralrevo.gemecoinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.ralrevo.gemecoinstall.utils.StorageUtils;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfTest extends AppTestSupport {
    private MainActivity activity;
    private WebViewJSInterface page;
    private File downloads;

    @Before
    public void start() throws Exception {
        activity = startMain();
        page = activity.getWebViewJSInterface();
        // The downloads folder is resolved once here for the file checks.
        downloads = new File(StorageUtils.getDownloadsFolder());
    }

    private byte[] stubPdf(String name) throws Exception {
        return Files.readAllBytes(new File(PDFS, "manuals/" + name).toPath());
    }

    private void writeList(String name, String json) throws Exception {
        // Writes a list straight into files/www so a test controls its sizes and URLs.
        Files.write(new File(www(), name).toPath(), json.getBytes());
    }

    @Test
    public void listPdfHandsTheListToThePage() throws Exception {
        page.listPdf("manuals.json");
        settle();
        // The list text reaches the page as the argument of pdfList.
        assertTrue(lastScript(activity).startsWith("pdfList({"));
        assertTrue(lastScript(activity).contains("quick-start.pdf"));
    }

    @Test
    public void unreadableListReachesNoCallerAsJson() throws Exception {
        page.listPdf("missing.json");
        page.checkFilesExist("missing.json");
        page.downloadAll("missing.json", "done()");
        settle();
        // A missing list makes ReadFileTask hand over an empty string; none of the three callers
        // runs a script or shows a warning for it.
        assertNull(lastScript(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void checkFilesExistMarksDownloadedFiles() throws Exception {
        new File(downloads, "manuals").mkdirs();
        // Only wiring.pdf is placed in the downloads folder, so only its id is marked.
        Files.write(new File(downloads, "manuals/wiring.pdf").toPath(), stubPdf("wiring.pdf"));
        page.checkFilesExist("manuals.json");
        settle();
        assertEquals("setFileExists(\"wiring\")", lastScript(activity));
    }

    @Test
    public void showPdfDownloadsAndOpensThroughTheProvider() throws Exception {
        page.showPdf("manuals/quick-start.pdf", "quick");
        // The PDF is not yet on disk, so showPdf downloads it, marks it for the page and starts a
        // viewer.
        settle();

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(downloads, "manuals/quick-start.pdf");
        // The provider URI carries the absolute path of the downloaded file.
        assertEquals("content://net.ralrevo.gemecoinstall.pdfprovider/" + pdf.getPath(), viewer.getDataString());
        assertEquals("setFileExists(\"quick\")", lastScript(activity));
        // Reading through the content resolver goes through PDFProvider.openFile and gives back
        // the stub bytes.
        try (InputStream in = app.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(stubPdf("quick-start.pdf"), in.readAllBytes());
        }
        assertEquals("application/pdf", app.getContentResolver().getType(viewer.getData()));

        try {
            // A path outside the downloads folder is refused with FileNotFoundException.
            app.getContentResolver().openInputStream(Uri.parse("content://net.ralrevo.gemecoinstall.pdfprovider/" + www() + "/index.html"));
            fail("a file outside the downloads folder opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void showPdfFetchesAFileWithNoFolderPart() throws Exception {
        File pdfs = new File(app.getCacheDir(), "pdfs");
        pdfs.mkdirs();
        Files.write(new File(pdfs, "guide.pdf").toPath(), stubPdf("wiring.pdf"));
        // The server is restarted on a folder with guide.pdf at its top level, and the proxy port
        // follows the new server.
        server.stop(0);
        server = ContentServer.start(CONTENT, pdfs, 0);
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        page.showPdf("guide.pdf", "guide");
        settle();

        assertArrayEquals(stubPdf("wiring.pdf"), Files.readAllBytes(new File(downloads, "guide.pdf").toPath()));
        assertEquals("setFileExists(\"guide\")", lastScript(activity));
    }

    @Test
    public void showPdfRefusesPathsOutsideDownloadsAndMarksNoFailedDownload() throws Exception {
        // A path that climbs out of the downloads folder is refused at once, without any
        // background work.
        page.showPdf("../escape.pdf", "x");
        assertEquals(app.getString(R.string.file_does_not_exist), ShadowToast.getTextOfLatestToast());

        page.showPdf("manuals/missing.pdf", "missing");
        // A file the server does not have gives the same toast and no setFileExists script.
        settle();
        assertEquals(app.getString(R.string.file_does_not_exist), ShadowToast.getTextOfLatestToast());
        assertNull(lastScript(activity));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network no download is attempted and nothing is written.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.showPdf("manuals/wiring.pdf", "wiring");
        settle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads, "manuals/wiring.pdf").exists());
    }

    /** Shows the size warning for a list and presses its Ok. */
    private AlertDialog confirmDownloadAll(String list) throws Exception {
        page.downloadAll(list, "done()");
        settle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs what the Ok click posted, so the progress dialog is showing when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return warning;
    }

    @Test
    public void downloadAllFetchesEachFileThenCallsBack() throws Exception {
        AlertDialog warning = confirmDownloadAll("manuals.json");
        // The warning gives the list's total size in megabytes.
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("2 MB"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        settle();

        assertArrayEquals(stubPdf("quick-start.pdf"), Files.readAllBytes(new File(downloads, "manuals/quick-start.pdf").toPath()));
        assertArrayEquals(stubPdf("wiring.pdf"), Files.readAllBytes(new File(downloads, "manuals/wiring.pdf").toPath()));
        // Once both files are written the progress dialog is closed and the script given to
        // downloadAll runs.
        assertFalse(progress.isShowing());
        assertEquals("done()", lastScript(activity));
    }

    @Test
    public void downloadAllGivesSmallSizesInKilobytesAndSkipsPathsOutsideDownloads() throws Exception {
        writeList("small.json", "{\"total-size\": 800000, \"files\": ["
                + "{\"id\": \"out\", \"url\": \"../outside.pdf\"}, {\"id\": \"wiring\", \"url\": \"manuals/wiring.pdf\"}]}");
        AlertDialog warning = confirmDownloadAll("small.json");
        // 800000 bytes is under a megabyte and is shown as 800 KB.
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("800 KB"));
        settle();

        // The entry whose URL leaves the downloads folder is skipped, and the rest of the list
        // still downloads.
        assertFalse(new File(downloads.getParentFile(), "outside.pdf").exists());
        assertTrue(new File(downloads, "manuals/wiring.pdf").exists());
        assertEquals("done()", lastScript(activity));
    }

    @Test
    public void cancelStopsDownloadAll() throws Exception {
        // A server that takes the request and never answers keeps the first download going.
        try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Only the port changes; the proxy host stays the loopback address set by
            // AppTestSupport.
            System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
            confirmDownloadAll("manuals.json");
            Dialog progress = ShadowDialog.getLatestDialog();
            // The cancel button is found as the Button beside the progress bar in the dialog's
            // layout.
            ViewGroup content = (ViewGroup) progress.findViewById(R.id.progressDialogBar).getParent();
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof Button) {
                    content.getChildAt(i).performClick();
                }
            }
            // Were the run going on, the next file would come from the real server.
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        // The stalled socket is closed by now, so settle() can finish the cancelled run.
        settle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling closes the progress dialog and still runs the completion script, while the
        // second file is never fetched.
        assertEquals("done()", lastScript(activity));
        assertFalse(new File(downloads, "manuals/wiring.pdf").exists());
    }
}
