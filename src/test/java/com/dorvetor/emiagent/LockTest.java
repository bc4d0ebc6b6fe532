/*
 * Checks the locking side of the agent while it is device owner: console-driven lock and release,
 * the offline unlock code typed on the locker screen, boot handling, the launcher refresh, and the
 * rotation and expiry rules of offline challenges. Before each test the app is made device owner
 * and enrolled, and the IMEI and preferences are kept for the helpers. The helpers post lock state
 * and fetch unlock codes through the console's operator endpoints. State reaches the handset
 * through AgentService.report, which the tests call directly.
 */
package com.dorvetor.emiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvetor.emiagent.admin.AdminReceiver;
import com.dorvetor.emiagent.admin.KioskManager;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public class LockTest extends ConsoleTest {

    /**
     * The admin component, built from the package name and AdminReceiver, under which camera state
     * is read from the device policy manager.
     */
    private static final ComponentName ADMIN = new ComponentName("com.dorvetor.emiagent", AdminReceiver.class.getName());

    private DevicePolicyManager dpm;
    private SharedPreferences prefs;
    private String imei;

    @Before
    public void enrollAsDeviceOwner() throws Exception {
        dpm = app.getSystemService(DevicePolicyManager.class);
        setDeviceOwner();
        imei = enrolledDevice().getString("imei");
        prefs = KioskManager.prefs(app);
    }

    private void lockAtConsole(boolean locked) throws Exception {
        // The JSON is built by hand; this works because the IMEI is digits and locked is a boolean
        // literal, so neither needs quoting or escaping.
        operator("/console/lock", "{\"imei\":\"" + imei + "\",\"locked\":" + locked + "}");
    }

    /**
     * Drains every started activity from the shadow and joins their short class names, each
     * followed by a space; because it drains, a later call sees only activities started after this
     * one.
     */
    private String startedActivities() {
        StringBuilder names = new StringBuilder();
        // Newest first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            names.append(intent.getComponent().getShortClassName()).append(' ');
        }
        return names.toString();
    }

    private String unlockCode(String challenge) throws Exception {
        // Asks the console for the code it would accept for this IMEI and challenge on the current
        // UTC day; the challenge goes into the query as is.
        return operator("/console/unlock-code?imei=" + imei + "&challenge=" + challenge, null).getString("code");
    }

    @Test
    public void consoleLocksThenReleasesTheHandset() throws Exception {
        lockAtConsole(true);
        // The service is started with the START action; the test then waits until the newest
        // started activity is the locker overlay.
        ServiceController<AgentService> service = Robolectric.buildService(AgentService.class,
                new Intent("com.dorvetor.emiagent.START")).create().startCommand(0, 1);
        waitFor(() -> {
            Intent newest = shadowOf(app).peekNextStartedActivity();
            return newest != null && newest.getComponent().getClassName().equals(LockerOverlayActivity.class.getName());
        });
        service.destroy();
        assertTrue(prefs.getBoolean("locked", false));
        assertTrue(dpm.getCameraDisabled(ADMIN));
        // Read newest first, so the launcher refresh must have started before the locker overlay.
        assertEquals(".LockerOverlayActivity .LauncherRefreshActivity ", startedActivities());
        // Locking must also leave offline-unlock data configured, so the handset can later be
        // released without a network.
        assertTrue(OfflineUnlock.isConfigured(app));

        // The console-side unlock takes effect only on the next report, which the test runs
        // itself.
        lockAtConsole(false);
        AgentService.report(app);
        assertFalse(prefs.getBoolean("locked", true));
        assertFalse(dpm.getCameraDisabled(ADMIN));
    }

    @Test
    public void offlineCodeOnTheLockerReleasesAndIsReported() throws Exception {
        lockAtConsole(true);
        AgentService.report(app);
        LockerOverlayActivity locker = Robolectric.setupActivity(LockerOverlayActivity.class);
        LinearLayout root = (LinearLayout) ((ViewGroup) locker.findViewById(android.R.id.content)).getChildAt(0);
        // Takes the challenge from the third child and the input from the fourth child of the
        // locker's root layout, so this test depends on that layout order.
        String challenge = ((TextView) root.getChildAt(2)).getText().toString();
        EditText input = (EditText) root.getChildAt(3);

        // An empty field gives the length hint; a well-formed but wrong code gives the retailer
        // message.
        click(locker, "Unlock");
        assertTrue(screen(locker).contains("Enter the 8-character code"));
        input.setText("ABCDEF12");
        click(locker, "Unlock");
        assertTrue(screen(locker).contains("That code is not right — check it with your retailer"));

        // The right code comes from the console for the challenge shown on screen; typed in lower
        // case, it must still finish the locker and clear locked.
        String code = unlockCode(challenge);
        input.setText(code.toLowerCase());
        click(locker, "Unlock");
        assertTrue(locker.isFinishing());
        assertFalse(prefs.getBoolean("locked", true));
        // verify returns null on acceptance, so a non-null answer here shows that the same code is
        // refused once it has been used.
        assertNotNull(OfflineUnlock.verify(app, code));

        // The next report carries the pending unlock to the console, which accepts it, unlocks the
        // device there and stores the report; after that the app must no longer hold a pending
        // record.
        AgentService.report(app);
        assertNull(OfflineUnlock.pendingUnlock(app));
        JSONObject atConsole = operator("/console/devices", null).getJSONArray("devices").getJSONObject(0);
        assertFalse(atConsole.getBoolean("locked"));
        assertEquals(code, atConsole.getJSONObject("lastReport").getJSONObject("pendingUnlock").getString("code"));
    }

    @Test
    public void bootRecordsAndStartsTheAgent() {
        // The receiver must record the boot action, the enrolled state and a positive time, and
        // must start AgentService, all from ACTION_LOCKED_BOOT_COMPLETED.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_LOCKED_BOOT_COMPLETED, prefs.getString("lastBootAction", null));
        assertTrue(prefs.getBoolean("lastBootEnrolled", false));
        assertTrue(prefs.getLong("lastBootAt", 0) > 0);
        assertEquals(AgentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launcherRefreshKillsTheHomeAppAndFinishes() {
        // Registers a home app, so the refresh activity has a package to act on; the background
        // package must be set at once, and the activity must be finishing after 900 ms of
        // main-looper time.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "com.example.home.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        LauncherRefreshActivity refresh = Robolectric.setupActivity(LauncherRefreshActivity.class);
        assertEquals("com.example.home", shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertTrue(refresh.isFinishing());
    }

    @Test
    public void challengeRotatesAndThePreviousOneStillCounts() throws Exception {
        // A report runs first, so the offline data is in place before any challenge is drawn.
        AgentService.report(app);
        String first = OfflineUnlock.currentChallenge(app);
        // A second call right away returns the same challenge; moving challengeAt 16 minutes into
        // the past must produce a new one.
        assertEquals(first, OfflineUnlock.currentChallenge(app));
        prefs.edit().putLong("challengeAt", System.currentTimeMillis() - Duration.ofMinutes(16).toMillis()).commit();
        assertNotEquals(first, OfflineUnlock.currentChallenge(app));
        // A code for the previous challenge must still be accepted (null) after the rotation.
        assertNull(OfflineUnlock.verify(app, unlockCode(first)));

        // A code for a challenge the app never showed is accepted once; a second attempt gets the
        // already-used message.
        String direct = unlockCode("DIRECT");
        assertNull(OfflineUnlock.verify(app, direct));
        assertEquals("That code has already been used", OfflineUnlock.verify(app, direct));
    }

    @Test
    public void pendingRedemptionLapsesAfter72Hours() throws Exception {
        // Writes pendingUnlock records by hand, holding only an "at" time: one 71 hours old is
        // kept, and one 73 hours old is dropped and removed from the preferences when read.
        long hour = Duration.ofHours(1).toMillis();
        prefs.edit().putString("pendingUnlock", new JSONObject().put("at", System.currentTimeMillis() - 71 * hour).toString()).commit();
        assertNotNull(OfflineUnlock.pendingUnlock(app));
        prefs.edit().putString("pendingUnlock", new JSONObject().put("at", System.currentTimeMillis() - 73 * hour).toString()).commit();
        assertNull(OfflineUnlock.pendingUnlock(app));
        assertFalse(prefs.contains("pendingUnlock"));
    }
}
