package com.dorvetor.emiagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorvetor.emiagent.admin.KioskManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline unlock — a code derived for each phone, so the unlock keeps working
 * when this device has no internet.
 *
 * The code is the first 8 hex chars of HMAC-SHA256(offlineKey,
 * "imei|challenge|yyyy-MM-dd"), with the date in UTC. The app re-derives it for
 * tomorrow, today and yesterday and compares. Each code is remembered against
 * the challenge it was derived from (a bounded history) and is therefore
 * single-use within a challenge.
 */
public final class OfflineUnlock {

    private static final String TAG = "EmiAgent";

    // No I, O, 0, 1 — easy to misread.
    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A challenge stays valid this long before a fresh one is generated. */
    private static final long CHALLENGE_WINDOW_MS = 15 * 60 * 1000L;
    /** How many used-code entries are remembered so they cannot be replayed. */
    private static final int USED_MEMORY = 20;

    /** The last offline redemption, kept until it is cleared. */
    private static final String KEY_PENDING = "pendingUnlock";
    /**
     * How long a pending redemption is kept before it is dropped and the phone
     * is left for the server to say what state it is in.
     */
    private static final long PENDING_WINDOW_MS = 72L * 60L * 60L * 1000L;

    private static final String KEY_OFFLINE_KEY = "offlineKey";
    private static final String KEY_CHALLENGE = "challenge";
    private static final String KEY_CHALLENGE_AT = "challengeAt";
    /** The challenge that was current before the latest rotation. */
    private static final String KEY_PREV_CHALLENGE = "prevChallenge";
    /** Consumed codes: a bounded list of {challenge, code, at}. */
    private static final String KEY_USED = "consumedCodes";

    private OfflineUnlock() {}

    /** True once the offline key has been provisioned. */
    public static boolean isConfigured(Context context) {
        return !KioskManager.prefs(context).getString(KEY_OFFLINE_KEY, "").isEmpty();
    }

    /**
     * The current challenge, rotating every 15 minutes. Generated locally so it
     * exists with no network at all.
     */
    public static String currentChallenge(Context context) {
        SharedPreferences prefs = KioskManager.prefs(context);
        String challenge = prefs.getString(KEY_CHALLENGE, "");
        long at = prefs.getLong(KEY_CHALLENGE_AT, 0L);
        long now = System.currentTimeMillis();

        if (!challenge.isEmpty() && now - at < CHALLENGE_WINDOW_MS) {
            return challenge;
        }
        String fresh = randomChallenge();
        prefs.edit()
                .putString(KEY_PREV_CHALLENGE, challenge)
                .putString(KEY_CHALLENGE, fresh)
                .putLong(KEY_CHALLENGE_AT, now)
                .apply();
        KioskManager.syncMirror(context);
        return fresh;
    }

    public static void clearChallenge(Context context) {
        KioskManager.prefs(context).edit()
                .remove(KEY_CHALLENGE).remove(KEY_PREV_CHALLENGE).remove(KEY_CHALLENGE_AT)
                .apply();
        KioskManager.syncMirror(context);
    }

    /**
     * Try a code entered on this phone. Returns null on success (and releases
     * the device), or a human reason it was not accepted.
     *
     * It is checked against three challenges: the fixed {@code DIRECT}
     * challenge, the current challenge and the previous challenge.
     */
    public static String verify(Context context, String entered) {
        String code = entered == null ? "" : entered.trim().toUpperCase(Locale.US);
        if (code.isEmpty()) return "Enter the 8-character code";
        if (!code.matches("[A-F0-9]{8}")) return "A code is 8 characters, using 0-9 and A-F";

        SharedPreferences prefs = KioskManager.prefs(context);
        String offlineKey = prefs.getString(KEY_OFFLINE_KEY, "");
        String imei = prefs.getString("imei", "");
        if (offlineKey.isEmpty() || imei.isEmpty()) {
            return "Unlock codes are not set up on this handset yet";
        }

        String[] challenges = {
                "DIRECT",
                prefs.getString(KEY_CHALLENGE, ""),
                prefs.getString(KEY_PREV_CHALLENGE, ""),
        };
        for (String challenge : challenges) {
            if (challenge == null || challenge.isEmpty()) continue;
            // Tomorrow, today and yesterday (UTC), to tolerate clock skew.
            for (int daysFromToday = 1; daysFromToday >= -1; daysFromToday--) {
                if (!code.equals(codeFor(offlineKey, imei, challenge, dayKey(daysFromToday)))) continue;

                if (isUsed(prefs, challenge, code)) {
                    return "That code has already been used";
                }
                accept(context, prefs, challenge, code);
                return null;
            }
        }
        return "That code is not right — check it with your retailer";
    }

