/*
 * Wakes the device through AlarmManager to start the enrolled agent again. schedule() sets an
 * inexact repeating alarm every 15 minutes, the first one interval from now, and scheduleSoon()
 * sets one alarm after the given delay. Both alarms deliver to this receiver, which starts the
 * service only while enrolled.
 */
package com.dorvetor.emiagent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Alarms that start the agent again, every 15 minutes and once soon after a refused start. */
public class AgentWatchdog extends BroadcastReceiver {

    private static final long INTERVAL_MS = 15 * 60 * 1000L;

    public static void schedule(Context context) {
        context.getSystemService(AlarmManager.class).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, alarm(context, 0));
    }

    public static void scheduleSoon(Context context, long delayMs) {
        context.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, alarm(context, 1));
    }

    /**
     * Request codes 0 and 1 keep the two PendingIntents apart, so the one-shot alarm does not
     * replace the repeating one.
     */
    private static PendingIntent alarm(Context context, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, new Intent(context, AgentWatchdog.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (EnrollmentManager.isEnrolled(context)) {
            EnrollmentManager.tryStartService(context);
        }
    }
}
