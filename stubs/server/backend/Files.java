// Part of the stand-in for the app's HTTP backend, which cannot be had: the direct multipart uploads (pictures and voices) and the files they keep.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each uploaded file in memory under upload/..., and serves it back at that path. Pictures are kept under
 * a "small" name; the app asks for the same picture as "mid" or "large" (and "_mid", "_large"), which serve it too.
 */
class Files {
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static int next = 1;

    static void routes(Map<String, Backend.Api> m) {
        m.put("do/photo.jsp", Files::photo);
        m.put("tools/upload.home_cover.jsp", Files::homeCover);
        m.put("tools/upload.amr.jsp", Files::voice);
        m.put("tools/upload.voice.jsp", Files::voice);
    }

    /** Multipart field "file": {url (a path on this server), check ("ok", URL-encoded)}; a type=photo picture is one more of the uid's photos. */
    static String photo(Req r) {
        byte[] f = r.files.get("file");
        if (f == null || f.length == 0) return Json.obj("url", "", "check", Json.enc("error:没有收到图片"));
        String type = r.get("type").isEmpty() ? "photo" : r.get("type");
        String url = keep("upload/small/" + type + "_" + r.get("uid") + "_", ".jpg", f);
        if (type.equals("photo")) Backend.store.record("photos", "uid", r.get("uid"), "url", url); // one more of the user's photos
        return Json.obj("url", url, "check", "ok");
    }

    /** Multipart field "img": plain text, the cover's URL, which becomes the caller's page cover. */
    static String homeCover(Req r) {
        byte[] f = r.files.get("img");
        Map<String, String> u = null; // the query has only the sid
        for (Map<String, String> v : Backend.store.users.values()) if (!r.get("sid").isEmpty() && r.get("sid").equals(v.get("sid"))) u = v;
        if (f == null || u == null) return "no";
        String url = r.base + keep("upload/small/cover_" + u.get("uid") + "_", ".jpg", f);
        Profile.cover(u, url);
        return url;
    }

    /** Multipart field "amr": plain text, the voice's path on this server (the app fetches it from server_voice). */
    static String voice(Req r) {
        byte[] f = r.files.get("amr");
        if (f == null) return "error";
        return keep("upload/voice/" + r.get("uid") + "_", ".amr", f);
    }

    static String keep(String prefix, String ext, byte[] data) {
        String path = prefix + (next++) + ext;
        files.put(path, data);
        return path;
    }

    /** An uploaded file by its path in any of its size names, or null. */
    static byte[] get(String path) {
        return files.get(path.replace("/mid/", "/small/").replace("/large/", "/small/").replace("_mid.", "_small.").replace("_large.", "_small."));
    }

    static String type(String path) {
        return path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    /** Splits a multipart body into r's files (parts with a filename) and parameters (the other parts). */
    static void multipart(byte[] body, String boundary, Req r) {
        if (boundary.startsWith("\"")) boundary = boundary.replace("\"", "");
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            int head = at + mark.length;
            if (head + 2 <= body.length && body[head] == '-' && body[head + 1] == '-') break; // the closing mark
            int end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            if (end < 0) break;
            String headers = new String(body, head, end - head, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), end + 4);
            int stop = next < 0 ? body.length : next;
            byte[] data = java.util.Arrays.copyOfRange(body, end + 4, stop);
            String name = value(headers, "name"), filename = value(headers, "filename");
            if (filename != null) {
                r.files.put(name, data);
                r.filenames.put(name, filename);
            } else if (name != null) {
                r.p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next < 0 ? -1 : next + 2;
        }
    }

    /** key="value" in a part's Content-Disposition line, or null. */
    static String value(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
