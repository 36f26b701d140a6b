/*
 * Asks in one request for whichever given permissions are not yet granted.
 */
package com.gardavex.oxeplayer.oxe.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static void checkPermissionFirst(Context context, int requestCode, String[] permissions) {
        // Below API 23 permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        List<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (!needed.isEmpty()) {
            ((Activity) context).requestPermissions(needed.toArray(new String[0]), requestCode);
        }
    }
}
