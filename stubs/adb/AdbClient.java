package adb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for an ADB Wireless debugging client (none is served by the
 * registries here). It speaks the line protocol of the stand-in device,
 * AdbDevice, not real ADB: a client key is paired with the 6-digit code,
 * and only a paired key may run a shell command.
 */
public final class AdbClient {

    private final String key = UUID.randomUUID().toString();

    /** Pairs this client's key with the device; throws with the device's reason when refused. */
    public void pair(String host, int port, String code) throws IOException {
        exchange(host, port, "PAIR " + code + " " + key);
    }

    /** Runs a shell command on the device as a paired client. @return its output. */
    public String shell(String host, int port, String command) throws IOException {
        return exchange(host, port, "SHELL " + key + " " + command);
    }

    private static String exchange(String host, int port, String request) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            String text = answer.toString("UTF-8").trim();
            if (text.startsWith("FAIL ")) {
                throw new IOException(text.substring(5));
            }
            return text;
        }
    }
}
