// Part of the stand-in for the app's HTTP backend, which cannot be had: browsing users: the hall's other lists, search, a user's page and what a visitor does there (visit, like, block, remark, report).
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Writes the shared records "visits", "likes" and "blacks" {from, to} (blacks: from blocked to), "tells" {from, to}
 * and "reports" {from, to, reason, remark, phone, pic}; reads "photos" {uid, url}, "feeds", "gifts", "calls" (to the user: answered
 * ones, their minutes, the share answered and the share under a minute) and "income" for a user's page and the rankings.
 */
public class Browse {
    /** the reasons report/conf.jsp offers, and the placeholder key the report pictures' OSS stand-in checks */
    static final String LABELS = "色情低俗,骚扰辱骂,广告诈骗,虚假资料,其他";
    static final String OSS_BUCKET = "report";

    static void routes(Map<String, Backend.Api> m) {
        m.put("hall/top.jsp", Browse::top);
        m.put("hall/top.note.jsp", Browse::topNote);
        m.put("hall/search.jsp", Browse::search);
        m.put("hall/uid.jsp", Browse::byUid);
        m.put("hall/nick.jsp", Browse::byNick);
        m.put("user/info.jsp", Browse::info);
        m.put("user/visit.jsp", Browse::visit);
        m.put("user/like.jsp", Browse::like);
        m.put("user/black.jsp", Browse::black);
        m.put("user/tell.update.jsp", Browse::tell);
        m.put("user/report.jsp", Browse::report);
        m.put("report/conf.jsp", Browse::conf);
        m.put("report/add.jsp", Browse::report);
        // a few pictures of the seeded hosts for their pages (served as plain pictures under img/)
        for (String uid : new String[]{"2001", "2001", "2002", "2004", "2004", "2004"}) {
            store().record("photos", "uid", uid, "url", "img/photo/" + uid + "_" + store().record_id + ".png");
        }
        // and a voice introduction of six silent seconds (AMR-NB, 20 ms frames) for one of them
        byte[] amr = new byte[6 + 300 * 13];
        System.arraycopy("#!AMR\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, amr, 0, 6);
        for (int i = 6; i < amr.length; i += 13) amr[i] = 0x04;
        Files.files.put("upload/voice/2004_intro.amr", amr);
        store().users.get("2004").put("voice", "upload/voice/2004_intro.amr?6");
    }

    static Store store() {
        return Backend.store;
    }

    /** A test's own call to the stand-in: closes an account with a reason (state "block"), as its staff would, or opens it again (null). */
    public static void ban(String uid, String reason) {
        synchronized (store()) {
            Map<String, String> u = store().users.get(uid);
            u.put("state", reason == null ? "ok" : "block");
            u.put("reason", reason == null ? "" : reason);
        }
    }

    /** TopAdapter rows {num, uid, nick, head, remark, level_img}: the hosts by their income of the day or month. */
    static String top(Req r) {
        final boolean day = r.get("type").equals("score_day");
        long from = System.currentTimeMillis() - (day ? 86400000L : 30 * 86400000L);
        final Map<String, Integer> score = new java.util.HashMap<>();
        for (Map<String, String> i : store().list("income")) {
            if (Long.parseLong(i.get("time")) >= from) score.merge(i.get("uid"), Store.num(i.get("sum")), Integer::sum);
        }
        List<Map<String, String>> hosts = new ArrayList<>();
        for (Map<String, String> u : store().users.values()) {
            if (u.get("role").equals("angel") && u.get("state").equals("ok")) hosts.add(u);
        }
        hosts.sort(new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                int c = Integer.compare(score.getOrDefault(b.get("uid"), 0), score.getOrDefault(a.get("uid"), 0));
                return c != 0 ? c : Integer.compare(Store.num(b.get("rank")), Store.num(a.get("rank")));
            }
        });
        int page = Math.max(1, Store.num(r.get("page")));
        List<String> rows = new ArrayList<>();
        for (int i = (page - 1) * Hall.PAGE_SIZE; i < Math.min(hosts.size(), page * Hall.PAGE_SIZE); i++) {
            Map<String, String> u = hosts.get(i);
            rows.add(Json.obj("num", i + 1, "uid", u.get("uid"), "nick", u.get("nick"), "head", Hall.head(u, r),
                    "remark", (day ? "今日" : "本月") + "积分 " + score.getOrDefault(u.get("uid"), 0), "level_img", level(u, r)));
        }
        return Json.arr(rows);
    }

    static String topNote(Req r) {
        return Json.obj("score_day", Json.enc("今日榜：按主播今天的通话和礼物收入排名，每天零点重新计算。"),
                "score_month", Json.enc("月榜：按主播近三十天的通话和礼物收入排名。"));
    }

    /** HallAdapter rows by type (angel: the hosts; girl, boy: by gender), age range and province/city ids ("0": any). */
    static String search(Req r) {
        String type = r.get("type");
        int age1 = Store.num(r.get("age1")), age2 = r.get("age2").isEmpty() ? 200 : Store.num(r.get("age2"));
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> u : store().users.values()) {
            if (!u.get("state").equals("ok") || u.get("uid").equals(r.get("myuid"))) continue;
            if (type.equals("angel") ? !u.get("role").equals("angel") : !type.equals(u.get("gender"))) continue;
            int age = Store.num(u.get("age"));
            if (age < age1 || age > age2) continue;
            if (!place(u, "pid", r.get("pid")) || !place(u, "cid", r.get("cid"))) continue;
            found.add(u);
        }
        return page(found, r);
    }

    static boolean place(Map<String, String> u, String key, String id) {
        return id.isEmpty() || id.equals("0") || id.equals(u.get(key));
    }

    /** The open account of that uid, as a HallAdapter row. */
    static String byUid(Req r) {
        List<Map<String, String>> found = new ArrayList<>();
        Map<String, String> u = store().users.get(r.get("uid").trim());
        if (u != null && u.get("state").equals("ok")) found.add(u);
        return page(found, r);
    }

    /** Open accounts whose nick holds the text sent (URL-encoded with '%' written as '@'). */
    static String byNick(Req r) {
        String nick = Backend.decode(r.get("nick").replace('@', '%')).trim();
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> u : store().users.values()) {
            if (!nick.isEmpty() && u.get("state").equals("ok") && u.get("nick").contains(nick)) found.add(u);
        }
        return page(found, r);
    }

    static String page(List<Map<String, String>> users, Req r) {
        int page = Math.max(1, Store.num(r.get("page")));
        List<String> rows = new ArrayList<>();
        for (int i = (page - 1) * Hall.PAGE_SIZE; i < Math.min(users.size(), page * Hall.PAGE_SIZE); i++) {
            rows.add(Hall.row(users.get(i), r));
        }
        return Json.arr(rows);
    }

    /**
     * One user's page: the keys UserActivity reads (photos from "photos", the feed from "feeds", gifts received from
     * "gifts", call figures from "calls"), with UserFileActivity's gender2, birthday and role2.
     */
    static String info(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return Json.obj("state", "del", "nick", "此用户不存在");
        String uid = u.get("uid");
        if (!u.get("state").equals("ok")) return Json.obj("state", u.get("state"), "nick", u.get("nick") + " 的账号已被封禁");
        List<String> photos = new ArrayList<>();
        for (Map<String, String> p : store().list("photos")) {
            if (uid.equals(p.get("uid"))) photos.add(p.get("url").startsWith(r.base) ? p.get("url").substring(r.base.length()) : p.get("url"));
        }
        Map<String, String> feed = null;
        int feeds = 0;
        for (Map<String, String> f : store().list("feeds")) {
            if (uid.equals(f.get("uid"))) {
                feeds++;
                feed = f;
            }
        }
        String feedText = feed == null ? "" : Backend.decode(feed.get("item").equals("say") ? feed.get("content") : feed.get("title"));
        String feedPic = feed == null ? "" : feed.get("latest").replaceAll("\\?.*$", "");
        if (!feedPic.isEmpty() && !feedPic.startsWith("http")) feedPic = r.base + feedPic;
        List<String> gifts = new ArrayList<>();
        int giftNum = 0;
        for (Map<String, String> g : store().list("gifts")) {
            if (!uid.equals(g.get("to"))) continue;
            giftNum += Math.max(1, Store.num(g.get("num")));
            gifts.add(g.get("gift") + "|gift" + g.get("gift") + ".swf");
        }
        int calls = 0, count = 0, seconds = 0, short_ = 0;
        List<String> recent = new ArrayList<>();
        for (Map<String, String> c : store().list("calls")) {
            if (!uid.equals(c.get("to"))) continue;
            calls++;
            int s = Store.num(c.get("seconds"));
            if (s <= 0) continue;
            count++;
            seconds += s;
            if (s < 60) short_++;
            recent.add(0, Json.obj("item", "voice2", "minutes", (s + 59) / 60,
                    "time", new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date(Long.parseLong(c.get("time"))))));
        }
        boolean online = Backend.online(uid);
        String style = u.get("chat").equals("yes") ? "chatting" : online ? "free" : u.get("flash").equals("yes") ? "flash" : "notime";
        String text = style.equals("chatting") ? "聊天中" : style.equals("free") ? "在线" : style.equals("flash") ? "闪聊" : "离线";
        String voice = v(u, "voice");
        return Json.obj("state", "ok", "nick", u.get("nick"), "voice", voice, "phone", u.get("role").equals("angel") ? "yes" : "no",
                "state_style", style, "address", u.get("address"), "state_text", text, "chat_time", "最近" + days(u) + "天来过",
                "head", Hall.head(u, r), "home_cover", v(u, "home_cover"), "level_img", level(u, r),
                "price", u.get("price_voice") + "元/分钟", "photos", Json.enc(String.join(",", photos)),
                "age", u.get("age"), "gender", u.get("gender"), "role", u.get("role"),
                "introduce", Json.enc(v(u, "introduce").isEmpty() ? u.get("say") : v(u, "introduce")),
                "star", u.get("star"), "animal", v(u, "animal"), "height", v(u, "height"), "marriage", v(u, "marriage"),
                "degree", v(u, "degree"), "job", v(u, "job"), "salary", v(u, "salary"), "online", online ? "yes" : "no",
                "tag", v(u, "tag").isEmpty() ? u.get("special") : v(u, "tag"),
                "count", count, "total", seconds / 60, "avg", count == 0 ? 0 : seconds / 60 / count,
                "rate", calls == 0 ? "100%" : count * 100 / calls + "%", "less_rate", count == 0 ? "0%" : short_ * 100 / count + "%",
                "feed_num", feeds, "feed_item", feed == null ? "say" : feed.get("item"), "feed_pic", feedPic, "feed_text", Json.enc(feedText),
                "gift_num", giftNum, "gift", String.join(",", gifts), "gift_url", r.base + "img/gift/",
                "recent", recent.isEmpty() ? "" : Json.enc(Json.arr(recent.subList(0, Math.min(3, recent.size())))),
                "last", online ? "在线" : "最近登录：" + days(u) + "天前",
                "gender2", u.get("gender").equals("boy") ? "男" : "女", "birthday", v(u, "birthday"),
                "role2", u.get("role").equals("angel") ? "主播" : "用户");
    }

    static String v(Map<String, String> u, String key) {
        return u.getOrDefault(key, "");
    }

    static long days(Map<String, String> u) {
        return (System.currentTimeMillis() - Long.parseLong(u.get("time"))) / 86400000L;
    }

    /** The level picture of a user's rank, a plain picture under img/. */
    static String level(Map<String, String> u, Req r) {
        return r.base + "img/level/" + u.get("role") + "_" + u.get("rank") + ".png";
    }

    /** Keeps the caller's visit to uid; {count, heads}: how many visits uid has had and the heads of the latest visitors. */
    static String visit(Req r) {
        Map<String, String> me = r.me();
        String uid = r.get("uid");
        if (!store().users.containsKey(uid) || !store().users.get(uid).get("state").equals("ok")) return ""; // a closed page keeps no visits
        if (me != null && !me.get("uid").equals(uid)) {
            store().record("visits", "from", me.get("uid"), "to", uid);
        }
        int count = 0;
        List<String> heads = new ArrayList<>();
        List<Map<String, String>> visits = store().list("visits");
        for (int i = visits.size() - 1; i >= 0; i--) {
            if (!uid.equals(visits.get(i).get("to"))) continue;
            count++;
            Map<String, String> who = store().users.get(visits.get(i).get("from"));
            String head = who == null ? null : Hall.head(who, r);
            if (head != null && !heads.contains(head) && heads.size() < 10) heads.add(head);
        }
        return Json.obj("count", count, "heads", String.join(",", heads));
    }

    /** uid likes uid2 (act=add), kept once. */
    static String like(Req r) {
        return pair(r, "likes");
    }

    /** uid blocks uid2, kept once. */
    static String black(Req r) {
        return pair(r, "blacks");
    }

    /** uid asks uid2 to update their page. */
    static String tell(Req r) {
        return pair(r, "tells");
    }

    /** A record {from: the caller, to: uid2} in the named list unless it holds it already: "ok", or why not. */
    static String pair(Req r, String list) {
        Map<String, String> me = r.me();
        String to = r.get("uid2");
        if (me == null || !me.get("uid").equals(r.get("uid"))) return "请先登录";
        if (!store().users.containsKey(to) || to.equals(me.get("uid"))) return "此用户不存在";
        for (Map<String, String> p : store().list(list)) {
            if (me.get("uid").equals(p.get("from")) && to.equals(p.get("to"))) return "ok";
        }
        store().record(list, "from", me.get("uid"), "to", to);
        return "ok";
    }

    /** A report by uid2 on uid (report/add.jsp from the report screens, user/report.jsp on a letter): plain text for the dialog. */
    static String report(Req r) {
        Map<String, String> me = r.me();
        if (me == null || !me.get("uid").equals(r.get("uid2"))) return "请先登录后再举报";
        if (!store().users.containsKey(r.get("uid"))) return "被举报的用户不存在";
        if (r.get("reason").isEmpty()) return "请选择举报原因";
        store().record("reports", "from", me.get("uid"), "to", r.get("uid"), "reason", r.get("reason"), "remark", r.get("remark"),
                "phone", r.get("phone"), "pic", r.get("pic"));
        return "举报成功，我们会尽快核实处理" + (r.get("phone").isEmpty() ? "" : "，结果将通知 " + r.get("phone"));
    }

    /** The report screens' reasons, the caller's phone, and where AddUtils puts the pictures: this machine's OSS stand-in. */
    static String conf(Req r) {
        Map<String, String> me = r.me();
        return Json.obj("label", LABELS, "phone", me == null ? "" : me.get("phone"), "endpoint", Oss.endpoint(r),
                "accessKeyId", Oss.ACCESS_ID, "accessKeySecret", new String(Oss.SECRET, java.nio.charset.StandardCharsets.UTF_8), "bucket_name", OSS_BUCKET);
    }
}
