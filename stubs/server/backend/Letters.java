// Part of the stand-in for the app's HTTP backend, which cannot be had: letters and notices.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Letters are kept in {@link Store#letters}; each side deletes a letter for itself only (del_from, del_to).
 * Notices, who viewed them, and who closed one on the hall's notice bar are the shared lists notices,
 * notice_views and notice_reads; the pop-ups letter/new.jsp hands out are the list news.
 */
class Letters {
    static final int LETTERS_PAGE = 20, LETTER_PAGE = 10, NOTICE_PAGE = 20;

    static void routes(Map<String, Backend.Api> m) {
        m.put("letter/letters.jsp", Letters::letters);
        m.put("letter/get.jsp", Letters::get);
        m.put("letter/send.jsp", Letters::send);
        m.put("letter/del.jsp", Letters::del);
        m.put("letter/letters.del.jsp", Letters::lettersDel);
        m.put("letter/letter.read.jsp", Letters::letterRead);
        m.put("letter/read.jsp", Letters::read);
        m.put("letter/read.notice.jsp", Letters::readNotice);
        m.put("notice/list.jsp", Letters::noticeList);
        m.put("notice/info.jsp", Letters::noticeInfo);
        m.put("notice/view.add.jsp", Letters::viewAdd);
        m.put("notice/view.list.jsp", Letters::viewList);
    }

    static Store store() {
        return Backend.store;
    }

