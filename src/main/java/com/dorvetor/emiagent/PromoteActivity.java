/*
 * Builds a scrolling setup screen in code: a title, fixed instructions, two buttons and a status
 * line, and on Android 13 and later it asks for notification permission as soon as the screen is
 * created. "Start setup" starts PromoteService and then writes the remaining steps into the status
 * line. The second button opens the developer settings screen and reports a failure in the same
 * status line. Both button handlers use the status field set in onCreate, so they depend on
 * onCreate having run first.
 */
package com.dorvetor.emiagent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Guides the user through making this phone Device Owner over Wireless
 * debugging, with the pairing code entered through a notification.
 */
public class PromoteActivity extends Activity {

    /**
     * Set once in onCreate. Each button handler replaces its text, so it shows only the outcome of
     * the latest press.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);

        TextView title = new TextView(this);
        title.setText("Make this phone Device Owner");
        title.setTextSize(22);
        root.addView(title);

        TextView body = new TextView(this);
        body.setTextSize(13);
        body.setPadding(0, 24, 0, 24);
        body.setText(
            "This only works on a phone with NO accounts on it:\n"
            + "  • factory reset, then set up without signing into Google or Samsung\n"
            + "  • install this app by sideloading it, never from the Play Store\n\n"
            + "Then:\n"
            + "  1. Press 'Start setup' below.\n"
            + "  2. Open Settings → Developer options → Wireless debugging,\n"
            + "     turn it ON, and tap 'Pair device with pairing code'.\n"
            + "  3. Pull down the notification shade, find the 'Device Owner\n"
            + "     setup' notification, type the 6-digit code into it and\n"
            + "     tap 'Send code'.\n\n"
            + "Do not leave the 'Pair device with pairing code' screen while it\n"
            + "works — that screen is what lets the app find the phone.\n\n"
            + "Afterwards, turn Wireless debugging OFF again.");
        root.addView(body);

        Button go = new Button(this);
        go.setText("Start setup");
        go.setOnClickListener(v -> armSetup());
        root.addView(go);

        Button dev = new Button(this);
        dev.setText("Open Wi-Fi debugging settings");
        dev.setOnClickListener(v -> openDeveloperOptions());
        root.addView(dev);

        status = new TextView(this);
        status.setTextSize(12);
        status.setPadding(0, 24, 0, 0);
        root.addView(status);

        // A ScrollView takes a single child, so the whole vertical layout goes in as that one
        // child, which lets the long instructions scroll on small screens.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // The setup notification needs the runtime permission on Android 13+.
        requestNotificationPermissionIfNeeded();
    }

    private void armSetup() {
        // The service is started before the steps are shown. Pressing the button again calls start
        // again and rewrites the same text.
        PromoteService.start(this);
        status.setText("Setup armed. Now open Settings → Developer options → "
                + "Wireless debugging → 'Pair device with pairing code', then "
                + "type the code into the 'Device Owner setup' notification and tap "
                + "'Send code'.");
    }

    private void openDeveloperOptions() {
        try {
            // startActivity throws if no activity handles this intent. The catch turns that into a
            // status message instead of a crash.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
            status.setText("Could not open Settings — open Developer options manually.");
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return; // no runtime gate before this
        // If the permission is already granted, no prompt is shown, so reopening the screen does
        // not ask again.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // The request is asynchronous, so onCreate finishes without waiting for the user's answer.
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                REQUEST_NOTIFICATIONS);
    }

    /**
     * Request code 91 identifies this permission request when its result is delivered to the
     * activity.
     */
    private static final int REQUEST_NOTIFICATIONS = 91;
}
