package com.dorvetor.emiagent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dorvetor.emiagent.admin.KioskManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Exchanges an enrollment token or code for a device credential, then starts the agent. */
public final class EnrollmentManager {

    /**
     * Two minutes until the watchdog retries after both start calls were refused.
     */
    private static final long RETRY_AFTER_REFUSAL_MS = 120000L;

    private static final String TAG = "EmiAgent";

    /**
     * Process-wide guard so only one asynchronous attempt runs at a time.
     */
    private static final AtomicBoolean ENROLLING = new AtomicBoolean(false);

    private EnrollmentManager() {}

    /** True while an asynchronous enrollment attempt is in flight. */
    public static boolean isEnrolling() {
        return ENROLLING.get();
    }

    public static boolean isEnrolled(Context context) {
        SharedPreferences prefs = KioskManager.prefs(context);
        String token = prefs.getString("token", null);
        String imei = prefs.getString("imei", null);
        // Both values are needed; a token without an IMEI counts as not enrolled.
        return token != null && imei != null;
    }

    /**
     * Kick off enrollment on a background thread and return immediately.
     */
    public static void enrollAsync(final Context context, final String enrollToken) {
        enrollAsync(context, enrollToken, null);
    }

    /**
     * Persist the token (and optional explicit backend URL) before the
     * worker starts, then enroll on a background thread. Only one attempt
     * runs at a time.
     */
    public static void enrollAsync(final Context context, final String enrollToken, final String enrollUrl) {
        // Stored before the single-attempt check. A token that arrives while another attempt is
        // running is therefore saved, but no attempt is started with it.
        KioskManager.prefs(context).edit().putString("pendingToken", enrollToken).apply();
        if (enrollUrl != null && !enrollUrl.trim().isEmpty()) {
            KioskManager.prefs(context).edit().putString("pendingServerUrl", enrollUrl.trim()).apply();
        }
        KioskManager.syncMirror(context);
        // compareAndSet claims the flag atomically, and a caller that loses returns without
        // enrolling.
        if (!ENROLLING.compareAndSet(false, true)) {
            return; // an attempt is already running
        }
        new Thread(() -> {
            try {
                enroll(context, enrollToken, enrollUrl);
            } finally {
                // Cleared in finally so isEnrolling() cannot stay true after the worker ends.
                ENROLLING.set(false);
            }
        }, "emi-enroll").start();
    }

    /** @return true on success; false if the server rejected the token or the call failed. */
    public static boolean enroll(Context context, String enrollToken) {
        return enroll(context, enrollToken, null);
    }

    /** @return true on success; false if the server rejected the token or the call failed. */
    public static boolean enroll(Context context, String enrollToken, String enrollUrl) {
        return postAndPersist(context, "/api/devices/enroll", "token", enrollToken, enrollUrl) == null;
    }

    /**
     * Enroll with the console-generated manual enrollment code.
     * @return null on success, otherwise the error message to show.
     */
    public static String enrollWithCode(Context context, String manualCode) {
        return postAndPersist(context, "/api/devices/enroll-code", "code", manualCode, null);
    }

    /**
     * Shared POST + credential persistence for both enrollment flows.
     * @return null on success, otherwise the error message to show.
     */
    private static String postAndPersist(Context context, String path, String field, String value, String enrollUrl) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put(field, value);

