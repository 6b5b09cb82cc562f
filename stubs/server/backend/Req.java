// Part of the stand-in for the app's HTTP backend, which cannot be had: one request as the endpoints read it.
package backend;

import java.util.Map;

/** The path (double slashes collapsed), the query and form parameters, and the base URL the app used. */
class Req {
    final String path;
    final Map<String, String> p;
    /** the files of a multipart request, by field name, and the file names they came with */
    final Map<String, byte[]> files = new java.util.HashMap<>();
    final Map<String, String> filenames = new java.util.HashMap<>();
    /** host[:port] from the Host header, and the base URL built from it, ending in "/". */
    final String host, base;
    /** the body as text (the room server's messages come as text/plain) */
    String body = "";

    Req(String path, Map<String, String> p, String host) {
        this.path = path;
        this.p = p;
        this.host = host;
        this.base = "http://" + host + "/";
    }

    String get(String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    boolean has(String k) {
        return p.containsKey(k);
    }

    /** The uid the request speaks for: uid when it comes with its sid, else the myuid that myURL adds. */
    String uid() {
        return has("uid") && has("sid") ? get("uid") : get("myuid");
    }

    /** The caller's user when its sid matches the one the store issued, else null. */
    Map<String, String> me() {
        String sid = has("uid") && has("sid") ? get("sid") : get("mysid");
        Map<String, String> u = Backend.store.users.get(uid());
        return u != null && !sid.isEmpty() && sid.equals(u.get("sid")) ? u : null;
    }

    /** Account state as block/check.jsp, login/check.jsp and letter/new.jsp report it: ok for a guest, logout for a stale session. */
    String state() {
        String uid = uid();
        if (uid.isEmpty() || uid.equals("0")) return "ok";
        Map<String, String> u = me();
        return u == null ? "logout" : u.get("state");
    }
}
