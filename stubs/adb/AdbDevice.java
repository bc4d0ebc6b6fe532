package adb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's adbd with Wireless debugging on: a pairing port
 * that takes one 6-digit code, and a connect port that runs, for paired
 * clients only, the one command it knows, dpm set-device-owner.
 * Start it with: java -cp target/classes adb.AdbDevice
 */
public final class AdbDevice {

    public final String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
    public final int pairingPort;
    public final int connectPort;

    private final Set<String> pairedKeys = ConcurrentHashMap.newKeySet();
    private volatile String deviceOwner;

    public AdbDevice() throws IOException {
        pairingPort = listen(this::pair);
        connectPort = listen(this::shell);
    }

    public static void main(String[] args) throws IOException {
        AdbDevice device = new AdbDevice();
        System.out.println("Wi-Fi pairing code: " + device.code);
        System.out.println("Pairing port (_adb-tls-pairing._tcp): 127.0.0.1:" + device.pairingPort);
        System.out.println("Connect port (_adb-tls-connect._tcp): 127.0.0.1:" + device.connectPort);
    }

    /**
     * Here the code is compared as plain text from one request line, whereas real ADB wireless
     * pairing runs a TLS exchange keyed by the code.
     */
    private String pair(String request) {
        String[] parts = request.split(" ");
        if (parts.length != 3 || !parts[0].equals("PAIR") || !parts[1].equals(code)) {
            return "FAIL wrong pairing code";
        }
        pairedKeys.add(parts[2]);
        return "OK paired";
    }

    private String shell(String request) {
        String[] parts = request.split(" ", 3);
        if (parts.length != 3 || !parts[0].equals("SHELL") || !pairedKeys.contains(parts[1])) {
            return "FAIL device unauthorized: pair first";
        }
        String[] command = parts[2].trim().split("\\s+");
        // Unlike a real adbd shell, which runs any command, this one gives a fixed message for
        // anything but dpm set-device-owner with one component.
        if (command.length != 3 || !command[0].equals("dpm") || !command[1].equals("set-device-owner")) {
            return "/system/bin/sh: only dpm set-device-owner runs on this stand-in";
        }
        String component = command[2];
        int slash = component.indexOf('/');
        if (slash < 1) {
            return "Error: Invalid component " + component;
        }
        String pkg = component.substring(0, slash);
        String cls = component.substring(slash + 1);
        String full = pkg + "/" + (cls.startsWith(".") ? pkg + cls : cls);
        if (deviceOwner != null) {
            return "Exception occurred while executing 'set-device-owner':\n"
                    + "java.lang.IllegalStateException: Trying to set the device owner, but device owner is already set.";
        }
        deviceOwner = full;
        return "Success: Device owner set to package " + pkg + "\nActive admin set to component {" + full + "}";
    }

    private interface Handler {
        String answer(String request);
    }

    /** Answers one request line per connection on a loopback port; @return the port. */
    private static int listen(Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    socket.getOutputStream().write(
                            (handler.answer(line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // A broken connection ends only itself.
                }
            }
        }, "adb-device-" + server.getLocalPort());
        thread.start();
        return server.getLocalPort();
    }
}
