/*
 * Handles both boot broadcasts. It records which one arrived, whether the handset was enrolled,
 * whether the admin was active and when. It then starts the agent and the watchdog alarm for an
 * enrolled handset.
 */
package com.dorvetor.emiagent;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dorvetor.emiagent.admin.AdminReceiver;
import com.dorvetor.emiagent.admin.KioskManager;

/** At boot, also before the user unlocks: records the boot and starts the agent. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both boot actions pass, so one boot can run this twice; the later run overwrites the
        // record.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            return;
        }
        boolean enrolled = EnrollmentManager.isEnrolled(context);
        KioskManager.prefs(context).edit()
                .putString("lastBootAction", action)
                .putBoolean("lastBootEnrolled", enrolled)
                .putBoolean("lastBootAdmin", context.getSystemService(DevicePolicyManager.class)
                        .isAdminActive(new ComponentName(context, AdminReceiver.class)))
                .putLong("lastBootAt", System.currentTimeMillis())
                .apply();
        // During a locked boot syncMirror returns at once, and the record stays in the
        // device-protected store that prefs() returns then.
        KioskManager.syncMirror(context);
        if (enrolled) {
            EnrollmentManager.tryStartService(context);
            AgentWatchdog.schedule(context);
        }
    }
}
