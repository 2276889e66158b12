/*
 * Robolectric tests of the static StorageUtils and SystemUtils helpers, each run against a plain
 * Activity built by Robolectric alongside the app context from AppTestSupport. The storage test
 * checks the paths the helpers return and reads the listing they write to the log. The permission
 * test starts with nothing granted, then grants one permission through the shadow application.
 */
package net.ralrevo.gemecoinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import net.ralrevo.gemecoinstall.utils.StorageUtils;
import net.ralrevo.gemecoinstall.utils.SystemUtils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends AppTestSupport {

    @Test
    public void directoriesAndFileListing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(app.getFilesDir().getAbsolutePath(), StorageUtils.getAppDirectory(activity));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                StorageUtils.getDownloadsFolder());
        // The public app directory must exist as a directory once its path has been returned.
        assertTrue(new File(StorageUtils.getPublicAppDirectory(activity)).isDirectory());

        installContent();
        // The extra img folder gives the listing a folder inside www as well as files.
        new File(www(), "img").mkdirs();
        StorageUtils.printInternalStorageFiles(activity);
        // ShadowLog keeps Android log output, so the listing is read back by its tag.
        List<String> logged = ShadowLog.getLogsForTag("INTERNAL STORAGE").stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logged.contains("PRIVATE FOLDER: " + www()));
        assertTrue(logged.contains("PRIVATE FILE within www: " + new File(www(), "index.html")));
    }

    @Test
    public void permissionChecksAskOnlyWhenNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing is granted yet, so the check fails and asks for the permission with request code
        // 111.
        assertFalse(SystemUtils.checkWritePermissions(activity));
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once READ_EXTERNAL_STORAGE is granted, the read check passes.
        assertTrue(SystemUtils.checkReadPermissions(activity));
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
