/*
 * Promotes the app to Device Owner through the handset's own Wireless debugging, driven by a
 * notification with a reply field. The first start shows the notification. Typing the pairing code
 * and pressing Send starts the service again with the RemoteInput result. The service then finds
 * the pairing endpoint by NSD and pairs through AdbClient. Next it finds the connect endpoint,
 * runs the dpm command and shows the result in the notification. Each failure is reported in the
 * same notification and asks for the code again, which restarts the whole chain.
 */
package com.dorvetor.emiagent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.function.Consumer;

import adb.AdbClient;

/**
 * Makes this app Device Owner over the phone's own Wireless debugging: the
 * pairing code comes in through the notification, the service finds the
 * pairing and connect endpoints by NSD, pairs, and runs the dpm command.
 */
public class PromoteService extends Service {

    private static final String CHANNEL = "promote";
    private static final int NOTIFICATION_ID = 2;
    private static final String KEY_CODE = "pairing_code";
    private static final String PAIRING_TYPE = "_adb-tls-pairing._tcp";
    private static final String CONNECT_TYPE = "_adb-tls-connect._tcp";
    private static final String COMMAND = "dpm set-device-owner com.dorvetor.emiagent/.admin.AdminReceiver";

    /**
     * One client for the service instance, used by both the pair and the shell calls.
     */
    private final AdbClient adb = new AdbClient();

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, PromoteService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Device Owner setup", NotificationManager.IMPORTANCE_HIGH));
        // A start without reply results, as from start() or a system restart, only shows the
        // prompt.
        Bundle results = intent == null ? null : RemoteInput.getResultsFromIntent(intent);
        CharSequence code = results == null ? null : results.getCharSequence(KEY_CODE);
        // startForeground is called on this path, the one that start() reaches.
        if (code == null) {
            startForeground(NOTIFICATION_ID, notification("Type the pairing code from Wireless debugging here."));
            return START_NOT_STICKY;
        }
        // Spaces around the typed code are trimmed; no other check is made here.
        String pairingCode = code.toString().trim();
        show("Looking for Wireless debugging…");
        // The pairing call runs on the thread that find() starts, so its blocking network work
        // stays off the main thread.
        find(PAIRING_TYPE, pairing -> {
            try {
                adb.pair(pairing.getHost().getHostAddress(), pairing.getPort(), pairingCode);
            } catch (Exception e) {
                show("Pairing failed: " + e.getMessage() + ". Send the code again.");
                return;
            }
            show("Paired. Connecting…");
            // Connect discovery starts only after pairing succeeds, nested inside its callback.
            find(CONNECT_TYPE, connect -> {
                try {
                    // Whatever the shell call returns becomes the notification text.
                    show(adb.shell(connect.getHost().getHostAddress(), connect.getPort(), COMMAND));
                } catch (Exception e) {
                    show("Connecting failed: " + e.getMessage() + ". Send the code again.");
                }
            });
        });
        // Returns at once; discovery, pairing and the command carry on in callbacks.
        return START_NOT_STICKY;
    }

    /** Discovers the first service of the type, resolves it and hands it on, off the main thread. */
    private void find(String type, Consumer<NsdServiceInfo> then) {
        NsdManager nsd = getSystemService(NsdManager.class);
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Discovery stops at the first service found; any others of the type are ignored.
                nsd.stopServiceDiscovery(this);
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onServiceResolved(NsdServiceInfo resolved) {
                        // A new thread runs the consumer, so its blocking network calls do not
                        // hold up the NSD callback.
                        new Thread(() -> then.accept(resolved), "emi-promote").start();
                    }

                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int error) {
                        // Nothing is retried; the user has to send the code again.
                        show("Wireless debugging was found but not reached (error " + error
                                + "). Send the code again.");
                    }
                });
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int error) {
                show("Could not search for Wireless debugging (error " + error + "). Send the code again.");
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {}

            @Override
            public void onServiceLost(NsdServiceInfo service) {}

            @Override
            public void onDiscoveryStopped(String serviceType) {}

            @Override
            public void onStopDiscoveryFailed(String serviceType, int error) {}
        });
    }

    private void show(String text) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(text));
    }

    private Notification notification(String text) {
        // FLAG_MUTABLE lets the system add the typed reply to the intent; request code 0 with
        // FLAG_UPDATE_CURRENT means every notification update reuses one PendingIntent.
        PendingIntent send = PendingIntent.getService(this, 0, new Intent(this, PromoteService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_send), "Send code", send)
                .addRemoteInput(new RemoteInput.Builder(KEY_CODE).setLabel("6-digit pairing code").build())
                .build();
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle("Device Owner setup")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .addAction(action)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