    /** The letters uid sees (not deleted on its side), oldest first; with peer, only those between the two. */
    static List<Map<String, String>> seen(String uid, String peer) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> l : store().letters) {
            boolean from = uid.equals(l.get("from")), to = uid.equals(l.get("to"));
            if (from && "yes".equals(l.get("del_from")) || to && "yes".equals(l.get("del_to")) || !from && !to) continue;
            if (peer == null || peer.equals(from ? l.get("to") : l.get("from"))) out.add(l);
        }
        return out;
    }

    /** The caller's conversations, newest first: the last letter, the unread count, the peer. */
    static String letters(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "[]";
        String uid = me.get("uid");
        Map<String, Map<String, String>> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>(), count = new HashMap<>();
        for (Map<String, String> l : seen(uid, null)) {
            String peer = uid.equals(l.get("from")) ? l.get("to") : l.get("from");
            last.remove(peer);
            last.put(peer, l);
            count.merge(peer, 1, Integer::sum);
            if (uid.equals(l.get("to")) && "no".equals(l.get("read"))) unread.merge(peer, 1, Integer::sum);
        }
        List<String> peers = new ArrayList<>(last.keySet());
        java.util.Collections.reverse(peers);
        List<String> rows = new ArrayList<>();
        int page = Math.max(1, Store.num(r.get("page")));
        for (int i = (page - 1) * LETTERS_PAGE; i < Math.min(peers.size(), page * LETTERS_PAGE); i++) {
            String peer = peers.get(i);
            Map<String, String> l = last.get(peer);
            Map<String, String> u = user(peer);
            rows.add(Json.obj("uid", peer, "uid2", uid, "id", l.get("id"), "num", unread.getOrDefault(peer, 0),
                    "item", l.get("item"), "remark", l.get("remark"), "head", Hall.head(u, r), "nick", u.get("nick"),
                    "content", Json.enc(voice(l.get("content")) ? "[语音]" : l.get("content")), "time", time(l.get("time")),
                    "talk", count.get(peer)));
        }
        return Json.arr(rows);
    }

    /** A page of the conversation with uid2, newest first, under the caller's head and the peer's nick. */
    static String get(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return Json.obj("head1", "", "nick", "null", "data", "[]");
        String uid = me.get("uid");
        Map<String, String> peer = store().users.get(r.get("uid2"));
        List<Map<String, String>> all = seen(uid, r.get("uid2"));
        List<String> rows = new ArrayList<>();
        int page = Math.max(1, Store.num(r.get("page")));
        for (int i = (page - 1) * LETTER_PAGE; i < Math.min(all.size(), page * LETTER_PAGE); i++) {
            Map<String, String> l = all.get(all.size() - 1 - i);
            Map<String, String> from = user(l.get("from"));
            rows.add(Json.obj("role", uid.equals(l.get("from")) ? "out" : "in", "content", Json.enc(l.get("content")),
                    "time", time(l.get("time")), "head", Hall.head(from, r), "uid", l.get("from"), "item", l.get("item"),
                    "id", l.get("id"), "remark", l.get("remark"), "second", Long.parseLong(l.get("time")) / 1000, "t", l.get("time")));
        }
        return Json.obj("head1", Hall.head(me, r), "nick", peer == null ? "null" : peer.get("nick"), "data", Json.arr(rows));
    }

    /** Keeps a letter to uid2; plain text: its key (the time), or "black" when uid2 has blocked the sender. */
    static String send(Req r) {
        Map<String, String> me = r.me();
        String to = r.get("uid2");
        if (me == null || !store().users.containsKey(to)) return "forbid";
        for (Map<String, String> b : store().list("blacks")) {
            if (to.equals(b.get("from")) && me.get("uid").equals(b.get("to"))) return "black";
        }
        long t = System.currentTimeMillis();
        for (Map<String, String> l : store().letters) t = Math.max(t, Long.parseLong(l.get("time")) + 1);
        Map<String, String> l = new HashMap<>();
        l.put("from", me.get("uid"));
        l.put("to", to);
        l.put("content", r.get("content"));
        l.put("time", String.valueOf(t));
        l.put("read", "no");
        l.put("item", r.has("item") ? r.get("item") : "home");
        l.put("id", r.has("id") ? r.get("id") : "0");
        l.put("remark", r.get("remark"));
        store().letters.add(l);
        return String.valueOf(t);
    }

    /** Deletes, on the caller's side, the letter whose key is time (URL-encoded with '%' sent as '@'). */
    static String del(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        double t;
        try {
            t = Double.parseDouble(Backend.decode(r.get("time").replace('@', '%')));
        } catch (NumberFormatException e) {
            return "no";
        }
        for (Map<String, String> l : seen(me.get("uid"), null)) {
            if (Double.parseDouble(l.get("time")) == t) hide(l, me.get("uid"));
        }
        return "ok";
    }

    /** Deletes, on the caller's side, the whole conversation with uid2. */
    static String lettersDel(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        for (Map<String, String> l : seen(me.get("uid"), r.get("uid2"))) hide(l, me.get("uid"));
        return "ok";
    }

    static void hide(Map<String, String> l, String uid) {
        l.put(uid.equals(l.get("from")) ? "del_from" : "del_to", "yes");
    }

    /** Marks the letters from uid2 to the caller read. */
    static String letterRead(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        for (Map<String, String> l : seen(me.get("uid"), r.get("uid2"))) {
            if (me.get("uid").equals(l.get("to"))) l.put("read", "yes");
        }
        return "ok";
    }

    /** Marks the caller's pop-up news_id read, or all of them without one. */
    static String read(Req r) {
        String uid = r.get("uid");
        for (Map<String, String> n : store().list("news")) {
            if (uid.equals(n.get("to")) && (!r.has("news_id") || r.get("news_id").equals(n.get("id")))) n.put("read", "yes");
        }
        return "ok";
    }

    /** The hall's notice bar was closed: that notice is no longer handed to uid. */
    static String readNotice(Req r) {
        if (notice(r.get("notice_id")) == null) return "no";
        store().record("notice_reads", "uid", r.get("uid"), "notice", r.get("notice_id"));
        return "ok";
    }

    /** The letter/new.jsp fields of the newest bar notice uid has not closed, and of its oldest unread pop-up. */
    static Map<String, String> pending(String uid) {
        Map<String, String> f = new HashMap<>();
        for (String k : new String[]{"title", "content", "text_cancel", "text_ok", "action_cancel", "action_ok",
                "news_uid", "news_id", "notice_id", "title_notice", "action_notice"}) f.put(k, "");
        for (Map<String, String> n : notices()) {
            if (!"yes".equals(n.get("bar")) || closed(uid, n.get("id"))) continue;
            f.put("notice_id", n.get("id"));
            f.put("title_notice", Json.enc(n.get("title")));
            f.put("action_notice", action(n));
        }
        for (Map<String, String> n : store().list("news")) {
            if (!uid.equals(n.get("to")) || "yes".equals(n.get("read"))) continue;
            for (String k : new String[]{"text_cancel", "text_ok", "action_cancel", "action_ok"}) f.put(k, n.get(k));
            f.put("title", Json.enc(n.get("title")));
            f.put("content", Json.enc(n.get("content")));
            f.put("news_uid", n.get("from"));
            f.put("news_id", n.get("id"));
            break;
        }
        return f;
    }

    static boolean closed(String uid, String id) {
        for (Map<String, String> c : store().list("notice_reads")) {
            if (uid.equals(c.get("uid")) && id.equals(c.get("notice"))) return true;
        }
        return false;
    }

    /** The notices, oldest first; the stand-in starts with two, as a server has some before any user comes. */
    static List<Map<String, String>> notices() {
        List<Map<String, String>> l = store().list("notices");
        if (l.isEmpty()) {
            store().record("notices", "title", "欢迎来到这里", "content", "请文明聊天，<b>不要</b>轻信陌生人的转账要求。",
                    "url", "", "bar", "no", "text_ok", "查看");
            store().record("notices", "title", "新功能：私信可以发表情了", "content", "在私信里点表情按钮，挑一个发给对方吧。",
                    "url", "img/notice/face.png", "bar", "yes", "text_ok", "查看");
        }
        return l;
    }

    static Map<String, String> notice(String id) {
        for (Map<String, String> n : notices()) if (n.get("id").equals(id)) return n;
        return null;
    }

    /** What tapping a notice does: open it. */
    static String action(Map<String, String> n) {
        return "brilatra://com.brilatra.NoticeActivity?id=" + n.get("id");
    }

    /** A page of the notices, newest first. */
    static String noticeList(Req r) {
        List<Map<String, String>> all = notices();
        List<String> rows = new ArrayList<>();
        int page = Math.max(1, Store.num(r.get("page")));
        for (int i = (page - 1) * NOTICE_PAGE; i < Math.min(all.size(), page * NOTICE_PAGE); i++) {
            Map<String, String> n = all.get(all.size() - 1 - i);
            rows.add(Json.obj("title", Json.enc(n.get("title")), "content", Json.enc(n.get("content")), "time", time(n.get("time")),
                    "action_ok", action(n), "text_ok", n.get("text_ok")));
        }
        return Json.arr(rows);
    }

    /** One notice: its attachment as a URL on this server, and how many users viewed it ("" for none). */
    static String noticeInfo(Req r) {
        Map<String, String> n = notice(r.get("id"));
        if (n == null) return Json.obj("msg", "公告不存在");
        int views = views(n.get("id")).size();
        return Json.obj("title", Json.enc(n.get("title")), "content", Json.enc(n.get("content")),
                "url", n.get("url").isEmpty() ? "" : r.base + n.get("url"), "time", time(n.get("time")),
                "view", views == 0 ? "" : views + "人看过");
    }

    static List<Map<String, String>> views(String id) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> v : store().list("notice_views")) if (id.equals(v.get("notice"))) out.add(v);
        return out;
    }

    /** uid viewed notice id (again: the time moves on). */
    static String viewAdd(Req r) {
        if (notice(r.get("id")) == null || !store().users.containsKey(r.get("uid"))) return "no";
        for (Map<String, String> v : views(r.get("id"))) {
            if (v.get("uid").equals(r.get("uid"))) {
                store().list("notice_views").remove(v);
                break;
            }
        }
        store().record("notice_views", "notice", r.get("id"), "uid", r.get("uid"));
        return "ok";
    }

    /** A page of who viewed notice id, the latest first. */
    static String viewList(Req r) {
        List<Map<String, String>> all = views(r.get("id"));
        List<String> rows = new ArrayList<>();
        int page = Math.max(1, Store.num(r.get("page")));
        for (int i = (page - 1) * NOTICE_PAGE; i < Math.min(all.size(), page * NOTICE_PAGE); i++) {
            Map<String, String> v = all.get(all.size() - 1 - i);
            Map<String, String> u = user(v.get("uid"));
            rows.add(Json.obj("uid", v.get("uid"), "head", Hall.head(u, r), "nick", u.get("nick"), "time", time(v.get("time"))));
        }
        return Json.arr(rows);
    }

    static Map<String, String> user(String uid) {
        Map<String, String> u = store().users.get(uid);
        if (u != null) return u;
        u = Store.blank(uid);
        u.put("head", "img/head/" + uid + ".png");
        return u;
    }

    /** A voice letter's content: {"url":..,"second":..}. */
    static boolean voice(String content) {
        return content.startsWith("{") && content.contains("\"second\"");
    }

    static String time(String millis) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(millis)));
    }
}
