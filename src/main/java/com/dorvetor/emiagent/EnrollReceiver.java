package com.dorvetor.emiagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvetor.emiagent.admin.KioskManager;

/**
 * Enrollment by broadcast: an {@code enroll_token} extra is exchanged for a
 * device credential. The broadcast is acted on only once this app is the
 * Device Owner. The enrollment runs on a background thread.
 */
public class EnrollReceiver extends BroadcastReceiver {

    private static final String TAG = "EmiAgent";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        final String token = intent.getStringExtra("enroll_token");
        // A missing or empty token is dropped with only a log line.
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "ENROLL broadcast without enroll_token — ignored");
            return;
        }
        if (!KioskManager.isDeviceOwner(context)) {
            Log.w(TAG, "ENROLL rejected: app is not Device Owner");
            return;
        }
        // Keep the broadcast alive (up to 15 s) while the enrollment runs.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                EnrollmentManager.enrollAsync(context, token);
                // enrollAsync returns at once, so this polls every 250 ms for up to 15 s until the
                // in-flight flag clears. If another attempt was already running, this waits on
                // that one.
                long deadline = System.currentTimeMillis() + 15_000L;
                while (EnrollmentManager.isEnrolling() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(250L);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } finally {
                // Always called, including on timeout or interrupt, so the held broadcast is
                // released.
                pending.finish();
            }
        }, "emi-enroll-receiver").start();
    }
}