    /** @return the code redeemed while offline, or null if there is none. */
    public static JSONObject pendingUnlock(Context context) {
        String json = KioskManager.prefs(context).getString(KEY_PENDING, null);
        if (json == null) return null;
        try {
            JSONObject pending = new JSONObject(json);
            long at = pending.optLong("at", 0L);
            if (System.currentTimeMillis() - at > PENDING_WINDOW_MS) {
                // Unconfirmed for three days: drop it and let the server state decide.
                Log.w(TAG, "Offline unlock unconfirmed for 72h; deferring to server state");
                clearPending(context);
                return null;
            }
            return pending;
        } catch (Exception e) {
            clearPending(context);
            return null;
        }
    }

    public static void clearPending(Context context) {
        KioskManager.prefs(context).edit().remove(KEY_PENDING).apply();
        KioskManager.syncMirror(context);
    }

    private static void accept(Context context, SharedPreferences prefs,
                               String challenge, String code) {
        long now = System.currentTimeMillis();
        rememberUsed(prefs, challenge, code, now);

        // The redemption is kept aside as pending.
        try {
            JSONObject pending = new JSONObject();
            pending.put("challenge", challenge);
            pending.put("code", code);
            pending.put("at", now);
            prefs.edit().putString(KEY_PENDING, pending.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "could not record the redemption: " + e.getMessage());
        }
        KioskManager.syncMirror(context);

        Log.i(TAG, "Offline code accepted for challenge " + challenge);
        LockRoutine.releaseLock(context);
    }

    // ── used-code memory ─────────────────────────────────────────────────────

    private static boolean isUsed(SharedPreferences prefs, String challenge, String code) {
        try {
            JSONArray used = new JSONArray(prefs.getString(KEY_USED, "[]"));
            for (int i = 0; i < used.length(); i++) {
                JSONObject entry = used.optJSONObject(i);
                if (entry == null) continue;
                if (code.equals(entry.optString("code"))
                        && challenge.equals(entry.optString("challenge"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A corrupt memory must not block a genuine unlock.
            Log.w(TAG, "used-code list unreadable: " + e.getMessage());
        }
        return false;
    }

    private static void rememberUsed(SharedPreferences prefs, String challenge,
                                     String code, long now) {
        try {
            JSONArray used = new JSONArray(prefs.getString(KEY_USED, "[]"));
            JSONArray kept = new JSONArray();
            JSONObject entry = new JSONObject();
            entry.put("challenge", challenge).put("code", code).put("at", now);
            kept.put(entry);
            for (int i = 0; i < used.length() && kept.length() < USED_MEMORY; i++) {
                kept.put(used.get(i));
            }
            prefs.edit().putString(KEY_USED, kept.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "could not record the used code: " + e.getMessage());
        }
    }

    // ── derivation ───────────────────────────────────────────────────────────

    private static String randomChallenge() {
        StringBuilder sb = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    private static String dayKey(int daysFromToday) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(System.currentTimeMillis() + daysFromToday * DateUtils.DAY_IN_MILLIS));
    }

    /** First 8 hex chars of HMAC-SHA256(key, "imei|challenge|day"), uppercase. */
    private static String codeFor(String offlineKey, String imei, String challenge, String day) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(offlineKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(
                    (imei + "|" + challenge + "|" + day).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(8);
            for (int i = 0; i < 4; i++) {   // 4 bytes = 8 hex chars
                sb.append(String.format(Locale.US, "%02X", digest[i] & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "HMAC unavailable: " + e.getMessage());
            return "";
        }
    }
}
