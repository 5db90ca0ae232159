/*
 * Checks runtime permissions and requests any that are missing. Below Android 6.0 permissions are
 * granted at install time, so the check returns true there.
 */
package io.left.idatashare.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public final class PermissionHelper {
    private static PermissionHelper instance;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) instance = new PermissionHelper();
        return instance;
    }

    public static boolean checkPermissions(Context context, String... permissions) {
        // Check build version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        ArrayList<String> permissionsToRequest = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (context.checkSelfPermission(permissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permissions[i]);
            }
        }
        // When a permission is missing, the context is cast to Activity (a non-Activity context
        // throws ClassCastException), the request is sent with code 1, and false is returned. The
        // grant result arrives later in the activity's onRequestPermissionsResult.
        if (permissionsToRequest.isEmpty()) return true;
        else ((Activity) context).requestPermissions(
                permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                1 /* Request code */);
        return false;
    }
}
