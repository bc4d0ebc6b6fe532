/*
 * Builds the handset's enrollment screen entirely in code, with no layout resources. When
 * EnrollmentManager finds a stored token and IMEI, it shows a repair panel instead: status read
 * from the shared preferences, plus buttons to restart the agent, re-activate the admin and
 * re-grant permissions. Otherwise it offers code entry, QR scanning and Device Owner setup. Typed
 * and scanned codes both end in submit(), which normalises and length-checks the code, runs
 * EnrollmentManager.enrollWithCode on a worker thread and posts the result back to the UI thread.
 * The enabled state of the submit button and input field marks whether an attempt is running or
 * has finished.
 */
package com.dorvetor.emiagent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dorvetor.emiagent.admin.KioskManager;

import java.util.Locale;

/**
 * Enrollment screen: the 8-character enrollment code shown on the operator
 * console is typed in (or its QR scanned) and exchanged through
 * EnrollmentManager. On an already enrolled handset it shows a repair panel
 * instead.
 */
public class EnrollActivity extends Activity {

    /**
     * A scanned QR payload must start with this exact, case-sensitive text, and everything after
     * it is taken as the code.
     */
    private static final String SCAN_PREFIX = "dorvetor-enroll:";

    /**
     * Serves both as the input's maximum length and as the exact length that submit() and
     * onActivityResult require, so a shorter pasted or scanned value is rejected rather than sent.
     */
    private static final int CODE_LENGTH = 8;

    /**
     * Created only on the not-enrolled path; the repair panel leaves it unset.
     */
    private EditText input;
    /**
     * Created on both paths and shared by the click handlers, the scan result and the worker
     * callback for all user feedback.
     */
    private TextView status;
    /**
     * Its enabled flag doubles as the "attempt in flight" marker read by onActivityResult, and
     * after a successful enrollment its click listener is replaced by finish().
     */
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("Touch+ Device Manager");
        title.setTextSize(22);
        title.setTextColor(Color.parseColor("#DE2A3E"));
        root.addView(title);

