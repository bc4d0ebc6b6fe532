/*
 * Exercises the setup flow that makes the app device owner over wireless debugging. Before each
 * test, pressing Start setup starts PromoteService, and the test creates the service from that
 * very intent. An AdbDevice listens on loopback with a random six-digit code. The code goes in
 * through the reply action of the service's notification, and the NSD discovery and resolve
 * callbacks are answered by hand with the device's ports. The notification text is then polled for
 * the outcome.
 */
package com.dorvetor.emiagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.provider.Settings;

import adb.AdbDevice;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNsdManager;

public class PromoteTest extends ConsoleTest {

    private AdbDevice device;
    private PromoteActivity screen;
    private ServiceController<PromoteService> service;

    @Before
    public void startSetup() throws Exception {
        device = new AdbDevice();
        screen = Robolectric.setupActivity(PromoteActivity.class);
        click(screen, "Start setup");
        service = Robolectric.buildService(PromoteService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Fills the remote input of the notification's first action with the code and fires its
     * PendingIntent. The service start that this produces is then delivered to the same controller
     * as a second start command.
     */
    private void sendCode(String code) throws Exception {
        Notification.Action action = notification().actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence(action.getRemoteInputs()[0].getResultKey(), code);
        Intent reply = new Intent();
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, typed);
        action.actionIntent.send(app, 0, reply);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** Answers the service's NSD search for the type with this loopback port. */
    private void advertise(String type, int port) throws Exception {
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        // Waits until the service has started discovery for this type. Found is reported first;
        // host and port are set only before the resolve callback.
        waitFor(() -> nsd.getDiscoveryListeners(type) != null && !nsd.getDiscoveryListeners(type).isEmpty());
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("adb-stand-in");
        found.setServiceType(type);
        nsd.getDiscoveryListeners(type).get(0).onServiceFound(found);
        found.setHost(InetAddress.getLoopbackAddress());
        found.setPort(port);
        nsd.getResolveListeners(found).get(0).onServiceResolved(found);
    }

    @Test
    public void startSetupPostsTheCodeNotification() {
        assertEquals("Device Owner setup", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Send code", notification().actions[0].title.toString());
        click(screen, "Open Wi-Fi debugging settings");
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void codeFromTheNotificationPairsAndSetsTheDeviceOwner() throws Exception {
        sendCode(device.code);
        advertise("_adb-tls-pairing._tcp", device.pairingPort);
        advertise("_adb-tls-connect._tcp", device.connectPort);
        waitFor(() -> notificationText().startsWith("Success: Device owner set to package com.dorvetor.emiagent"));
    }

    @Test
    public void wrongCodeShowsThePairingFailure() throws Exception {
        // Picks a code that must differ from the device's, since the device's random code could
        // itself be 000000.
        sendCode("000000".equals(device.code) ? "111111" : "000000");
        advertise("_adb-tls-pairing._tcp", device.pairingPort);
        // Only the pairing port is advertised, because the failure must come from pairing, before
        // any connect.
        waitFor(() -> notificationText().equals("Pairing failed: wrong pairing code. Send the code again."));
    }
}
