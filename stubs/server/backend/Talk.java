// Part of the stand-in for the app's HTTP backend, which cannot be had: the talk topics, their messages, replies, praise and rewards.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Topics (questions with an optional bounty) and what is said under them, kept in named lists of the store:
 * talks {uid, title, content, price, price2 (paid out of the bounty), num, anon, nick, gender, head, address, age,
 * state start|stop|del, view_num}; talk_msgs {talk_id, uid, content}; talk_replies {msg_id, uid, uid2, content};
 * talk_praise {uid, talk_id, msg_id ("0" praises the topic)}; talk_rewards {uid, to, talk_id, msg_id, sum, way};
 * talk_news {uid (who is told), from, talk_id, msg_id, reply_id, content, item_text, state new|read}.
 * A bounty is taken from the poster's coins when posting or raising it; a reward moves coins (way guest) or
 * bounty (way master, the topic's poster) to the message's author; both are written to the shared coins and
 * income records.
 */
class Talk {
    static void routes(Map<String, Backend.Api> m) {
        m.put("talk/item.jsp", Talk::item);
        m.put("talk/list.jsp", Talk::list);
        m.put("talk/add.jsp", Talk::add);
        m.put("talk/info.jsp", Talk::info);
        m.put("talk/act.jsp", Talk::act);
        m.put("talk/increase.jsp", Talk::increase);
        m.put("talk/praise.act.jsp", Talk::praiseAct);
        m.put("talk/msg.jsp", Talk::msg);
        m.put("talk/msg.add.jsp", Talk::msgAdd);
        m.put("talk/msg.del.jsp", Talk::msgDel);
        m.put("talk/reply.jsp", Talk::reply);
        m.put("talk/reply.id.jsp", Talk::replyId);
        m.put("talk/reply.add.jsp", Talk::replyAdd);
        m.put("talk/reply.del.jsp", Talk::replyDel);
        m.put("talk/praise.jsp", Talk::praise);
        m.put("talk/praise.info.jsp", Talk::praiseInfo);
        m.put("talk/reward.jsp", Talk::reward);
        m.put("talk/reward.info.jsp", Talk::rewardInfo);
        m.put("talk/news.jsp", Talk::news);
        m.put("talk/news.act.jsp", Talk::newsAct);
    }

    static Store store() {
        return Backend.store;
    }

    /** The tabs of the talk page: every topic, and the user's own ("my"). */
    static String item(Req r) {
        return Json.obj("items", "all,my", "names", "全部,我的");
    }

    /** A page of 10 topics, newest first: all of them for uid 0, else that user's own. */
    static String list(Req r) {
        String uid = r.get("uid");
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> t : store().list("talks")) {
            if (t.get("state").equals("del")) continue;
            if (uid.equals("0") || uid.isEmpty() || uid.equals(t.get("uid"))) all.add(0, t);
        }
        List<String> rows = new ArrayList<>();
        for (Map<String, String> t : page(all, r, 10)) {
            rows.add(Json.obj("id", t.get("id"), "uid", t.get("uid"), "anon", t.get("anon"), "nick", t.get("nick"),
                    "gender", t.get("gender"), "head", url(t.get("head"), r), "time", time(t), "title", Json.enc(t.get("title")),
                    "content", Json.enc(t.get("content")), "praise_num", count("talk_praise", "msg_id", "0", "talk_id", t.get("id")),
                    "view_num", t.get("view_num"), "reply_num", msgs(t.get("id")).size(), "price_text", priceText(t),
                    "state", t.get("state")));
        }
        return Json.arr(rows);
    }

    /** Posts a topic; a bounty (price) is frozen from the poster's coins: {res: ok|less|login, text}. */
    static String add(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return Json.obj("res", "login", "text", "请先登录");
        if (r.get("title").trim().isEmpty() && r.get("content").trim().isEmpty()) return Json.obj("res", "empty", "text", "请填写问题");
        int price = Math.max(0, Store.num(r.get("price")));
        if (Store.num(me.get("coin")) < price) return Json.obj("res", "less", "text", "对不起，您的聊币不足");
        pay(me, price, "悬赏冻结");
        Map<String, String> t = store().record("talks", "uid", me.get("uid"), "title", r.get("title"), "content", r.get("content"),
                "price", String.valueOf(price), "price2", "0", "num", r.get("num"), "anon", r.get("anon").equals("yes") ? "yes" : "no",
                "state", "start", "view_num", "0");
        for (String k : new String[]{"nick", "gender", "head", "address", "age"}) t.put(k, r.get(k).isEmpty() ? me.get(k) : r.get(k));
        return Json.obj("res", "ok", "text", price > 0 ? "发布成功，已冻结" + price + "元聊币" : "发布成功");
    }

    /** One topic as TalkMsgActivity shows it, for the caller (praise marks); each call is a view. */
    static String info(Req r) {
        Map<String, String> t = find("talks", r.get("id"));
        if (t == null) return Json.obj("text", "问题不存在");
        t.put("view_num", String.valueOf(Store.num(t.get("view_num")) + 1));
        String me = r.uid();
        StringBuilder praised = new StringBuilder();
        for (Map<String, String> p : store().list("talk_praise")) {
            if (p.get("uid").equals(me) && p.get("talk_id").equals(t.get("id")) && !p.get("msg_id").equals("0")) praised.append(p.get("msg_id")).append(',');
        }
        String state = t.get("state");
        return Json.obj("price", t.get("price"), "price2", t.get("price2"),
                "praise_talk", count("talk_praise", "msg_id", "0", "talk_id", t.get("id"), "uid", me) > 0 ? "yes" : "no",
                "praise_num", count("talk_praise", "msg_id", "0", "talk_id", t.get("id")), "anon", t.get("anon"), "state", state,
                "state_text", state.equals("start") ? "进行中" : state.equals("stop") ? "已停止" : "已删除", "price_text", priceText(t),
                "praise", praised, "uid", (t.get("anon").equals("yes") ? "-" : "") + t.get("uid"), "content", Json.enc(t.get("content")),
                "title", Json.enc(t.get("title")), "nick", t.get("nick"), "head", t.get("head"), "time", time(t),
                "address", t.get("address"), "reply", msgs(t.get("id")).size() + "条回答", "view_num", t.get("view_num"),
                "gender", t.get("gender"), "age", t.get("age"));
    }

    /** The poster starts or stops answers, deletes the topic or takes back what is left of the bounty. */
    static String act(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> t = talk(r.get("id"));
        if (me == null || t == null || !t.get("uid").equals(me.get("uid"))) return "no";
        String act = r.get("act");
        if (act.equals("start") || act.equals("stop") || act.equals("del")) t.put("state", act);
        if (act.equals("refund")) {
            int left = Store.num(t.get("price")) - Store.num(t.get("price2"));
            if (left > 0) pay(me, -left, "悬赏退款");
            t.put("price2", t.get("price"));
        }
        return "ok";
    }

    /** The poster raises the bounty by num, from coins: {text}. */
    static String increase(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> t = talk(r.get("id"));
        int num = Store.num(r.get("num"));
        if (me == null || t == null || !t.get("uid").equals(me.get("uid"))) return Json.obj("text", "只有提问者可以提高悬赏");
        if (num <= 0) return Json.obj("text", "请选择金额");
        if (Store.num(me.get("coin")) < num) return Json.obj("text", "对不起，您的聊币不足");
        pay(me, num, "提高悬赏");
        t.put("price", String.valueOf(Store.num(t.get("price")) + num));
        return Json.obj("text", "悬赏已提高" + num + "元");
    }

    /** Praise of the topic itself, added or taken back. */
    static String praiseAct(Req r) {
        return praised(r, r.get("id"), "0");
    }

    /** Praise of one message. */
    static String praise(Req r) {
        return praised(r, r.get("talk_id"), r.get("msg_id"));
    }

    static String praised(Req r, String talk_id, String msg_id) {
        Map<String, String> me = r.me();
        if (me == null) return "no";
        List<Map<String, String>> all = store().list("talk_praise");
        for (Iterator<Map<String, String>> i = all.iterator(); i.hasNext(); ) {
            Map<String, String> p = i.next();
            if (p.get("uid").equals(me.get("uid")) && p.get("talk_id").equals(talk_id) && p.get("msg_id").equals(msg_id)) i.remove();
        }
        if (r.get("act").equals("add")) store().record("talk_praise", "uid", me.get("uid"), "talk_id", talk_id, "msg_id", msg_id);
        return "ok";
    }

    /** A page of 20 messages of a topic, newest first; the one named by msg_id (from news) comes first, its replies open. */
    static String msg(Req r) {
        List<Map<String, String>> all = msgs(r.get("talk_id"));
        Collections.reverse(all);
        Map<String, String> first = find("talk_msgs", r.get("msg_id"));
        if (first != null && all.remove(first)) all.add(0, first);
        List<String> rows = new ArrayList<>();
        for (Map<String, String> m : page(all, r, 20)) rows.add(msgRow(m, r, m == first));
        return Json.arr(rows);
    }

    /** An answer: its row (which holds "time"), or the reason in plain text. */
    static String msgAdd(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> t = talk(r.get("talk_id"));
        if (me == null) return "请先登录";
        if (t == null || t.get("state").equals("del")) return "问题已删除";
        if (t.get("state").equals("stop")) return "提问者已停止回答";
        if (r.get("content").trim().isEmpty()) return "回答内容不能为空";
        Map<String, String> m = store().record("talk_msgs", "talk_id", t.get("id"), "uid", me.get("uid"), "content", r.get("content"));
        tell(t.get("uid"), me, t.get("id"), m.get("id"), "0", r.get("content"), "回答了你的问题");
        return msgRow(m, r, false);
    }

    /** Deletes a message and its replies: its author or the topic's poster. */
    static String msgDel(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> m = find("talk_msgs", r.get("msg_id"));
        if (me == null || m == null) return "no";
        Map<String, String> t = talk(m.get("talk_id"));
        if (!m.get("uid").equals(me.get("uid")) && (t == null || !t.get("uid").equals(me.get("uid")))) return "no";
        store().list("talk_msgs").remove(m);
        store().list("talk_replies").removeIf(x -> x.get("msg_id").equals(m.get("id")));
        return "ok";
    }

    /** A page of 10 replies of a message, newest first. */
    static String reply(Req r) {
        List<Map<String, String>> all = replies(r.get("msg_id"));
        List<String> rows = new ArrayList<>();
        for (Map<String, String> x : page(all, r, 10)) rows.add(replyRow(x, r));
        return Json.arr(rows);
    }

    /** The replies of the message that holds reply_id, that reply first (TalkMsgActivity opened from news). */
    static String replyId(Req r) {
        Map<String, String> x = find("talk_replies", r.get("reply_id"));
        if (x == null) return "[]";
        List<Map<String, String>> all = replies(x.get("msg_id"));
        all.remove(x);
        all.add(0, x);
        List<String> rows = new ArrayList<>();
        for (Map<String, String> y : all) rows.add(replyRow(y, r));
        return Json.arr(rows);
    }

    /** A reply to a message or to someone under it: [its row] (which holds "time"), or the reason in plain text. */
    static String replyAdd(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> m = find("talk_msgs", r.get("msg_id"));
        if (me == null) return "请先登录";
        if (m == null) return "回答已删除";
        String text = r.get("content");
        if (text.replaceFirst("^回复[^:]*:", "").trim().isEmpty()) return "回复内容不能为空";
        String to = r.get("uid2").replace("-", "");
        Map<String, String> x = store().record("talk_replies", "msg_id", m.get("id"), "uid", me.get("uid"), "uid2", to, "content", text);
        Map<String, String> t = talk(m.get("talk_id"));
        if (t != null) tell(t.get("uid"), me, t.get("id"), m.get("id"), x.get("id"), text, "回复了你的问题");
        if (t == null || !to.equals(t.get("uid"))) tell(to, me, m.get("talk_id"), m.get("id"), x.get("id"), text, "回复了你");
        return "[" + replyRow(x, r) + "]";
    }

    /** Deletes a reply: its author, or the author of the message or topic it is under. */
    static String replyDel(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> x = find("talk_replies", r.get("reply_id"));
        if (me == null || x == null) return "no";
        Map<String, String> m = find("talk_msgs", x.get("msg_id"));
        Map<String, String> t = m == null ? null : talk(m.get("talk_id"));
        String uid = me.get("uid");
        if (!x.get("uid").equals(uid) && (m == null || !m.get("uid").equals(uid)) && (t == null || !t.get("uid").equals(uid))) return "no";
        store().list("talk_replies").remove(x);
        return "ok";
    }

    /** Who praised a message, newest first. */
    static String praiseInfo(Req r) {
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> p : store().list("talk_praise")) if (p.get("msg_id").equals(r.get("msg_id"))) all.add(0, p);
        return people(all, r);
    }

    /** Who rewarded a message, newest first. */
    static String rewardInfo(Req r) {
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> p : store().list("talk_rewards")) if (p.get("msg_id").equals(r.get("msg_id"))) all.add(0, p);
        return people(all, r);
    }

    /**
     * Rewards a message's author with price: from the caller's coins (way guest), or from the bounty when the caller
     * posted the topic (way master). {code: "ok"+the message's new reward count | less | no, text}.
     */
    static String reward(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> m = find("talk_msgs", r.get("msg_id"));
        Map<String, String> t = m == null ? null : talk(m.get("talk_id"));
        int sum = Store.num(r.get("price"));
        if (me == null) return Json.obj("code", "no", "text", "请先登录");
        if (t == null) return Json.obj("code", "no", "text", "回答已删除");
        if (sum <= 0) return Json.obj("code", "no", "text", "请选择金额");
        if (m.get("uid").equals(me.get("uid"))) return Json.obj("code", "no", "text", "不能打赏自己");
        boolean master = r.get("way").equals("master") && t.get("uid").equals(me.get("uid"));
        if (master) {
            if (Store.num(t.get("price")) - Store.num(t.get("price2")) < sum) return Json.obj("code", "less", "text", "悬赏余额不足");
            t.put("price2", String.valueOf(Store.num(t.get("price2")) + sum));
        } else {
            if (Store.num(me.get("coin")) < sum) return Json.obj("code", "less", "text", "对不起，您的聊币不足");
            pay(me, sum, "打赏");
        }
        store().record("income", "uid", m.get("uid"), "sum", String.valueOf(sum), "from", me.get("uid"), "note", "打赏");
        store().record("talk_rewards", "uid", me.get("uid"), "to", m.get("uid"), "talk_id", t.get("id"), "msg_id", m.get("id"),
                "sum", String.valueOf(sum), "way", master ? "master" : "guest");
        return Json.obj("code", "ok" + count("talk_rewards", "msg_id", m.get("id")), "text", "打赏成功，" + sum + "元已送给" + user(m.get("uid")).get("nick"));
    }

    /** A page of 20 of the caller's news (answers and replies to their topics, replies to them), newest first. */
    static String news(Req r) {
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> n : store().list("talk_news")) if (n.get("uid").equals(r.uid())) all.add(0, n);
        List<String> rows = new ArrayList<>();
        for (Map<String, String> n : page(all, r, 20)) {
            Map<String, String> u = user(n.get("from"));
            rows.add(Json.obj("id", n.get("id"), "uid", u.get("uid"), "nick", u.get("nick"), "head", Hall.head(u, r), "time", time(n),
                    "content", Json.enc(n.get("content")), "talk_id", n.get("talk_id"), "msg_id", n.get("msg_id"),
                    "reply_id", n.get("reply_id"), "item_text", n.get("item_text"), "state", n.get("state")));
        }
        return Json.arr(rows);
    }

    /** Marks one of the caller's news read. */
    static String newsAct(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> n = find("talk_news", r.get("id"));
        if (me == null || n == null || !n.get("uid").equals(me.get("uid"))) return "no";
        if (r.get("act").equals("read") && n.get("state").equals("new")) {
            n.put("state", "read");
            me.put("new_talk", String.valueOf(Math.max(0, Store.num(me.get("new_talk")) - 1)));
        }
        return "ok";
    }

    /** Tells uid (not the one who acts) of an answer or reply; letter/new.jsp counts them as new_talk. */
    static void tell(String uid, Map<String, String> from, String talk_id, String msg_id, String reply_id, String content, String item_text) {
        Map<String, String> u = store().users.get(uid);
        if (u == null || uid.equals(from.get("uid"))) return;
        store().record("talk_news", "uid", uid, "from", from.get("uid"), "talk_id", talk_id, "msg_id", msg_id, "reply_id", reply_id,
                "content", content, "item_text", item_text, "state", "new");
        u.put("new_talk", String.valueOf(Store.num(u.get("new_talk")) + 1));
    }

    /** Takes sum coins from the user (gives them back when negative) and records it. */
    static void pay(Map<String, String> u, int sum, String note) {
        if (sum == 0) return;
        u.put("coin", String.valueOf(Store.num(u.get("coin")) - sum));
        store().record("coins", "uid", u.get("uid"), "sum", String.valueOf(-sum), "note", note);
    }

    static String msgRow(Map<String, String> m, Req r, boolean open) {
        Map<String, String> u = user(m.get("uid"));
        List<Map<String, String>> replies = replies(m.get("id"));
        String data = "";
        if (open) {
            List<String> rows = new ArrayList<>();
            for (Map<String, String> x : replies) rows.add(replyRow(x, r));
            data = Json.arr(rows);
        }
        return Json.obj("msg_id", m.get("id"), "talk_id", m.get("talk_id"), "uid", u.get("uid"), "nick", u.get("nick"),
                "gender", u.get("gender"), "head", u.get("head"), "address", u.get("address"), "age", u.get("age"), "time", time(m),
                "content", Json.enc(m.get("content")), "anon", "no", "praise_num", count("talk_praise", "msg_id", m.get("id")),
                "reply_num", replies.size(), "reward_num", count("talk_rewards", "msg_id", m.get("id")),
                "state", open ? "open" : "ok", "page", "1", "data", data);
    }

    static String replyRow(Map<String, String> x, Req r) {
        Map<String, String> u = user(x.get("uid"));
        return Json.obj("msg_id", x.get("msg_id"), "reply_id", x.get("id"), "uid", u.get("uid"), "nick", u.get("nick"),
                "gender", u.get("gender"), "head", u.get("head"), "address", u.get("address"), "age", u.get("age"), "time", time(x),
                "content", Json.enc(x.get("content")), "anon", "no");
    }

    /** DataDialog rows {uid, head, nick, time, anon} of the users in these records. */
    static String people(List<Map<String, String>> all, Req r) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> p : page(all, r, 20)) {
            Map<String, String> u = user(p.get("uid"));
            rows.add(Json.obj("uid", u.get("uid"), "head", Hall.head(u, r), "nick", u.get("nick"), "time", time(p), "anon", "no"));
        }
        return Json.arr(rows);
    }

    static Map<String, String> talk(String id) {
        Map<String, String> t = find("talks", id);
        return t == null || t.get("state").equals("del") ? null : t;
    }

    static Map<String, String> find(String list, String id) {
        for (Map<String, String> x : store().list(list)) if (x.get("id").equals(id)) return x;
        return null;
    }

    /** The messages of a topic, oldest first. */
    static List<Map<String, String>> msgs(String talk_id) {
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> m : store().list("talk_msgs")) if (m.get("talk_id").equals(talk_id)) all.add(m);
        return all;
    }

    /** The replies of a message, newest first. */
    static List<Map<String, String>> replies(String msg_id) {
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> x : store().list("talk_replies")) if (x.get("msg_id").equals(msg_id)) all.add(0, x);
        return all;
    }

    /** How many records of the list have all these pairs. */
    static int count(String list, String... kv) {
        int n = 0;
        for (Map<String, String> x : store().list(list)) {
            boolean all = true;
            for (int i = 0; i + 1 < kv.length; i += 2) all &= kv[i + 1].equals(x.get(kv[i]));
            if (all) n++;
        }
        return n;
    }

    /** The page (&page=N, from 1) of size rows. */
    static List<Map<String, String>> page(List<Map<String, String>> all, Req r, int size) {
        int page = Math.max(1, Store.num(r.get("page")));
        return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
    }

    static Map<String, String> user(String uid) {
        Map<String, String> u = store().users.get(uid);
        if (u != null) return u;
        u = Store.blank(uid);
        u.put("head", "img/head/" + uid + ".png");
        return u;
    }

    /** A head path as a URL on this server (TalkAdapter loads it as given). */
    static String url(String head, Req r) {
        return head.startsWith("http") ? head : r.base + head;
    }

    static String priceText(Map<String, String> t) {
        return Store.num(t.get("price")) > 0 ? "悬赏" + t.get("price") + "元" : "";
    }

    static String time(Map<String, String> x) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(x.get("time"))));
    }
}
