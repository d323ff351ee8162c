/*
 * Groups permission names into fixed arrays and checks, requests or prompts for them. The check
 * methods return true only if every name in the array is granted. This app is checked through
 * checkSelfPermission, and another package through PackageManager. Requests go either straight to
 * the system with a request code, or through an activity started in a new task with the array in
 * the permissions extra. The dialogs send the user toward settings through the caller's listener.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.zennolor.asc.cse.lch.dppclient.ui.RequestPermissionActivity;

import app.dpp.StringIds;

public class PermissionHelper
{
    /**
     * Each array is passed whole to the methods below. Several differ only by an added
     * POST_NOTIFICATIONS entry. storagePermissions and legacyStoragePermissions hold the same
     * entries, as do phoneLocationMicPermissions and phoneLocationMicLegacyPermissions.
     */
    public static final String[] audioPermissions =
    {
        "android.permission.RECORD_AUDIO",
    };

    public static final String[] audioBluetoothPermissions =
    {
        "android.permission.RECORD_AUDIO",
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE",
        "android.permission.BLUETOOTH_CONNECT",
    };

    public static final String[] audioBluetoothNotifyPermissions =
    {
        "android.permission.RECORD_AUDIO",
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE",
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.POST_NOTIFICATIONS",
    };

    public static final String[] phoneLocationMicPermissions =
    {
        "android.permission.READ_PHONE_STATE",
        "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
    };

    public static final String[] phoneLocationMicNotifyPermissions =
    {
        "android.permission.READ_PHONE_STATE",
        "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.POST_NOTIFICATIONS",
    };

    public static final String[] storagePermissions =
    {
        "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    public static final String[] mediaAudioPermissions =
    {
        "android.permission.READ_MEDIA_AUDIO",
        "android.permission.POST_NOTIFICATIONS",
    };

    public static final String[] legacyStoragePermissions =
    {
        "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    public static final String[] mediaVideoPermissions =
    {
        "android.permission.READ_MEDIA_VIDEO",
        "android.permission.POST_NOTIFICATIONS",
    };

    public static final String[] accountPermissions =
    {
        "android.permission.GET_ACCOUNTS",
    };

    public static final String[] storageLocationPermissions =
    {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
    };

    public static final String[] storageLocationMediaPermissions =
    {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_MEDIA_LOCATION",
    };

    public static final String[] phoneLocationMicLegacyPermissions =
    {
        "android.permission.READ_PHONE_STATE",
        "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
    };

    public static final String[] phoneBluetoothPermissions =
    {
        "android.permission.READ_PHONE_STATE",
        "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE",
        "android.permission.BLUETOOTH_CONNECT",
    };

    public static final String[] phoneBluetoothNotifyPermissions =
    {
        "android.permission.READ_PHONE_STATE",
        "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE",
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.POST_NOTIFICATIONS",
    };

    public static final String[] bluetoothPermissions =
    {
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE",
        "android.permission.BLUETOOTH_CONNECT",
    };

    /**
     * An empty array yields true, because the loop returns false only at the first name not
     * granted to targetPackage.
     */
    public static boolean hasPermissionsForPackage(final Context context, final String[] permissions, final String targetPackage)
    {
        // checks whether the permissions have been granted for the target package
        PackageManager packageManager = context.getPackageManager();

        for (final String permission : permissions)
        {
            if (packageManager.checkPermission(permission, targetPackage) != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    /**
     * Below M, permissions are granted at install time, so the loop is skipped and true is
     * returned. From M on, one denied name makes the whole check false; for example, with
     * RECORD_AUDIO granted but BLUETOOTH_CONNECT denied, audioBluetoothPermissions returns false.
     */
    public static boolean hasPermissions(final Context context, final String[] permissions)
    {
        // check whether the app has been granted the permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (final String permission : permissions)
            {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }

        return true;
    }

    public static void launchPermissionRequest(final Context context, final String[] permissions, final String targetPackage, final String targetActivity)
    {
        // start permission request activity in target package
        final Intent intent = new Intent(context, RequestPermissionActivity.class);
        // setClassName replaces the component given to the constructor, so the activity started is
        // targetActivity inside targetPackage, not this app's RequestPermissionActivity.
        intent.setClassName(targetPackage, targetActivity);
        // NEW_TASK is needed because context may not be an activity; EXCLUDE_FROM_RECENTS keeps
        // the request screen out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("permissions", permissions);
        intent.putExtra("com.zennolor.asc.cse.lch.dppclient.DppClientConstants.EXTRA_START_FROM_LAUNCHER", true);
        context.startActivity(intent);
    }

    public static void startPermissionRequest(final Context context, final String[] permissions)
    {
        // start permission request activity in this app
        final Intent intent = new Intent(context, RequestPermissionActivity.class);
        // Same flags as launchPermissionRequest, but the component stays RequestPermissionActivity
        // in this app and no extra beyond the permission array is sent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("permissions", permissions);
        context.startActivity(intent);
    }

    /**
     * Returns true when permissions were missing and a request was issued; the outcome arrives
     * later in the activity's onRequestPermissionsResult with requestCode. Below M, hasPermissions
     * reports true, so requestPermissions, which needs M, is never reached there.
     */
    public static boolean requestPermissionsIfMissing(final Activity activity, final String[] permissions, final int requestCode)
    {
        // check if permissions are missing
        boolean isMissing = !hasPermissions(activity, permissions);
        if (isMissing)
            activity.requestPermissions(permissions, requestCode);

        return isMissing;
    }

    /**
     * The dialog is shown before being returned and cannot be cancelled, so it closes only when
     * the settings button is pressed and the caller's listener runs.
     */
    public static Dialog showPermissionDialog(final Activity activity, final String permission, final DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(StringIds.permissionTitle);
        builder.setMessage(StringIds.permissionMessage);
        builder.setPositiveButton(StringIds.settingsButton, listener);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Same flow as showPermissionDialog, with the media title and message.
     */
    public static Dialog showMediaPermissionDialog(final Activity activity, final String permission, final DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(StringIds.mediaPermissionTitle);
        builder.setMessage(StringIds.mediaPermissionMessage);
        builder.setPositiveButton(StringIds.settingsButton, listener);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Opens the system details screen for targetPackage, where the user can grant permissions by
     * hand. No NEW_TASK flag is set, so context should be an activity.
     */
    public static void openAppSettings(final Context context, final String targetPackage, final String appName)
    {
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + targetPackage));
        context.startActivity(intent);
    }
}
