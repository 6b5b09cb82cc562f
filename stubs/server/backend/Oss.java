// Part of the stand-in for the app's HTTP backend, which cannot be had: the object store (Aliyun OSS) that report/conf.jsp points AddUtils at, for the report pictures.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Takes PUT /bucket/key (the OSS SDK's path-style request for an endpoint given as an IP address) signed with the
 * placeholder key that report/conf.jsp hands out, and keeps the body under oss/bucket/key, where the backend serves it.
 */
class Oss {
    static final int PORT = Backend.PORT + 1;
    private static HttpServer server;

    /** Starts the store unless it runs already; its endpoint on the host the app used. */
    static synchronized String start(String host) {
        String ip = host.replaceAll(":\\d+$", "");
        if (server == null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(Backend.HOST, PORT), 10);
                s.createContext("/", new HttpHandler() {
                    public void handle(HttpExchange x) throws IOException {
                        put(x);
                    }
                });
                s.start();
                server = s;
            } catch (BindException e) {
                System.out.println("backend: oss port " + PORT + " is in use, not started: " + e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return "http://" + ip + ":" + PORT;
    }

    static void put(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        String path = x.getRequestURI().getRawPath();
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        int code = 200;
        String err = "";
        if (!x.getRequestMethod().equals("PUT") || path.split("/").length < 3) {
            code = 405;
            err = "MethodNotAllowed";
        } else if (!auth.equals("OSS " + Browse.OSS_KEY + ":" + sign(x, path))) {
            code = 403;
            err = "SignatureDoesNotMatch";
        }
        String key = "oss" + URLDecoder.decode(path, StandardCharsets.UTF_8);
        if (code == 200) Files.files.put(key, body);
        System.out.println("backend: oss " + x.getRequestMethod() + " " + path + " (" + body.length + " bytes) -> " + code);
        byte[] out = code == 200 ? new byte[0]
                : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + err + "</Code><Message>" + err
                + "</Message><RequestId>standin</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("x-oss-request-id", "standin-" + System.nanoTime());
        if (code == 200) x.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
        else x.getResponseHeaders().add("Content-Type", "application/xml");
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** OSS's header signature: HMAC-SHA1 of verb, Content-MD5, Content-Type, Date, the x-oss- headers and the resource. */
    static String sign(HttpExchange x, String path) {
        StringBuilder s = new StringBuilder(x.getRequestMethod()).append('\n');
        for (String h : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = x.getRequestHeaders().getFirst(h);
            s.append(v == null ? "" : v).append('\n');
        }
        java.util.TreeMap<String, String> oss = new java.util.TreeMap<>();
        for (String h : x.getRequestHeaders().keySet()) {
            if (h.toLowerCase().startsWith("x-oss-")) oss.put(h.toLowerCase(), x.getRequestHeaders().getFirst(h).trim());
        }
        for (java.util.Map.Entry<String, String> e : oss.entrySet()) s.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        s.append(URLDecoder.decode(path, StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Browse.OSS_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02X", d));
            return s.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
