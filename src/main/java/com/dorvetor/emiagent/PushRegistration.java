/*
 * Sends the current push token to the console and stores it only after a 200 answer. A failed send
 * is therefore tried again on the next call, while an unchanged token costs no request.
 */
package com.dorvetor.emiagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorvetor.emiagent.admin.KioskManager;

import org.json.JSONObject;

import push.PushProvider;

/** Hands the console this install's push token, once per token. */
public final class PushRegistration {

    private PushRegistration() {}

    public static void ensureRegistered(Context context) {
        SharedPreferences prefs = KioskManager.prefs(context);
        String pushToken = PushProvider.token(context);
        // The first run has no stored token, so it always sends.
        if (pushToken.equals(prefs.getString("pushToken", null))) {
            return;
        }
        try {
            if (AgentService.post(context, "/api/devices/push-token",
                    new JSONObject().put("pushToken", pushToken)) != null) {
                // Stored only when post returned an answer, that is HTTP 200.
                prefs.edit().putString("pushToken", pushToken).apply();
                KioskManager.syncMirror(context);
            }
        } catch (Exception e) {
            Log.w("EmiAgent", "push registration failed: " + e.getMessage());
        }
    }
}
