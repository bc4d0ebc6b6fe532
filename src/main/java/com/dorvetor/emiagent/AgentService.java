/*
 * Runs the agent as a foreground service. Each start shows its notification and reopens the locker
 * if the stored state says locked. The first start also sets up one background thread that calls
 * report() repeatedly. Each report posts the IMEI, the stored lock state and any pending offline
 * unlock through post(), stores the console's offline key and mirrors the settings. It then
 * applies the answer: lock, release, or clear a confirmed redemption. The lock state lives in the
 * preferences from KioskManager.
 */
package com.dorvetor.emiagent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.dorvetor.emiagent.admin.KioskManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The agent: a foreground service that reports to the console every
 * "pollSeconds" and locks or releases the handset as the console answers.
 */
public class AgentService extends Service {

    private static final String TAG = "EmiAgent";
    private static final String CHANNEL = "agent";

    /**
     * Created on the first start of this instance; later starts reuse it, so the poll interval is
     * the one read at that first start.
     */
    private ScheduledExecutorService reporter;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Agent", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle("Device Manager is active")
                .build());
        if (KioskManager.prefs(this).getBoolean("locked", false)) {
            LockerOverlayActivity.show(this);
        }
        if (reporter == null) {
            reporter = Executors.newSingleThreadScheduledExecutor();
            // The first report runs at once (delay 0), and each later one waits pollSeconds after
            // the previous one ends, 60 s by default, so reports never overlap.
            reporter.scheduleWithFixedDelay(() -> report(this), 0,
                    KioskManager.prefs(this).getLong("pollSeconds", 60L), TimeUnit.SECONDS);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (reporter != null) {
            // shutdownNow interrupts a report in progress and cancels the later ones.
            reporter.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** One report to the console, acting on its answer. */
    static void report(Context context) {
        SharedPreferences prefs = KioskManager.prefs(context);
        try {
            boolean wasLocked = prefs.getBoolean("locked", false);
            // Null when no offline redemption is waiting for the console.
            JSONObject pending = OfflineUnlock.pendingUnlock(context);
            JSONObject body = new JSONObject()
                    .put("imei", prefs.getString("imei", ""))
                    .put("locked", wasLocked);
            if (pending != null) {
                body.put("pendingUnlock", pending);
            }
            JSONObject answer = post(context, "/api/devices/report", body);
            // Without a 200 answer nothing stored changes, so the handset keeps its state until a
            // later report gets through.
            if (answer == null) {
                return;
            }
            // A missing offlineKey is stored as an empty string, replacing the previous key.
            prefs.edit().putString("offlineKey", answer.optString("offlineKey", "")).apply();
            KioskManager.syncMirror(context);
            boolean locked = answer.optBoolean("locked", false);
            // While a redemption is pending, nothing is locked here whatever the answer; the
            // redemption is sent again with each report until an unlocked answer clears it.
            if (pending != null) {
                // The redemption stands until the console confirms it.
                if (!locked) {
                    OfflineUnlock.clearPending(context);
                }
            } else if (locked) {
                // Restrictions and the stored flag change only on the unlocked-to-locked step, but
                // the locker is shown on every locked answer in case it was closed.
                if (!wasLocked) {
                    KioskManager.setLockedRestrictions(context, true);
                    KioskManager.setLocked(context, true);
                }
                LockerOverlayActivity.show(context);
            } else if (wasLocked) {
                // Locked before, unlocked now: LockRoutine undoes the lock.
                LockRoutine.releaseLock(context);
            }
        } catch (Exception e) {
            // Network and JSON failures end here, so no exception escapes to the scheduled
            // executor, which would cancel all further runs.
            Log.w(TAG, "report failed: " + e.getMessage());
        }
    }

    /**
     * POSTs a JSON body to the enrolled console with the device credential.
     * @return the answer, or null when the console did not answer 200.
     */
    static JSONObject post(Context context, String path, JSONObject body) throws Exception {
        SharedPreferences prefs = KioskManager.prefs(context);
        // With an empty baseUrl the URL has no protocol, so the constructor throws and the caller
        // gets the exception.
        HttpURLConnection conn = (HttpURLConnection) new URL(prefs.getString("baseUrl", "") + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""));
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, including other 2xx codes, counts as no answer.
            if (conn.getResponseCode() != 200) {
                Log.w(TAG, path + " → HTTP " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream; the loop stops on any value that is
                // not positive.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // A body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            // Runs on every path, including the null return and thrown exceptions.
            conn.disconnect();
        }
    }
}
