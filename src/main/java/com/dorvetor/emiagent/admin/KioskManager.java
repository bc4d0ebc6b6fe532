package com.dorvetor.emiagent.admin;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.UserManager;

import com.dorvetor.emiagent.LauncherRefreshActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Device-owner policies, lock state and the agent's settings store. */
public final class KioskManager {

    private static final String PREFS = "emi_agent";

    /** The runtime permissions the app declares and uses. */
    private static final String[] RUNTIME_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS,
    };

    /** User restrictions that hold only while the handset is locked. */
    private static final String[] LOCKED_RESTRICTIONS = {
            UserManager.DISALLOW_INSTALL_APPS,
            UserManager.DISALLOW_UNINSTALL_APPS,
            UserManager.DISALLOW_CONFIG_DATE_TIME,
            UserManager.DISALLOW_USB_FILE_TRANSFER,
    };

    private KioskManager() {}

    /** The app's settings; while the user is still locked after boot, the device-protected mirror. */
    public static SharedPreferences prefs(Context context) {
        Context store = userUnlocked(context) ? context : context.createDeviceProtectedStorageContext();
        return store.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Copies every setting to the device-protected mirror, which is readable before unlock. */
    public static void syncMirror(Context context) {
        if (!userUnlocked(context)) {
            return;
        }
        SharedPreferences.Editor mirror = context.createDeviceProtectedStorageContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                mirror.putString(entry.getKey(), (String) value);
            } else if (value instanceof Long) {
                mirror.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                mirror.putBoolean(entry.getKey(), (Boolean) value);
            }
        }
        mirror.apply();
    }

    public static boolean isDeviceOwner(Context context) {
        return dpm(context).isDeviceOwnerApp(context.getPackageName());
    }

    /** Lets this app pin itself (lock task), then applies the permanent restrictions. */
    public static void configureKioskPolicy(Context context) {
        dpm(context).setLockTaskPackages(admin(context), new String[] {context.getPackageName()});
        applyPermanentOwnerRestrictions(context);
    }

    /** No factory reset, no safe boot, and this app cannot be uninstalled. */
    public static void applyPermanentOwnerRestrictions(Context context) {
        DevicePolicyManager dpm = dpm(context);
        ComponentName admin = admin(context);
        dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);
        dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT);
        dpm.setUninstallBlocked(admin, context.getPackageName(), true);
    }

    /** As Device Owner: camera, status bar and the locked restrictions on or off; then refreshes the launcher. */
    public static void setLockedRestrictions(Context context, boolean locked) {
        if (isDeviceOwner(context)) {
            DevicePolicyManager dpm = dpm(context);
            ComponentName admin = admin(context);
            dpm.setCameraDisabled(admin, locked);
            dpm.setStatusBarDisabled(admin, locked);
            for (String restriction : LOCKED_RESTRICTIONS) {
                if (locked) {
                    dpm.addUserRestriction(admin, restriction);
                } else {
                    dpm.clearUserRestriction(admin, restriction);
                }
            }
        }
        context.startActivity(new Intent(context, LauncherRefreshActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void setLocked(Context context, boolean locked) {
        prefs(context).edit().putBoolean("locked", locked).apply();
        syncMirror(context);
    }

    /** The system screen that (re-)activates the admin receiver. */
    public static Intent adminReactivationIntent(Context context) {
        return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(context));
    }

    /** As Device Owner, grants each runtime permission. @return null, or the reason some were not granted. */
    public static String grantRuntimePermissions(Context context) {
        if (!isDeviceOwner(context)) {
            return "the app is not Device Owner";
        }
        DevicePolicyManager dpm = dpm(context);
        ComponentName admin = admin(context);
        List<String> refused = new ArrayList<>();
        for (String permission : RUNTIME_PERMISSIONS) {
            if (!dpm.setPermissionGrantState(admin, context.getPackageName(), permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                refused.add(permission);
            }
        }
        return refused.isEmpty() ? null : "refused " + refused;
    }

    /** One line per runtime permission and its state. */
    public static String permissionReport(Context context) {
        StringBuilder report = new StringBuilder();
        for (String permission : RUNTIME_PERMISSIONS) {
            boolean granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            report.append(permission.substring(permission.lastIndexOf('.') + 1))
                    .append(granted ? "  granted\n" : "  denied\n");
        }
        return report.toString().trim();
    }

    /** Kills the background process of each home app, so it redraws under the new restrictions. */
    public static void refreshLauncherProcesses(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
            activityManager.killBackgroundProcesses(info.activityInfo.packageName);
        }
    }

    private static boolean userUnlocked(Context context) {
        return context.getSystemService(UserManager.class).isUserUnlocked();
    }

    private static DevicePolicyManager dpm(Context context) {
        return context.getSystemService(DevicePolicyManager.class);
    }

    private static ComponentName admin(Context context) {
        return new ComponentName(context, AdminReceiver.class);
    }
}
