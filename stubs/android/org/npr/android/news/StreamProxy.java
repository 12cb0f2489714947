// Stand-in for the NPR app's StreamProxy: a local HTTP relay. The player asks
// http://127.0.0.1:<port>/<url> and the relay fetches <url> with Java's own HTTP stack (so its
// proxy settings apply) and passes status, headers and body back.
package org.npr.android.news;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StreamProxy {
    private static final String TAG = "StreamProxy";

    private ServerSocket socket;
    private int port;
    private Thread thread;
    private volatile boolean running;
    // Open player connections, closed by stop so their relays end at once.
    private final List<Socket> clients = new ArrayList<>();

    /**
     * Binds to a free port on the loopback address; getPort tells which.
     */
    public void init() {
        try {
            socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            port = socket.getLocalPort();
            Log.d(TAG, "port " + port);
        } catch (IOException e) {
            Log.e(TAG, "Error initializing server", e);
        }
    }

    public int getPort() {
        return port;
    }

    public void start() {
        if (socket == null)
            throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
        running = true;
        thread = new Thread(this::acceptLoop, TAG);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null)
            thread.interrupt();
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = socket.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                // Players open several connections at once (ranges, probes), so each gets a thread.
                new Thread(() -> {
                    try {
                        relay(client);
                    } catch (IOException e) {
                        Log.i(TAG, "relay ended: " + e);
                    } finally {
                        synchronized (clients) {
                            clients.remove(client);
                        }
                        try {
                            client.close();
                        } catch (IOException ignored) {
                        }
                    }
                }, TAG + "-client").start();
            } catch (IOException e) {
                if (running)
                    Log.e(TAG, "accept", e);
            }
        }
    }

    private void relay(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null)
            return;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2)
            return;
        String method = parts[0];
        String target = parts[1].substring(1);
        // The player may send the url as it was given or percent-encoded.
        if (!target.contains("://"))
            target = URLDecoder.decode(target, "UTF-8");

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
        } catch (IOException e) {
            client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            throw e;
        }
        connection.setRequestMethod("HEAD".equals(method) ? "HEAD" : "GET");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        boolean encodingAsked = false;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0)
                continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            // Host names this relay; the connection is the relay's own.
            if (name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Connection"))
                continue;
            if (name.equalsIgnoreCase("Accept-Encoding"))
                encodingAsked = true;
            connection.addRequestProperty(name, value);
        }
        // Otherwise the HTTP stack unzips on its own and the passed on length would be wrong.
        if (!encodingAsked)
            connection.setRequestProperty("Accept-Encoding", "identity");

        OutputStream out = client.getOutputStream();
        int code;
        String message;
        try {
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
        } catch (IOException e) {
            // The stream's server could not be reached; the player gets an answer instead of a
            // dropped connection.
            out.write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            throw e;
        }
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(message != null ? message : "").append("\r\n");
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            String name = header.getKey();
            // The null key is the status line; the body goes out plain and the socket closes after it.
            if (name == null || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Connection")
                    || name.startsWith("X-Android"))
                continue;
            for (String value : header.getValue())
                head.append(name).append(": ").append(value).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));

        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (body != null && !"HEAD".equals(method)) {
            try {
                byte[] buffer = new byte[16384];
                int n;
                while (running && (n = body.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                body.close();
            }
        }
        out.flush();
        connection.disconnect();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n')
                return line.toString("UTF-8").replace("\r", "");
            line.write(c);
        }
        return line.size() > 0 ? line.toString("UTF-8") : null;
    }
}
