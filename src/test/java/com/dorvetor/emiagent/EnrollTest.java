/*
 * Drives the agent's enrollment flow through Robolectric against the console that ConsoleTest
 * provides. It covers the launcher and enroll screens, typed and scanned codes, the ENROLL
 * broadcast, the repair panel and the service-start fallback. Each test builds its activity or
 * context fresh. Results are read back from the app's shared preferences, the shadows of system
 * services and the console's own device list. Outcomes that need a console round trip are awaited
 * with waitFor, while local validation messages are asserted at once.
 */
package com.dorvetor.emiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvetor.emiagent.admin.AdminReceiver;
import com.dorvetor.emiagent.admin.KioskManager;
import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class EnrollTest extends ConsoleTest {

    /**
     * Sets the code field and presses the enroll button, so the code takes the same path as a
     * user's entry, including the activity's own length check.
     */
    private void type(Activity activity, String code) {
        findInput(activity).setText(code);
        click(activity, "Enroll this device");
    }

    /**
     * Looks only one level under the content view: the activity's root layout must be a ViewGroup,
     * and the first EditText among its direct children is taken; a field nested deeper is not
     * found and the helper fails with an AssertionError.
     */
    private static EditText findInput(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EditText) {
                return (EditText) root.getChildAt(i);
            }
        }
        throw new AssertionError("no code field");
    }

    @Test
    public void launcherShowsEnrollScreenThenRepairPanel() throws Exception {
        // The first launch happens before any enrollment, so the launcher must show the enroll
        // screen; after enrolledDevice a fresh launch must show the repair panel with the stored
        // IMEI.
        assertTrue(screen(Robolectric.setupActivity(LauncherActivity.class)).contains("Not enrolled yet."));
        enrolledDevice();
        String panel = screen(Robolectric.setupActivity(LauncherActivity.class));
        assertTrue(panel, panel.contains("This device is enrolled.") && panel.contains("IMEI   356938035643809"));
    }

    @Test
    public void typedCodeEnrolls() throws Exception {
        JSONObject device = newDevice();
        EnrollActivity activity = Robolectric.setupActivity(EnrollActivity.class);
        // Lower-cased on purpose: the activity is expected to accept the code whatever its case.
        type(activity, device.getString("code").toLowerCase());
        // Enrollment needs a round trip to the console, so the test waits for the success text
        // instead of asserting right after the click.
        waitFor(() -> screen(activity).contains("Enrolled. This handset will now appear in the console."));

        SharedPreferences prefs = KioskManager.prefs(app);
        assertEquals("356938035643809", prefs.getString("imei", null));
        assertEquals(console.url(), prefs.getString("baseUrl", null));
        // After a successful enrollment the server URL must sit under baseUrl, and the
        // pendingServerUrl key must be gone.
        assertFalse(prefs.contains("pendingServerUrl"));
        // Enrollment must have started AgentService, scheduled exactly one job and set an alarm;
        // firing the first alarm and draining the main looper must start the service again.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AgentService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        assertEquals(AgentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The first device in the console's list must hold the same push token the app stored,
        // which shows the token was posted after enrollment.
        JSONObject atConsole = operator("/console/devices", null).getJSONArray("devices").getJSONObject(0);
        assertEquals(prefs.getString("pushToken", null), atConsole.getString("pushToken"));
    }

    @Test
    public void typedMistakesShowTheirMessages() throws Exception {
        EnrollActivity activity = Robolectric.setupActivity(EnrollActivity.class);
        // "AB12" has only four characters, so it fails the local length check and its message
        // shows without waiting on the network.
        type(activity, "AB12");
        assertTrue(screen(activity).contains("Enter all 8 characters of the code."));

        // This code has the right length but was never issued in this test, so the console answers
        // 404 with the unknown-code message.
        type(activity, "ZZZZ2222");
        waitFor(() -> screen(activity).contains("Unknown or already used enrollment code"));

        // With the console stopped, the same code fails at the connection instead, and that
        // failure must leave the device unenrolled.
        console.stop();
        type(activity, "ZZZZ2222");
        waitFor(() -> screen(activity).contains("Could not reach the server."));
        assertFalse(EnrollmentManager.isEnrolled(app));
    }

    @Test
    public void scannedCodeEnrolls() throws Exception {
        JSONObject device = newDevice();
        EnrollActivity activity = Robolectric.setupActivity(EnrollActivity.class);
        // The Scan button starts the scanner for a result; the test then hands a result back as if
        // the scanner had returned it.
        click(activity, "Scan QR instead");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanned text has a leading space, the dorvetor-enroll: prefix and a lower-case code,
        // so the activity is expected to trim the text, strip the prefix and accept any case.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, " dorvetor-enroll: " + device.getString("code").toLowerCase()));
        waitFor(() -> screen(activity).contains("Enrolled. This handset will now appear in the console."));
        assertTrue(EnrollmentManager.isEnrolled(app));
    }

    @Test
    public void scanRejectsWrongPrefixLengthAndCancel() throws Exception {
        EnrollActivity activity = Robolectric.setupActivity(EnrollActivity.class);
        click(activity, "Scan QR instead");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Three results arrive in turn: a foreign prefix, the right prefix with seven characters,
        // and a cancelled scan; each yields its own message with no network call, so nothing is
        // awaited.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "other:ABCD2345"));
        assertTrue(screen(activity).contains("That is not a Touch+ enrollment code."));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "dorvetor-enroll:ABCD234"));
        assertTrue(screen(activity).contains("That QR does not carry a valid enrollment code."));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertTrue(screen(activity).contains("Scan cancelled. You can type the code instead."));
    }

    @Test
    public void broadcastEnrollsOnlyAsDeviceOwner() throws Exception {
        // The broadcast carries the enrollToken rather than the 8-character code; the console
        // accepts either one, through separate endpoints.
        Intent enroll = new Intent("com.dorvetor.emiagent.ENROLL").setPackage(app.getPackageName())
                .putExtra("enroll_token", newDevice().getString("enrollToken"));
        // Without device owner the broadcast must not enroll: the test waits until no enrollment
        // is running and then expects none to have happened.
        app.sendBroadcast(enroll);
        waitFor(() -> !EnrollmentManager.isEnrolling());
        assertFalse(EnrollmentManager.isEnrolled(app));

        // The second send reuses the same token, so the first send must not have spent it at the
        // console; as device owner it must enroll, and the app must block its own uninstallation.
        setDeviceOwner();
        app.sendBroadcast(enroll);
        waitFor(() -> EnrollmentManager.isEnrolled(app) && !EnrollmentManager.isEnrolling());
        assertTrue(app.getSystemService(DevicePolicyManager.class).isUninstallBlocked(
                new ComponentName(app, AdminReceiver.class), app.getPackageName()));
    }

    @Test
    public void repairPanelButtons() throws Exception {
        enrolledDevice();
        setDeviceOwner();
        // Clears the services started during setup, so the next assertion sees only the one that
        // Restart reporting starts.
        shadowOf(app).clearStartedServices();
        EnrollActivity activity = Robolectric.setupActivity(EnrollActivity.class);

        click(activity, "Restart reporting");
        assertEquals(AgentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Re-applying admin policies is expected to open the system's add-device-admin screen.
        click(activity, "Re-apply admin policies");
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());

        // Granting access again must report both steps in one toast and leave CAMERA granted to
        // this package through the device policy manager.
        click(activity, "Grant all access again");
        assertEquals("Runtime permissions granted.\nOwner restrictions re-applied.", ShadowToast.getTextOfLatestToast());
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, app.getSystemService(DevicePolicyManager.class)
                .getPermissionGrantState(new ComponentName(app, AdminReceiver.class), app.getPackageName(),
                        android.Manifest.permission.CAMERA));
    }

    @Test
    public void serviceStartFallsBackThenDefers() {
        // Rejects every foreground start, and rejects plain starts only when refusals is above 1,
        // so Refusing(1) exercises the fallback to startService and Refusing(2) the case where
        // both starts fail.
        class Refusing extends ContextWrapper {
            int refusals;

            Refusing(int refusals) {
                super(app);
                this.refusals = refusals;
            }

            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed");
            }

            @Override
            public ComponentName startService(Intent service) {
                if (refusals > 1) {
                    throw new IllegalStateException("background start not allowed");
                }
                return super.startService(service);
            }
        }
        SharedPreferences prefs = KioskManager.prefs(app);
        // With one refusal the fallback succeeds: the outcome is recorded and no start is left
        // pending.
        EnrollmentManager.tryStartService(new Refusing(1));
        assertEquals("startService ok", prefs.getString("lastStartOutcome", null));
        assertFalse(prefs.getBoolean("pendingServiceStart", true));

        // With both starts refused, the message of the second exception is recorded, a start is
        // marked pending and exactly one alarm is scheduled.
        EnrollmentManager.tryStartService(new Refusing(2));
        assertEquals("both refused: background start not allowed", prefs.getString("lastStartOutcome", null));
        assertTrue(prefs.getBoolean("pendingServiceStart", false));
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
