package com.dorvetor.emiagent;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.dorvetor.emiagent.admin.KioskManager;

/**
 * Transparent, untouchable activity that asks KioskManager to refresh the
 * launcher processes and then finishes and removes its own task.
 */
public class LauncherRefreshActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stay invisible and let touches pass through
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // FLAG_NOT_TOUCHABLE lets taps reach whatever lies beneath while this activity is on
            // top.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } catch (Exception ignored) {}

        KioskManager.refreshLauncherProcesses(this);

        // Finish after a short delay to let the refresh settle
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // finishAndRemoveTask also drops the task from recents, so nothing of this
                // activity stays visible.
                finishAndRemoveTask();
            } catch (Exception e) {
                Log.w("EmiAgent", "launcher refresh finish failed: " + e.getMessage());
            }
        }, 900L);
    }
}