            String baseUrl = KioskManager.prefs(context).getString("pendingServerUrl", "https://console.example");
            if (enrollUrl != null && !enrollUrl.trim().isEmpty()) {
                baseUrl = enrollUrl.trim().replaceAll("/+$", "");
            }
            conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Non-2xx bodies come from getErrorStream, which can be null when the server sent no
            // body.
            InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (stream == null) {
                Log.w(TAG, path + " → HTTP " + code + " (no body)");
                return "The server did not answer (HTTP " + code + ")";
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            if (code < 200 || code >= 300) {
                Log.w(TAG, path + " → HTTP " + code + " " + sb);
                // Prefer the server's own error message when the body carries one.
                try {
                    String message = new JSONObject(sb.toString()).optString("error", "");
                    if (!message.isEmpty()) {
                        return message;
                    }
                } catch (Exception ignored) {
                    // Not JSON — fall back to the status code.
                }
                return "Enrollment failed (HTTP " + code + ")";
            }
            JSONObject response = new JSONObject(sb.toString());
            // getString throws when token or imei is absent. That case reaches the catch below,
            // nothing is persisted, and it is reported as a connection failure.
            String deviceToken = response.getString("token");
            String imei = response.getString("imei");
            // deviceId is optional and stored as empty when absent.
            String deviceId = response.optString("deviceId", "");
            // Persist which host answered so the agent keeps talking to the same backend.
            KioskManager.prefs(context).edit()
                    .putString("token", deviceToken)
                    .putString("imei", imei)
                    .putString("deviceId", deviceId)
                    .putString("baseUrl", baseUrl)
                    .putLong("pollSeconds", response.optLong("pollSeconds", 60L))
                    .remove("pendingToken")
                    .remove("pendingServerUrl")
                    .apply();
            KioskManager.syncMirror(context);
            Log.i(TAG, "Enrolled device " + imei + " (" + deviceId + ") with base " + baseUrl);
            // The kiosk policy is applied only when the app is Device Owner.
            if (KioskManager.isDeviceOwner(context)) {
                KioskManager.configureKioskPolicy(context);
            }
            // These follow-up steps run only after the credential is saved, and none of them
            // changes the result: enrollment counts as successful even if permission grants fail.
            tryStartService(context);
            PushRegistration.ensureRegistered(context);
            AgentWatchdog.schedule(context);
            AgentJobService.schedule(context);
            String permErr = KioskManager.grantRuntimePermissions(context);
            if (permErr != null) {
                Log.i(TAG, "permissions not auto-granted: " + permErr);
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "enroll failed: " + e.getMessage());
            return "Could not reach the server. Check the handset's internet connection.";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Start the agent service, tolerating a refusal by the platform: falls
     * back to startService, and if that is refused too, records a pending
     * start and schedules a watchdog retry.
     */
    public static void tryStartService(Context context) {
        Intent intent = new Intent(context, AgentService.class);
        intent.setAction("com.dorvetor.emiagent.START");
        try {
            // API 26 and later use startForegroundService; older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            rememberPendingStart(context, false);
            recordStartOutcome(context, "startForegroundService ok");
        } catch (Throwable t) {
            Log.w(TAG, "startForegroundService refused (" + t.getMessage() + "), trying startService");
            recordStartOutcome(context, "startForegroundService refused: " + t.getMessage());
            try {
                context.startService(intent);
                rememberPendingStart(context, false);
                recordStartOutcome(context, "startService ok");
            } catch (Throwable fallback) {
                Log.w(TAG, "background service start deferred to boot: " + fallback.getMessage());
                // pendingServiceStart stays true until a later start succeeds.
                rememberPendingStart(context, true);
                recordStartOutcome(context, "both refused: " + fallback.getMessage());
                AgentWatchdog.scheduleSoon(context, RETRY_AFTER_REFUSAL_MS);
            }
        }
    }

    /**
     * Store the last start outcome so the repair panel can show it.
     */
    private static void recordStartOutcome(Context context, String outcome) {
        // Failures are swallowed so that recording diagnostics can never break a service start.
        try {
            KioskManager.prefs(context).edit()
                    .putString("lastStartOutcome", outcome)
                    .putLong("lastStartAt", System.currentTimeMillis())
                    .apply();
            KioskManager.syncMirror(context);
        } catch (Exception ignored) {}
    }

    private static void rememberPendingStart(Context context, boolean pending) {
        KioskManager.prefs(context).edit()
                .putBoolean("pendingServiceStart", pending)
                .apply();
        KioskManager.syncMirror(context);
    }
}
