package net.ralrevo.gemecoinstall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Starts the content-server replacement and points the app's http traffic at it through the proxy settings. */
public abstract class AppTestSupport {
    protected static final File CONTENT = new File("stubs/content");
    protected static final File PDFS = new File("stubs/pdf");

    protected Application app;
    protected HttpServer server;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = ContentServer.start(CONTENT, PDFS, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Lets queued AsyncTasks finish and the main looper run what they post, delayed runnables included. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Waits until the AsyncTasks queued so far have run their background part. */
    protected static void awaitBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }

    /** The user has allowed drawing over apps and storage access before: the loader goes straight on. */
    protected void allowEverything() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts the manifest's launcher activity from its launcher intent. */
    protected LoaderActivity startLoader() throws ClassNotFoundException {
        return (LoaderActivity) launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that an explicit intent names, as the host would. */
    protected static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the content screen on the sample content, as the loader does after a download. */
    protected MainActivity startMain() throws IOException {
        installContent();
        Intent intent = new Intent(app, MainActivity.class).putExtra("ClearCache", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The last script that the app ran in the content screen's page. */
    protected static String lastScript(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), 0);
    }

    protected File www() {
        return new File(app.getFilesDir(), "www");
    }

    /** Puts the sample content in files/www as a finished download would. */
    protected void installContent() throws IOException {
        Path target = www().toPath();
        try (Stream<Path> files = Files.walk(CONTENT.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(CONTENT.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    protected static final int GRANTED = PackageManager.PERMISSION_GRANTED;
}
