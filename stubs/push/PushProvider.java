package push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push provider, a cloud service that cannot be had here:
 * it hands this install a push token, made once and kept, and delivers nothing.
 */
public final class PushProvider {

    private PushProvider() {}

    public static String token(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_provider", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
