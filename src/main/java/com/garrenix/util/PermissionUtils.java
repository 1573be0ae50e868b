/*
 * Thin static wrappers over the AndroidX permission helpers and the package manager, keeping no
 * state. hasPermission checks a single grant, and requestPermissions asks for several at once
 * under a code that comes back to the activity's result callback. shouldShowRational,
 * goToAppSettings and getPermissionLabel serve the cases where the user must be told why, or must
 * grant by hand.
 */
package com.garrenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Runtime permission checks and requests. */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean shouldShowRational(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /** Opens the system screen of this app's details, where permissions are granted. */
    public static void goToAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen as a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** The permission's label as the system shows it; its constant's name if it has none. */
    public static String getPermissionLabel(String permission, PackageManager packageManager) {
        try {
            return packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the system knows no such permission: "android.permission.CAMERA" gives
            // "CAMERA". A name with no dot comes back whole, since lastIndexOf gives -1 and
            // substring then starts at 0.
            return permission.substring(permission.lastIndexOf('.') + 1);
        }
    }
}
