// Part of the stand-in for the app's HTTP backend, which cannot be had: the feed: says, voice posts and their lists.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Posts are the shared records "feeds" {uid, item (say, photo, voice, gift, ...), title, content, latest}, kept as
 * the app sends them; the lists answer them newest first, a page of 10 (&page=N, from 1), in FeedAdapter's shape.
 */
class Feed {
    static final int PAGE_SIZE = 10;
    /** how many posts of their own (gifts they receive are not theirs) one user may make in a day */
    static final int DAY_LIMIT = 5;
    /** words say/add.jsp refuses */
    static final String[] BANNED = {"赌博", "色情", "代开发票"};

    static void routes(Map<String, Backend.Api> m) {
        m.put("feed/list.jsp", Feed::list);
        m.put("feed/get.jsp", Feed::get);
        m.put("feed/get.one.jsp", Feed::getOne);
        m.put("feed/add.jsp", Feed::add);
        m.put("feed/del.jsp", Feed::del);
        m.put("feed/limit.check.jsp", Feed::limit);
        m.put("say/add.jsp", Feed::say);
        m.put("cover/rand.jsp", Feed::cover);
    }

    static Store store() {
        return Backend.store;
    }

    /** Everyone's posts of that item ("all": every item), of accounts still open. */
    static String list(Req r) {
        String item = r.get("item");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> f : store().list("feeds")) {
            Map<String, String> u = store().users.get(f.get("uid"));
            if (u == null || !u.get("state").equals("ok")) continue;
            if (item.isEmpty() || item.equals("all") || item.equals(f.get("item"))) rows.add(f);
        }
        return page(rows, r);
    }

    /** One user's posts of that item ("all": every item). */
    static String get(Req r) {
        String item = r.get("item");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> f : store().list("feeds")) {
            if (!f.get("uid").equals(r.get("uid"))) continue;
            if (item.isEmpty() || item.equals("all") || item.equals(f.get("item"))) rows.add(f);
        }
        return page(rows, r);
    }

    /** The one post of that user and id, if it is still there. */
    static String getOne(Req r) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> f : store().list("feeds")) {
            if (f.get("id").equals(r.get("id")) && f.get("uid").equals(r.get("uid"))) rows.add(f);
        }
        return page(rows, r);
    }

    /**
     * A post of the signed-in caller; a gift (GiftActivity, sent without sid) goes to the feed of its receiver,
     * the uid it names. "ok", or "logout" for a stale session.
     */
    static String add(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        String item = r.get("item");
        String uid = item.equals("gift") ? r.get("uid") : me.get("uid");
        if (!store().users.containsKey(uid)) return "no";
        store().record("feeds", "uid", uid, "item", item, "title", r.get("title"), "content", r.get("content"),
                "latest", r.get("latest"));
        return "ok";
    }

    /** Deletes the caller's own post of that id: "ok", or "no" when there is none. */
    static String del(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        for (Iterator<Map<String, String>> i = store().list("feeds").iterator(); i.hasNext(); ) {
            Map<String, String> f = i.next();
            if (f.get("id").equals(r.get("id")) && f.get("uid").equals(me.get("uid"))) {
                i.remove();
                return "ok";
            }
        }
        return "no";
    }

    /** "ok" while the user has made fewer than DAY_LIMIT posts today, else the reason (URL-encoded). */
    static String limit(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return Json.enc("请先登录");
        if (!u.get("state").equals("ok")) return Json.enc("账号状态异常，不能发布动态");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int n = 0;
        for (Map<String, String> f : store().list("feeds")) {
            if (f.get("uid").equals(u.get("uid")) && !f.get("item").equals("gift")
                    && Long.parseLong(f.get("time")) >= c.getTimeInMillis()) n++;
        }
        return n < DAY_LIMIT ? "ok" : Json.enc("每天最多发布" + DAY_LIMIT + "条动态，今天已发布" + n + "条，明天再来吧");
    }

    /** The say itself, checked before its feed entry is added: "ok", "no" when it holds a banned word. */
    static String say(Req r) {
        if (r.me() == null) return "logout";
        for (String w : BANNED) if (r.get("content").contains(w)) return "no";
        return "ok";
    }

    /** A cover picture for a voice post, picked at random from the server's covers. */
    static String cover(Req r) {
        return r.base + "img/cover/" + (1 + store().random.nextInt(8)) + ".png";
    }

    static String page(List<Map<String, String>> rows, Req r) {
        int page = Math.max(1, Store.num(r.get("page")));
        List<String> out = new ArrayList<>();
        for (int i = rows.size() - 1 - (page - 1) * PAGE_SIZE; i >= 0 && out.size() < PAGE_SIZE; i--) out.add(row(rows.get(i), r));
        return Json.arr(out);
    }

    static String row(Map<String, String> f, Req r) {
        Map<String, String> u = store().users.get(f.get("uid"));
        if (u == null) u = Store.blank(f.get("uid"));
        return Json.obj("item", f.get("item"), "id", f.get("id"), "uid", f.get("uid"), "nick", u.get("nick"),
                "head", u.containsKey("head") ? Hall.head(u, r) : "", "address", u.get("address"), "age", u.get("age"),
                "gender", u.get("gender"), "time", time(Long.parseLong(f.get("time"))), "title", Json.enc(f.get("title")),
                "content", Json.enc(f.get("content")));
    }

    /** As the app shows a post's time: 刚刚, N分钟前, N小时前, else the date. */
    static String time(long t) {
        long s = (System.currentTimeMillis() - t) / 1000;
        if (s < 60) return "刚刚";
        if (s < 3600) return s / 60 + "分钟前";
        if (s < 86400) return s / 3600 + "小时前";
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(t));
    }
}
