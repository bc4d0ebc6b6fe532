/*
 * Base for Robolectric tests that run the app against a local ConsoleServer, started fresh for
 * each test and stopped after it. Subclasses create devices through operator calls, enroll this
 * handset with the returned code and can make the app Device Owner through the DevicePolicyManager
 * shadow. They then poll with waitFor while the main looper runs. screen() and click() walk an
 * activity's view tree, so tests read texts and press buttons by label.
 */
package com.dorvetor.emiagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvetor.emiagent.admin.AdminReceiver;
import com.dorvetor.emiagent.admin.KioskManager;

import console.ConsoleServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app against a fresh console stand-in, pointed at it through "pendingServerUrl". */
@RunWith(RobolectricTestRunner.class)
public abstract class ConsoleTest {

    protected Application app;
    protected ConsoleServer console;

    @Before
    public void startConsole() throws Exception {
        app = RuntimeEnvironment.getApplication();
        console = new ConsoleServer(0);
        // commit, not apply, writes the URL synchronously before the test's first step reads it.
        KioskManager.prefs(app).edit().putString("pendingServerUrl", console.url()).commit();
    }

    @After
    public void stopConsole() {
        console.stop();
    }

    /** An operator call to the console; body null for a GET. */
    protected JSONObject operator(String path, String body) throws Exception {
        // No method is set: HttpURLConnection sends GET, and POST once output is written.
        HttpURLConnection conn = (HttpURLConnection) new URL(console.url() + path).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // getInputStream throws on an error status, which fails the test.
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(answer);
        }
        return new JSONObject(answer.toString("UTF-8"));
    }

    /** Creates a device at the console: its imei, code and enrollToken. */
    protected JSONObject newDevice() throws Exception {
        // Each call sends the same IMEI.
        return operator("/console/devices", "{\"imei\":\"356938035643809\"}");
    }

    /** Creates a device at the console and enrolls this handset with its code. */
    protected JSONObject enrolledDevice() throws Exception {
        JSONObject device = newDevice();
        // enrollWithCode returns null on success; anything else counts as failure.
        if (EnrollmentManager.enrollWithCode(app, device.getString("code")) != null) {
            throw new AssertionError("enrollment failed");
        }
        return device;
    }

    protected void setDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
    }

    /** Waits, running the main looper, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for about 10 s; the condition is checked before the deadline, so one
        // met at the last moment still passes.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            // Idling runs work posted to the main thread, such as runOnUiThread tasks, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20L);
        }
    }

    /** Every text on the activity's screen, a line each. */
    protected static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons are TextViews, so their labels are collected too; a hidden group's text is
        // skipped but its children are still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static void click(Activity activity, String label) {
        if (!click(activity.getWindow().getDecorView(), label)) {
            throw new AssertionError("no button " + label);
        }
    }

    private static boolean click(View view, String label) {
        // The first button in depth-first order whose text matches is clicked; if performClick
        // returns false, the search goes on to later views.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