        status = new TextView(this);
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(16), 0, dp(16));
        root.addView(status);

        // The early return means an enrolled handset never builds the code-entry controls, so
        // setContentView has to be called inside this branch.
        if (EnrollmentManager.isEnrolled(this)) {
            status.setTextColor(Color.parseColor("#0F7B3F"));
            status.setText("This device is enrolled.");
            addRepairPanel(root);
            setContentView(root);
            return;
        }

        TextView hint = new TextView(this);
        hint.setText("Enter the enrollment code shown on the operator console.\n\n"
                + "This links the handset to its borrower and starts remote lock enforcement.");
        hint.setTextSize(14);
        hint.setTextColor(Color.parseColor("#4A5568"));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 0, 0, dp(20));
        root.addView(hint);

        input = new EditText(this);
        input.setHint("XXXXXXXX");
        // The caps flag only asks the keyboard for capitals, which is why submit() still
        // uppercases the text itself.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        input.setGravity(Gravity.CENTER);
        input.setTextSize(24);
        input.setLetterSpacing(0.15f);
        input.setSingleLine(true);
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(input, inputLp);

        submit = new Button(this);
        submit.setText("Enroll this device");
        submit.setAllCaps(false);
        submit.setTextSize(16);
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        submitLp.topMargin = dp(20);
        root.addView(submit, submitLp);
        submit.setOnClickListener(v -> submit());

        Button scan = new Button(this);
        scan.setText("Scan QR instead");
        scan.setAllCaps(false);
        scan.setTextSize(15);
        LinearLayout.LayoutParams scanLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scanLp.topMargin = dp(8);
        scan.setOnClickListener(v -> startScan());
        root.addView(scan, scanLp);

        Button promote = new Button(this);
        promote.setText("Set up Device Owner (new phone)");
        promote.setAllCaps(false);
        promote.setTextSize(15);
        LinearLayout.LayoutParams promoteLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        promoteLp.topMargin = dp(20);
        // A failure to open PromoteActivity, such as an ActivityNotFoundException, is reported in
        // the status line instead of crashing the screen.
        promote.setOnClickListener(v -> {
            try {
                startActivity(new Intent(this, PromoteActivity.class));
            } catch (Exception e) {
                status.setTextColor(Color.parseColor("#B00020"));
                status.setText("Could not open Device Owner setup.");
            }
        });
        root.addView(promote, promoteLp);

        status.setTextColor(Color.parseColor("#B45309"));
        status.setText("Not enrolled yet.");

        setContentView(root);
    }

    /**
     * The scanner runs as a separate activity, and its result comes back through onActivityResult;
     * any failure to launch it leaves typing as the fallback.
     */
    private void startScan() {
        try {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats("QR_CODE");
            integrator.setPrompt("Scan the enrollment QR from the console");
            integrator.setBeepEnabled(false);
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        } catch (Exception e) {
            status.setTextColor(Color.parseColor("#B00020"));
            status.setText("The camera could not be opened. Type the code instead.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not belong to the scanner, and
        // those are handed to the superclass unchanged.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Like a tap on the disabled button, a scan that returns while an enrollment runs or after
        // it succeeded is dropped.
        if (!submit.isEnabled() || !input.isEnabled()) {
            return;
        }
        // A null content means the user left the scanner without reading a code.
        String scanned = result.getContents();
        if (scanned == null) {
            status.setTextColor(Color.parseColor("#B45309"));
            status.setText("Scan cancelled. You can type the code instead.");
            return;
        }
        // The payload is trimmed before the prefix check, so surrounding whitespace is tolerated,
        // but the prefix itself must match exactly.
        String value = scanned.trim();
        if (!value.startsWith(SCAN_PREFIX)) {
            status.setTextColor(Color.parseColor("#B00020"));
            status.setText("That is not a Touch+ enrollment code.");
            return;
        }
        // Case and spacing are normalised like typed input; for example "dorvetor-enroll:
        // ab12cd34" yields "AB12CD34".
        String code = value.substring(SCAN_PREFIX.length()).trim().toUpperCase(Locale.US);
        // For example, "dorvetor-enroll:AB12" leaves four characters and is rejected here without
        // a server call.
        if (code.length() != CODE_LENGTH) {
            status.setTextColor(Color.parseColor("#B00020"));
            status.setText("That QR does not carry a valid enrollment code.");
            return;
        }
        // The code is written into the field and submit() reads it back from there, so a scanned
        // code follows exactly the same checks and flow as a typed one.
        input.setText(code);
        submit();
    }

    /**
     * Support controls for a handset that is already enrolled: status details,
     * service restart, admin re-activation and permission re-grant.
     */
    private void addRepairPanel(LinearLayout root) {
        // EnrollmentManager writes token, imei, baseUrl, lastStartOutcome and lastStartAt to this
        // same store; the boot and update keys are optional, and their lines appear only when
        // present.
        SharedPreferences prefs = KioskManager.prefs(this);

        StringBuilder info = new StringBuilder();
        info.append("IMEI   ").append(prefs.getString("imei", "—")).append('\n');
        info.append("Server ").append(prefs.getString("baseUrl", "—")).append('\n');
        info.append("Last start: ").append(prefs.getString("lastStartOutcome", "never attempted"));
        // A value of 0 means no start was ever recorded, so no age suffix is added.
        long startedAt = prefs.getLong("lastStartAt", 0);
        if (startedAt > 0) {
            info.append(" · ").append(timeAgo(startedAt));
        }
        // If lastBootAt is missing, timeAgo receives 0 and prints "unknown" instead of an age.
        String lastBootAction = prefs.getString("lastBootAction", null);
        if (lastBootAction != null) {
            info.append('\n').append("Last boot: ").append(lastBootAction)
                    .append(" · enrolled=").append(prefs.getBoolean("lastBootEnrolled", false))
                    .append(" admin=").append(prefs.getBoolean("lastBootAdmin", false))
                    .append(" · ").append(timeAgo(prefs.getLong("lastBootAt", 0)));
        }
        String lastUpdate = prefs.getString("lastUpdateOutcome", null);
        if (lastUpdate != null) {
            info.append('\n').append("Last update: ").append(lastUpdate);
        }

        TextView details = new TextView(this);
        details.setText(info.toString());
        details.setTextSize(11);
        details.setTextColor(Color.parseColor("#4A5568"));
        details.setPadding(0, 0, 0, dp(18));
        root.addView(details);

        Button restart = new Button(this);
        restart.setText("Restart reporting");
        restart.setAllCaps(false);
        restart.setTextSize(15);
        // tryStartService records a new outcome in the preferences, but the details text above is
        // built once and only shows it when the screen is recreated.
        restart.setOnClickListener(v -> {
            EnrollmentManager.tryStartService(this);
            Toast.makeText(this, "Agent restart requested", Toast.LENGTH_SHORT).show();
        });
        root.addView(restart);

        Button reapply = new Button(this);
        reapply.setText("Re-apply admin policies");
        reapply.setAllCaps(false);
        reapply.setTextSize(15);
        reapply.setOnClickListener(v -> {
            try {
                // Re-arming needs the user to tap Activate on the system screen.
                startActivity(KioskManager.adminReactivationIntent(this));
                Toast.makeText(this, "Tap Activate on the next screen", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "This handset has no admin screen — re-provision it instead",
                        Toast.LENGTH_LONG).show();
            }
        });
        root.addView(reapply);

        // Live state of the runtime grants the agent depends on.
        TextView permissions = new TextView(this);
        permissions.setTextSize(11);
        permissions.setTypeface(Typeface.MONOSPACE);
        permissions.setTextColor(Color.parseColor("#4A5568"));
        permissions.setPadding(0, dp(6), 0, dp(8));
        // The report is computed once here and recomputed by the grant button below after it
        // changes grants.
        permissions.setText(KioskManager.permissionReport(this));
        root.addView(permissions);

        Button grant = new Button(this);
        grant.setText("Grant all access again");
        grant.setAllCaps(false);
        grant.setTextSize(15);
        grant.setOnClickListener(v -> {
            StringBuilder msg = new StringBuilder();
            // A null result means every grant succeeded; otherwise the returned text is shown in
            // the toast.
            String err = KioskManager.grantRuntimePermissions(this);
            msg.append(err == null ? "Runtime permissions granted."
                    : "Runtime permissions: " + err);

            // Owner restrictions are re-applied only when the app holds Device Owner, so an
            // ordinary admin install gets just the runtime grants.
            if (KioskManager.isDeviceOwner(this)) {
                KioskManager.applyPermanentOwnerRestrictions(this);
                msg.append("\nOwner restrictions re-applied.");
            }

            permissions.setText(KioskManager.permissionReport(this));
            Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG).show();
        });
        root.addView(grant);

        TextView grantNote = new TextView(this);
        grantNote.setText("Android shows its own \"Your IT admin allowed Device Manager…\" "
                + "notice when these are granted. That is the system telling the user, "
                + "not us, and it cannot be switched off.");
        grantNote.setTextSize(11);
        grantNote.setTextColor(Color.parseColor("#4A5568"));
        grantNote.setPadding(0, dp(6), 0, dp(18));
        root.addView(grantNote);

        TextView note = new TextView(this);
        note.setText("Re-apply admin policies: needed once on a handset enrolled before a "
                + "policy was added. This is what makes camera blocking work.");
        note.setTextSize(11);
        note.setTextColor(Color.parseColor("#4A5568"));
        note.setPadding(0, dp(6), 0, dp(18));
        root.addView(note);
    }

    /**
     * Floors the elapsed time to whole minutes and clamps it at 0 if the timestamp lies in the
     * future; for example, 45 seconds gives "just now", 59 minutes gives "59m ago" and 150 minutes
     * gives "2h ago" by integer division, while any non-positive input gives "unknown".
     */
    private String timeAgo(long when) {
        if (when <= 0) {
            return "unknown";
        }
        long minutes = Math.max(0, (System.currentTimeMillis() - when) / DateUtils.MINUTE_IN_MILLIS);
        if (minutes < 1) {
            return "just now";
        }
        if (minutes < 60) {
            return minutes + "m ago";
        }
        return (minutes / 60) + "h ago";
    }

    /**
     * Trims and uppercases like the scan path, so " ab12cd34 " becomes "AB12CD34"; only the exact
     * length is checked here, and all other validation is left to the server.
     */
    private void submit() {
        String code = input.getText().toString().trim().toUpperCase(Locale.US);
        if (code.length() != CODE_LENGTH) {
            status.setTextColor(Color.parseColor("#B45309"));
            status.setText("Enter all " + CODE_LENGTH + " characters of the code.");
            return;
        }
        // Disabling the button before the thread starts stops a second tap and makes
        // onActivityResult drop scans while this attempt runs.
        submit.setEnabled(false);
        status.setTextColor(Color.parseColor("#4A5568"));
        status.setText("Enrolling…");
        // The enrollment call does network I/O, which Android does not allow on the main thread;
        // the worker receives the application context rather than the activity.
        new Thread(() -> {
            String error = EnrollmentManager.enrollWithCode(getApplicationContext(), code);
            // View updates must happen on the UI thread, so the result is posted back before any
            // widget is touched.
            runOnUiThread(() -> {
                // The button is re-enabled on both outcomes; on success it becomes a "Done" button
                // and the input is disabled, so later scans are ignored, while on failure the
                // server's or manager's message is shown and the user can retry.
                submit.setEnabled(true);
                if (error == null) {
                    status.setTextColor(Color.parseColor("#0F7B3F"));
                    status.setText("Enrolled. This handset will now appear in the console.");
                    input.setEnabled(false);
                    submit.setText("Done");
                    submit.setOnClickListener(v -> finish());
                    Toast.makeText(this, "Device enrolled", Toast.LENGTH_LONG).show();
                } else {
                    status.setTextColor(Color.parseColor("#B00020"));
                    status.setText(error);
                }
            });
        }, "emi-enroll-ui").start();
    }

    /**
     * Converts density-independent pixels to real pixels, rounding to the nearest integer; for
     * example, 24 at a density of 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
