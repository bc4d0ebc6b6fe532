/*
 * Builds a full-screen lock screen in code. It holds a title and a status line, and when offline
 * unlock is set up, the current challenge, an eight-character code field and an Unlock button that
 * checks the code with OfflineUnlock. show() and hide() can be called from outside; the static
 * shown field links hide() to the live instance. As Device Owner the screen pins itself with lock
 * task, and Back is swallowed.
 */
package com.dorvetor.emiagent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvetor.emiagent.admin.KioskManager;

/**
 * Full-screen locker shown while the console holds the handset locked. It
 * takes the retailer's offline unlock code for the challenge it shows.
 */
public class LockerOverlayActivity extends Activity {

    /** The locker on screen, if any, so that hide() can close it. */
    private static volatile LockerOverlayActivity shown;

    /**
     * Stays null when offline unlock is not configured, which onResume checks.
     */
    private TextView challenge;

    public static void show(Context context) {
        context.startActivity(new Intent(context, LockerOverlayActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void hide(Context context) {
        // Read once into a local, so an onDestroy clearing the field cannot null it between the
        // check and the use.
        LockerOverlayActivity locker = shown;
        if (locker != null) {
            // hide() can be called from any thread; stopLockTask and finish are posted to the UI
            // thread.
            locker.runOnUiThread(() -> {
                locker.stopLockTask();
                locker.finish();
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The most recently created instance takes the field.
        shown = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(48, 96, 48, 48);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("This handset is locked");
        title.setTextSize(22);
        title.setTextColor(Color.parseColor("#DE2A3E"));
        root.addView(title);

        TextView status = new TextView(this);
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 32, 0, 32);
        status.setTextColor(Color.parseColor("#4A5568"));
        root.addView(status);

        if (OfflineUnlock.isConfigured(this)) {
            status.setText("Tell your retailer this challenge and type the code they give you.");
            challenge = new TextView(this);
            challenge.setTextSize(28);
            challenge.setLetterSpacing(0.15f);
            root.addView(challenge);

            EditText input = new EditText(this);
            input.setHint("8-character code");
            // At most eight characters; shorter entries still go to verify, which judges them.
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
            input.setSingleLine(true);
            input.setGravity(Gravity.CENTER);
            root.addView(input, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            Button unlock = new Button(this);
            unlock.setText("Unlock");
            unlock.setOnClickListener(v -> {
                // On success verify releases the lock, which closes this screen.
                String reason = OfflineUnlock.verify(this, input.getText().toString());
                // verify returns null on success and the message to show otherwise.
                if (reason != null) {
                    status.setTextColor(Color.parseColor("#B00020"));
                    status.setText(reason);
                }
            });
            root.addView(unlock);
        } else {
            status.setText("Contact your retailer to unlock this handset.");
        }
        setContentView(root);
        // Pins without user confirmation only as Device Owner, whose lock-task packages
        // configureKioskPolicy sets.
        if (KioskManager.isDeviceOwner(this)) {
            startLockTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The challenge rotates; show the one that is current now.
        if (challenge != null) {
            challenge.setText(OfflineUnlock.currentChallenge(this));
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the locker.
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer locker stays reachable by hide().
        if (shown == this) {
            shown = null;
        }
        super.onDestroy();
    }
}
