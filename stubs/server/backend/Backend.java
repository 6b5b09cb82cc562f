// Stands in for the app's HTTP backend (its *.jsp endpoints under one base URL), which cannot be had, and runs the MQTT broker the app connects to (moquette, in-process).
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves http://127.0.0.1:8080/ (the app's string resource {@code server}) and the broker at tcp://127.0.0.1:1883
 * (what letter/new.jsp hands out as mqtt_server). {@link #start()} and {@link #stop()} are idempotent.
 * Each endpoint is a method of one of the job classes, registered by path in {@link #ROUTES} (or by the path's start,
 * for the room server's room/join/ROOM); any other path answers 404 and is logged.
 */
public class Backend {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8080;
    public static final int MQTT_PORT = 1883;

    /** An endpoint: the request in, the body out. */
    interface Api {
        String answer(Req r);
    }

    static final Store store = new Store();
    static final Map<String, Api> ROUTES = new HashMap<>();

    static {
        Session.routes(ROUTES);
        Login.routes(ROUTES);
        Hall.routes(ROUTES);
        Files.routes(ROUTES);
        Browse.routes(ROUTES);
        Letters.routes(ROUTES);
        Calls.routes(ROUTES);
        Talk.routes(ROUTES);
        Feed.routes(ROUTES);
        Gifts.routes(ROUTES);
        Withdraw.routes(ROUTES);
        Profile.routes(ROUTES);
        Settings.routes(ROUTES);
        Visitors.routes(ROUTES);
        Invite.routes(ROUTES);
        Pages.routes(ROUTES);
        Room.routes(ROUTES);
    }

    private static ServerSocket http;
    private static ExecutorService pool;
    private static io.moquette.broker.Server broker;

    /** Starts the broker and the HTTP server unless they run already. */
    public static synchronized void start() throws IOException {
        if (broker == null) {
            Properties p = new Properties();
            p.setProperty("host", HOST);
            p.setProperty("port", String.valueOf(MQTT_PORT));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            p.setProperty("data_path", new File("target/moquette").getAbsolutePath());
            io.moquette.broker.Server b = new io.moquette.broker.Server();
            try {
                b.startServer(new io.moquette.broker.config.MemoryConfig(p));
                broker = b;
            } catch (RuntimeException e) {
                // another class loader of this JVM (a second Robolectric sandbox) may serve the port already
                if (!(e.getCause() instanceof BindException)) throw e;
                b.stopServer();
                System.out.println("backend: mqtt port " + MQTT_PORT + " is in use, not started: " + e);
            }
        }
        if (http == null) {
            final ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress(HOST, PORT), 50);
            } catch (BindException e) {
                s.close();
                System.out.println("backend: http port " + PORT + " is in use, not started: " + e);
                return;
            }
            http = s;
            pool = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-http");
                    t.setDaemon(true);
                    return t;
                }
            });
            pool.execute(new Runnable() {
                public void run() {
                    while (!s.isClosed()) {
                        try {
                            final Socket c = s.accept();
                            pool.execute(new Runnable() {
                                public void run() {
                                    serve(c);
                                }
                            });
                        } catch (IOException e) {
                            // closed by stop()
                        }
                    }
                }
            });
            System.out.println("backend: http://" + HOST + ":" + PORT + "/ and tcp://" + HOST + ":" + MQTT_PORT);
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            try {
                http.close();
            } catch (IOException e) {
            }
            pool.shutdownNow();
            http = null;
        }
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
    }

    /** True while a client of this uid is connected to the broker (the app's client id is id_uid_millis). */
    static boolean online(String uid) {
        io.moquette.broker.Server b = broker;
        if (b == null) return false;
        for (io.moquette.broker.ClientDescriptor c : b.listConnectedClients()) {
            if (c.getClientID().startsWith("id_" + uid + "_")) return true;
        }
        return false;
    }

    /**
     * One HTTP/1.1 exchange per connection (the JDK's HttpServer refuses targets that start with "//", which
     * the app sends where it writes App.getServer()+"/path").
     */
    static void serve(Socket c) {
        try (Socket sock = c) {
            sock.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String line = line(in);
            if (line == null || line.split(" ").length < 2) return;
            String method = line.split(" ")[0];
            String target = line.split(" ")[1];
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
            }
            byte[] body = headers.getOrDefault("transfer-encoding", "").equalsIgnoreCase("chunked") ? chunked(in)
                    : in.readNBytes(Store.num(headers.getOrDefault("content-length", "0")));
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
            if (path.startsWith("/")) path = path.substring(1);
            Map<String, String> params = new HashMap<>();
            parse(q < 0 ? null : target.substring(q + 1), params, false);
            if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), params, true);
            }
            Req r = new Req(path, params, headers.getOrDefault("host", HOST + ":" + PORT));
            r.body = new String(body, StandardCharsets.UTF_8);
            String requestType = headers.getOrDefault("content-type", "");
            if (requestType.startsWith("multipart/form-data")) Files.multipart(body, requestType.substring(requestType.indexOf("boundary=") + 9).trim(), r);
            int code = 200;
            String type = "text/html; charset=utf-8";
            byte[] out;
            Api api = ROUTES.get(path);
            for (String p = path; api == null && p.contains("/"); p = p.substring(0, p.lastIndexOf('/'))) api = ROUTES.get(p); // room/join/ROOM
            try {
                if (api != null) {
                    synchronized (store) {
                        out = api.answer(r).getBytes(StandardCharsets.UTF_8);
                    }
                } else if (Files.get(path) != null) {
                    out = Files.get(path);
                    type = Files.type(path);
                } else if (path.startsWith("img/") && path.endsWith(".png")) {
                    out = Hall.png(path);
                    type = "image/png";
                } else {
                    code = 404;
                    out = ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
                out = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("backend: " + method + " " + path + " -> " + code
                    + (api != null && out.length < 300 ? " " + new String(out, StandardCharsets.UTF_8) : ""));
            OutputStream os = sock.getOutputStream();
            os.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Internal Server Error")
                    + "\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (IOException e) {
            System.out.println("backend: " + e);
        }
    }

    /** A body sent in chunks (HttpURLConnection's chunked streaming mode), joined. */
    static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String size = line(in); size != null; size = line(in)) {
            int n = Integer.parseInt(size.split(";")[0].trim(), 16);
            if (n == 0) {
                while (size != null && !size.isEmpty()) size = line(in); // trailers up to the empty line
                break;
            }
            b.write(in.readNBytes(n));
            line(in);
        }
        return b.toByteArray();
    }

    /** A header line without its CRLF, or null at the end of the stream. */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    /** Query-string pairs keep the first of a repeated key (the caller's own, before myURL's); form pairs win over them. */
    static void parse(String raw, Map<String, String> into, boolean form) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : decode(pair.substring(i + 1));
            if (form) into.put(k, v);
            else into.putIfAbsent(k, v);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a stray '%' is kept as sent
        }
    }
}
