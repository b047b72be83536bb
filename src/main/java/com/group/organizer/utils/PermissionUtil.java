/*
 * Groups runtime permission names into arrays that callers pass whole to the check, request and
 * rationale helpers. It also opens the app's settings page for when the user can no longer be
 * asked. checkPermission and checkRationale walk an array and stop at the first entry that decides
 * the answer; requestPermission hands the array to the system.
 */
package com.group.organizer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission groups and checks.
 */
public class PermissionUtil {

    public static final String[] PERMISSION_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The foreground pair plus background location, so all three can be asked for in one request
     * on Android Q and later, where background location is a permission of its own.
     */
    public static final String[] PERMISSION_LOCATION_ANDROID_Q = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    public static final String[] PERMISSION_BACKGROUND_LOCATION = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    public static final String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};
    public static final String[] PERMISSION_TAKE_PHOTO = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMISSION_EXTERNAL_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Whether every one of permissions is granted. */
    public static boolean checkPermission(Context context, String[] permissions) {
        // An empty array skips the loop and counts as granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        // The user's answer reaches the activity's onRequestPermissionsResult under this
        // requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Whether the system would still explain any of permissions (false after "don't ask again"). */
    public static boolean checkRationale(Activity activity, String[] permissions) {
        // Returns true at the first permission the system would still explain, and false for an
        // empty array; false for a denied permission means the dialog will no longer appear,
        // leaving only the settings page.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the system settings page of this app. */
    public static void goAppSetting(Activity activity) {
        // The package Uri points the details screen at this app rather than at a list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
