// Part of the stand-in for the app's HTTP backend, which cannot be had: the hall lists of users, and their head pictures.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class Hall {
    static final int PAGE_SIZE = 20;

    static void routes(Map<String, Backend.Api> m) {
        m.put("hall/get.jsp", Hall::get);
    }

    /**
     * A page (&page=N, from 1) of HallAdapter rows: type angel (the hosts), girl or boy (hosts of that gender),
     * new (every open account, newest first); online ones first, the caller left out.
     */
    static String get(Req r) {
        String type = r.get("type").isEmpty() ? "angel" : r.get("type");
        String self = r.has("uid") ? r.get("uid") : r.get("myuid");
        List<Map<String, String>> users = new ArrayList<>();
        for (Map<String, String> u : Backend.store.users.values()) {
            if (u.get("uid").equals(self) || !u.get("state").equals("ok")) continue;
            boolean host = u.get("role").equals("angel");
            if (type.equals("new") || host && (type.equals("angel") || type.equals(u.get("gender")))) users.add(u);
        }
        users.sort(new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                return order(a, b, type);
            }
        });
        int page = Math.max(1, Store.num(r.get("page")));
        List<String> rows = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(users.size(), page * PAGE_SIZE); i++) rows.add(row(users.get(i), r));
        return Json.arr(rows);
    }

    /** The list's order (also a host's rank on the flash screen): but for type new, online ones first; then the newest. */
    static int order(Map<String, String> a, Map<String, String> b, String type) {
        boolean oa = Backend.online(a.get("uid")), ob = Backend.online(b.get("uid"));
        if (oa != ob && !type.equals("new")) return oa ? -1 : 1;
        return Long.compare(Long.parseLong(b.get("time")), Long.parseLong(a.get("time")));
    }

    static String row(Map<String, String> u, Req r) {
        return Json.obj("uid", u.get("uid"), "gender", u.get("gender"), "age", u.get("age"), "nick", u.get("nick"),
                "special", u.get("special"), "head", head(u, r), "address", u.get("address"), "say", Json.enc(u.get("say")),
                "price", u.get("price_voice") + "元/分钟", "state", u.get("flash").equals("yes") ? "flash" : "",
                "online", Backend.online(u.get("uid")) ? "yes" : "no", "chat", u.get("chat"), "remark", u.get("remark"),
                "list", "", "star", u.get("star"), "rank", u.get("rank"));
    }

    /** The head picture's URL: a path on this server unless the user set a full URL. */
    static String head(Map<String, String> u, Req r) {
        String h = u.get("head");
        return h.startsWith("http") ? h : r.base + h;
    }

    /** img/head/<uid>.png: a plain 64x64 picture in a colour of its own. */
    static byte[] png(String path) {
        int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        int w = 64;
        byte[] raw = new byte[w * (1 + w * 3)];
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                int o = y * (1 + w * 3) + 1 + x * 3;
                raw[o] = (byte) (rgb >> 16);
                raw[o + 1] = (byte) (rgb >> 8);
                raw[o + 2] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
