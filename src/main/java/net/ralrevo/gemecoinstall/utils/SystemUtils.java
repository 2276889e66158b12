/*
 * Static device queries: the screen size class, the SDK level, and runtime checks of the external
 * storage permissions that also ask the user when one is missing.
 */
package net.ralrevo.gemecoinstall.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;

public class SystemUtils {

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout. Both the large and the extra-large size classes
        // pass the >= test and count as a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Context.checkSelfPermission requires API 23, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean checkWritePermissions(Context context){
        boolean permissionsGranted;
        int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            // The request is asynchronous. False is returned at once, and the user's answer
            // reaches the activity's onRequestPermissionsResult with request code 111. The context
            // must be an Activity for this cast.
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            permissionsGranted = false;
        }else{
            permissionsGranted = true;
        }
        return permissionsGranted;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean checkReadPermissions(Context context){
        boolean permissionsGranted;
        int permissionCheck = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            // Same flow as the write check, but with request code 222 so the two answers can be
            // told apart.
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 222);
            permissionsGranted = false;
        }else{
            permissionsGranted = true;
        }
        return permissionsGranted;
    }
}
