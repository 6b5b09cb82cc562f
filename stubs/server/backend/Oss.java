// Stands in for Aliyun OSS, the object storage that the app's voice introductions (signed by oss/sig.jsp) and report pictures (signed with the key report/conf.jsp hands out) go to through the served OSS SDK: takes the objects it PUTs and keeps them where the backend serves them back.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves http://127.0.0.1:8081/ (the app's string resource {@code oss_endpoint}, and the endpoint call/conf.jsp and
 * report/conf.jsp hand out). The SDK addresses an IP endpoint path-style: PUT /bucket/key. A PUT is taken only when its
 * Authorization is "OSS standin:" + Base64(HMAC-SHA1(secret, string to sign)) with the OSS V1 string to sign; the
 * secret is made at each start; oss/sig.jsp signs with it, and report/conf.jsp hands it to AddUtils as the app's
 * server does. A taken object is kept in {@link Files} under its key,
 * so the backend serves it back at http://127.0.0.1:8080/key (server_voice + "/" + key), and here at /bucket/key.
 */
class Oss {
    static final int PORT = 8081;
    static final String ACCESS_ID = "standin";
    static final byte[] SECRET = Long.toHexString(new java.security.SecureRandom().nextLong()).getBytes(StandardCharsets.UTF_8);

    private static HttpServer server;

    /** Starts listening unless it does already (another sandbox of this JVM may hold the port). */
    static synchronized void start() {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(Backend.HOST, PORT), 20);
            s.createContext("/", new HttpHandler() {
                public void handle(HttpExchange x) throws IOException {
                    serve(x);
                }
            });
            s.start();
            server = s;
            System.out.println("oss: http://" + Backend.HOST + ":" + PORT + "/");
        } catch (BindException e) {
            System.out.println("oss: port " + PORT + " is in use, not started: " + e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts it, and its address on the host the app used. */
    static String endpoint(Req r) {
        start();
        return "http://" + r.host.replaceAll(":\\d+$", "") + ":" + PORT;
    }

    /** The SDK's Authorization value for this string to sign. */
    static String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            return "OSS " + ACCESS_ID + ":" + Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        // Objects are kept by key alone, so the same key PUT to either bucket is one object,
        // unlike OSS, which keeps each bucket's objects apart.
        String bucket = slash < 0 ? "" : path.substring(1, slash), key = slash < 0 ? "" : path.substring(slash + 1);
        byte[] body = x.getRequestBody().readAllBytes();
        int code;
        byte[] out = new byte[0];
        if (key.isEmpty()) {
            code = 404;
            out = error("NoSuchKey", "no object key in " + path);
        } else if (x.getRequestMethod().equals("PUT")) {
            // Date and Content-MD5 are only signed here, never checked, unlike OSS, which refuses
            // a skewed Date or a body that fails its Content-MD5.
            String expected = sign(toSign(x, bucket, key));
            if (!expected.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                code = 403;
                out = error("SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            } else {
                code = 200;
                Files.files.put(key, body);
                x.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            }
        } else if (Files.files.containsKey(key)) {
            code = 200;
            out = Files.files.get(key);
        } else {
            code = 404;
            out = error("NoSuchKey", "The specified key does not exist.");
        }
        System.out.println("oss: " + x.getRequestMethod() + " " + path + " (" + body.length + " bytes) -> " + code);
        x.getResponseHeaders().add("x-oss-request-id", Long.toHexString(System.nanoTime()));
        x.getResponseHeaders().add("Content-Type", code == 200 && out.length > 0 ? "application/octet-stream" : "application/xml");
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    /** OSS V1: VERB, Content-MD5, Content-Type, Date, the x-oss- headers sorted, then /bucket/key. */
    static String toSign(HttpExchange x, String bucket, String key) {
        StringBuilder b = new StringBuilder(x.getRequestMethod()).append('\n');
        for (String h : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = x.getRequestHeaders().getFirst(h);
            b.append(v == null ? "" : v.trim()).append('\n');
        }
        List<String> oss = new ArrayList<>();
        for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet()) {
            String name = h.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) oss.add(name + ":" + h.getValue().get(0).trim());
        }
        Collections.sort(oss);
        for (String h : oss) b.append(h).append('\n');
        return b.append('/').append(bucket).append('/').append(key).toString();
    }

    static byte[] error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId><HostId>" + Backend.HOST
                + "</HostId></Error>").getBytes(StandardCharsets.UTF_8);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02X", d));
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
