// Part of the stand-in for the app's HTTP backend, which cannot be had: paid voice calls: checks, bills, the calls list and the call settings.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Each call is a record of the shared list "calls" {from (caller), to (callee), seconds (talked), price (聊币 a minute),
 * sum (聊币 billed), state, rate (good|bad, with reason and remark, from the finish screen)}, made by call/check.jsp;
 * its callid is the record's id. The clients' reports (call_voice/reply.jsp) move its state: calling, ring, chat,
 * then end (talked), cancel or refuse; while it is in chat both users' field "chat" is yes. The caller's bill
 * (call_voice/bill.jsp) charges it: the caller's field "coin" goes down by sum, with the records "coins" {uid, sum "-N",
 * note} and "income" {uid (the callee), sum, from, note "通话"}. 1 聊币 is 1 元, so a host's price_voice (元 a minute)
 * is its price in 聊币; every begun minute is billed, rounded up to whole 聊币. Each side deletes a call from its list
 * for itself only (del_from, del_to). Also kept: "pcm" {callid, name, second, mode, role}, the recording pieces the
 * caller's client reports, and "appeals" {uid, id}, the appeals against a voice check. The room server that room_server
 * names is {@link Room}.
 */
public class Calls {
    static final int PAGE_SIZE = 20;
    static final String GOOD_CALLED = "声音好听,很有耐心,聊得开心,温柔体贴,幽默风趣";
    static final String GOOD_CALLER = "礼貌文明,聊得开心,很有耐心,幽默风趣";
    static final String BAD = "色情低俗,骚扰辱骂,广告诈骗,态度恶劣,一直不说话,其他";

    static void routes(Map<String, Backend.Api> m) {
        m.put("call/ready.jsp", Calls::ready);
        m.put("call/check.jsp", Calls::check);
        m.put("call/pcm.jsp", Calls::pcm);
        m.put("call_voice/reply.jsp", Calls::reply);
        m.put("call_voice/seconds.jsp", Calls::seconds);
        m.put("call_voice/tips.jsp", Calls::tips);
        m.put("call_voice/bill.jsp", Calls::bill);
        m.put("call_voice/review.jsp", Calls::review);
        m.put("home/calls.jsp", Calls::calls);
        m.put("home/calls.week.jsp", Calls::calls);
        m.put("home/calls.del.jsp", Calls::del);
        m.put("report/tags.jsp", Calls::tags);
        m.put("report/chat.add.jsp", Calls::report);
        m.put("doc/call.no.jsp", Calls::no);
    }

    static Store store() {
        return Backend.store;
    }

    /** A test's own call to the stand-in: a new user with these fields (e.g. coin; a host: role angel, price_voice), phone 1390000uid, password 123456; its uid. */
    public static String user(String... kv) {
        synchronized (store()) {
            Map<String, String> u = store().add(kv);
            u.put("phone", "1390000" + u.get("uid"));
            u.put("password", "123456");
            return u.get("uid");
        }
    }

    /** A test's own look at what the stand-in keeps of a call: a copy of its record, or null. */
    public static Map<String, String> kept(String callid) {
        synchronized (store()) {
            Map<String, String> c = call(callid);
            return c == null ? null : new java.util.HashMap<>(c);
        }
    }

    /** A test's own look at a user's field. */
    public static String field(String uid, String key) {
        synchronized (store()) {
            return store().users.get(uid).get(key);
        }
    }

    static double price(Map<String, String> u) {
        try {
            return Double.parseDouble(u.get("price_voice"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 1.5 stays 1.5, 2.0 becomes 2 */
    static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** The whole minutes the caller's coins pay for at this price. */
    static int minutes(Map<String, String> caller, double price) {
        return price <= 0 ? 0 : (int) Math.floor(Store.num(caller.get("coin")) / price + 1e-9);
    }

    static Map<String, String> call(String callid) {
        for (Map<String, String> c : store().list("calls")) if (c.get("id").equals(callid)) return c;
        return null;
    }

    /** The pre-call card: the callee, its price, whether its client is on the broker and whether it takes the 专线. */
    static String ready(Req r) {
        Map<String, String> u = store().users.get(r.get("uid2"));
        Map<String, String> me = r.me();
        if (u == null) return Json.obj("res", "no such user");
        double price = price(u);
        String cost = num(price) + "聊币/分钟";
        String have = me == null ? "" : "，您有" + me.get("coin") + "聊币，可通话" + minutes(me, price) + "分钟";
        return Json.obj("head", Hall.head(u, r), "online", Backend.online(u.get("uid")) ? "yes" : "no",
                "show_phone", "yes".equals(u.get("phone_chat")) ? "yes" : "no", "nick", u.get("nick"), "price", num(price),
                "price_cost_text", cost, "price_service_text", "语音通话 " + cost + have,
                "price_detail", "按分钟计费，不足一分钟按一分钟计", "show", "yes",
                "price_voice", "语音通话<br><font color='#ff9900'>" + cost + "</font>",
                "price_phone", "专线电话<br><font color='#ff9900'>" + cost + "</font>");
    }

    /**
     * Whether the caller may call uid2 now, and if so the new call with every setting ChatService takes. Refused
     * (res other than ok) for a stale session, a callee that takes no calls (not a host, or a closed account), one in
     * a call, one whose client is not on the broker, or a caller without a minute's coins. A 专线 call (voice=false)
     * needs the callee's phone_chat and the caller's phone, and a telephone line this stand-in does not have.
     */
    static String check(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> u = store().users.get(r.get("uid2"));
        boolean voice = !r.get("voice").equals("false");
        String res, text;
        if (me == null) {
            res = "login";
            text = "登录已失效，请重新登录";
        } else if (u == null || !u.get("state").equals("ok") || !u.get("role").equals("angel") || price(u) <= 0) {
            res = "no";
            text = "对方暂不接听电话";
        } else if (u.get("chat").equals("yes")) {
            res = "busy";
            text = "对方正在通话中，请稍后再拨";
        } else if (voice && !Backend.online(u.get("uid"))) {
            res = "offline";
            text = "对方不在线，无法接通";
        } else if (!voice && !"yes".equals(u.get("phone_chat"))) {
            res = "no";
            text = "对方未开通专线电话";
        } else if (!voice && me.get("phone").isEmpty()) {
            res = "phone";
            text = "请先绑定手机号";
        } else if (minutes(me, price(u)) < 1) {
            res = "coin";
            text = "聊币不足，请先充值";
        } else if (!voice) {
            res = "no";
            text = "专线电话暂不可用，请使用语音通话";
        } else {
            res = "ok";
            text = "正在呼叫" + u.get("nick");
        }
        String nick2 = u == null ? "" : u.get("nick"), head2 = u == null ? "" : Hall.head(u, r);
        if (!res.equals("ok")) {
            return Json.obj("create", "no", "res", res, "text", text, "remark", "无法接通？", "voice", String.valueOf(voice),
                    "nick2", nick2, "head2", head2);
        }
        double price = price(u);
        Map<String, String> c = store().record("calls", "from", me.get("uid"), "to", u.get("uid"), "seconds", "0",
                "price", num(price), "sum", "0", "state", "calling", "rate", "");
        String mqtt = "tcp://" + r.host.replaceAll(":\\d+$", "") + ":" + Backend.MQTT_PORT;
        return Json.obj("create", "ok", "res", "ok", "text", text, "remark", "无法接通？", "voice", "true",
                "callid", c.get("id"), "seconds", minutes(me, price) * 60, "nick", me.get("nick"), "nick2", nick2,
                "head", Hall.head(me, r), "head2", head2, "comment_second", 30, "mqtt_server", mqtt,
                "room_server", r.base + "room", "room_server2", r.base + "room2", "pcm", 0, "pcm2", 0,
                "pcm_server", r.base + "call/pcm.jsp", "endpoint", Oss.endpoint(r), "bucket_record", "record",
                "pcm_fast_interal", 12, "pcm_fast_total", 600, "pcm_interal", 20, "pcm_total", 1200, "pcm_data", "",
                "always_record", 0, "pcm_mode", "equal", "pcm_equal_interal", 10, "pcm_equal_minute_act", "upload",
                "audioJitterBufferMaxPackets", "", "audioJitterBufferFastAccelerate", "", "iceTransportsType", "all",
                "transport", "udp", "BitRate", 16, "SimpleRate", 16000, "SampleRate", 16000, "mysdp", "",
                "volume", 3, "volume2", 3, "useOpenSLES", "true", "disableBuildInAEC", "true", "disableBuildInAGC", "true",
                "disableBuildInNS", "true");
    }

    /** A recording piece the client put in the object store: name is "callid-role-n.xml". */
    static String pcm(Req r) {
        if (r.me() == null) return "login";
        store().record("pcm", "callid", r.get("name").split("-")[0], "name", r.get("name"), "second", r.get("second"),
                "mode", r.get("mode"), "role", r.get("role"));
        return "ok";
    }

    /** A call event of either client; the ones that move the call's state (see the class comment). */
    static String reply(Req r) {
        Map<String, String> c = call(r.get("callid"));
        if (c == null) return "no such call";
        String action = r.get("action"), state = c.get("state");
        if (action.equals("ring") && state.equals("calling")) c.put("state", "ring");
        if (action.equals("chat") && !state.equals("chat") && (state.equals("calling") || state.equals("ring"))) {
            c.put("state", "chat");
            c.put("start", String.valueOf(System.currentTimeMillis()));
            busy(c, "yes");
        }
        if (action.startsWith("hangup") && (state.equals("calling") || state.equals("ring") || state.equals("chat"))) {
            String why = action.startsWith("hangup-reason:") ? action.substring(14) : "";
            if (state.equals("chat")) {
                c.put("seconds", String.valueOf((System.currentTimeMillis() - Long.parseLong(c.get("start"))) / 1000));
                c.put("state", "end");
                busy(c, "no");
            } else if (why.contains("refuse") || why.equals("fail-ring")) {
                c.put("state", "refuse");
            } else if (!why.isEmpty() || action.equals("hangup")) {
                c.put("state", "cancel");
            }
            c.put("reason_end", why);
        }
        return "ok";
    }

    static void busy(Map<String, String> c, String chat) {
        for (String k : new String[]{"from", "to"}) {
            Map<String, String> u = store().users.get(c.get(k));
            if (u != null) u.put("chat", chat);
        }
    }

    /** The talk seconds left to the call between uid and uid2 that is under way: what the caller's coins pay for. */
    static String seconds(Req r) {
        Map<String, String> c = null;
        for (Map<String, String> x : store().list("calls")) {
            boolean pair = x.get("from").equals(r.get("uid")) && x.get("to").equals(r.get("uid2"))
                    || x.get("to").equals(r.get("uid")) && x.get("from").equals(r.get("uid2"));
            if (pair && x.get("state").equals("chat")) c = x;
        }
        if (c == null) return "no call";
        return String.valueOf(minutes(store().users.get(c.get("from")), Double.parseDouble(c.get("price"))) * 60);
    }

    /** The tips the call screen cycles, "|"-separated: the price, and to the caller the minutes its coins pay for. */
    static String tips(Req r) {
        Map<String, String> c = call(r.get("callid"));
        if (c == null) return "";
        String rule = "请文明通话，违规内容会被挂断";
        if (r.get("role").equals("caller")) {
            return "本次通话" + c.get("price") + "聊币/分钟|您的聊币还可以通话"
                    + minutes(store().users.get(c.get("from")), Double.parseDouble(c.get("price"))) + "分钟|" + rule;
        }
        return "对方每分钟支付" + c.get("price") + "聊币|" + rule;
    }

    /**
     * A client's log of one call ("callid-a.txt" the caller's, "-b" the callee's). "ok" once the call is over; the
     * caller's log then bills it, once. Before that (its last report not yet in) the client sends it again later.
     */
    static String bill(Req r) {
        String name = r.get("name");
        Map<String, String> c = call(name.replaceAll("-[ab]\\.txt$", ""));
        if (c == null) return "no such call";
        String state = c.get("state");
        if (state.equals("calling") || state.equals("ring") || state.equals("chat")) return "not over";
        boolean caller = name.endsWith("-a.txt");
        c.put(caller ? "bill_a" : "bill_b", r.get("content"));
        if (caller && !c.containsKey("billed")) {
            c.put("billed", "yes");
            int s = Store.num(c.get("seconds"));
            Map<String, String> from = store().users.get(c.get("from")), to = store().users.get(c.get("to"));
            int minutes = (s + 59) / 60;
            int sum = Math.min((int) Math.ceil(minutes * Double.parseDouble(c.get("price")) - 1e-9), Store.num(from.get("coin")));
            if (sum > 0) {
                c.put("sum", String.valueOf(sum));
                from.put("coin", String.valueOf(Store.num(from.get("coin")) - sum));
                store().record("coins", "uid", from.get("uid"), "sum", "-" + sum, "note", "与" + to.get("nick") + "通话" + minutes + "分钟");
                store().record("income", "uid", to.get("uid"), "sum", String.valueOf(sum), "from", from.get("uid"), "note", "通话");
            }
        }
        return "ok";
    }

    /** An appeal against a voice check's verdict (the id path that the verdict names): the text the app shows. */
    static String review(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "请先登录";
        store().record("appeals", "uid", me.get("uid"), "id", r.get("id"));
        return "申诉已提交（" + r.get("id") + "），工作人员将在24小时内复核";
    }

    /** A page of the caller's calls, newest first; home/calls.week.jsp: of this week (type week) or the week before. */
    static String calls(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "[]";
        String uid = me.get("uid");
        long from = 0, to = Long.MAX_VALUE;
        if (r.path.equals("home/calls.week.jsp")) {
            Calendar monday = Calendar.getInstance();
            monday.setFirstDayOfWeek(Calendar.MONDAY);
            monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            monday.set(Calendar.HOUR_OF_DAY, 0);
            monday.set(Calendar.MINUTE, 0);
            monday.set(Calendar.SECOND, 0);
            monday.set(Calendar.MILLISECOND, 0);
            if (monday.getTimeInMillis() > System.currentTimeMillis()) monday.add(Calendar.DATE, -7);
            from = monday.getTimeInMillis();
            if (!r.get("type").equals("week")) {
                to = from;
                from -= 7 * 86400000L;
            }
        }
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> c : store().list("calls")) {
            boolean caller = uid.equals(c.get("from"));
            if (!caller && !uid.equals(c.get("to")) || "yes".equals(c.get(caller ? "del_from" : "del_to"))) continue;
            long t = Long.parseLong(c.get("time"));
            if (t >= from && t < to) mine.add(0, c);
        }
        int page = Math.max(1, Store.num(r.get("page")));
        List<String> rows = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
            Map<String, String> c = mine.get(i);
            boolean caller = uid.equals(c.get("from"));
            Map<String, String> u = store().users.get(caller ? c.get("to") : c.get("from"));
            int s = Store.num(c.get("seconds"));
            String state = c.get("state"), res;
            if (state.equals("chat")) res = "通话中";
            else if (s > 0) res = "通话" + String.format("%02d:%02d", s / 60, s % 60) + (caller ? "，花费" : "，收入") + c.get("sum") + "聊币";
            else if (state.equals("refuse")) res = caller ? "对方已拒接" : "已拒接";
            else if (state.equals("cancel")) res = caller ? "已取消" : "未接来电";
            else res = "未接通";
            rows.add(Json.obj("uid", u.get("uid"), "gender", u.get("gender"), "age", u.get("age"), "nick", u.get("nick"),
                    "head", Hall.head(u, r), "time", new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(c.get("time")))),
                    "address", u.get("address"), "chat_res", res,
                    "style", state.equals("chat") ? "chatting" : (caller ? "caller" : "called") + (s > 0 ? "1" : "0"), "t", c.get("time")));
        }
        return Json.arr(rows);
    }

    /** Deletes, on the caller's side only, its calls with uid2 made at that time (a row's t). */
    static String del(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "login";
        int n = 0;
        for (Map<String, String> c : store().list("calls")) {
            if (!c.get("time").equals(r.get("time"))) continue;
            if (me.get("uid").equals(c.get("from")) && r.get("uid2").equals(c.get("to"))) c.put("del_from", "yes");
            else if (me.get("uid").equals(c.get("to")) && r.get("uid2").equals(c.get("from"))) c.put("del_to", "yes");
            else continue;
            n++;
        }
        return n > 0 ? "ok" : "no such call";
    }

    /** The finish screen's tags: praise for the other side of a caller or of a callee, and the report reasons. */
    static String tags(Req r) {
        return Json.obj("good", r.get("role").equals("caller") ? GOOD_CALLED : GOOD_CALLER, "bad", BAD);
    }

    /**
     * The finish screen's rating of uid by uid2 (the sender): on their latest call, rate (good|bad), reason and
     * remark; black=true also blocks uid ("blacks", as user/black.jsp keeps it).
     */
    static String report(Req r) {
        Map<String, String> me = r.me();
        if (me == null || !me.get("uid").equals(r.get("uid2"))) return "login";
        String peer = r.get("uid");
        Map<String, String> c = null;
        for (Map<String, String> x : store().list("calls")) {
            if (x.get("from").equals(r.get("uid2")) && x.get("to").equals(peer) || x.get("to").equals(r.get("uid2")) && x.get("from").equals(peer)) c = x;
        }
        if (c == null) return "no such call";
        c.put("rate", r.get("type"));
        c.put("reason", r.get("reason").replaceAll(",$", ""));
        c.put("remark", r.get("remark"));
        if (r.get("black").equals("true")) {
            boolean had = false;
            for (Map<String, String> b : store().list("blacks")) had |= b.get("from").equals(r.get("uid2")) && b.get("to").equals(peer);
            if (!had) store().record("blacks", "from", r.get("uid2"), "to", peer);
        }
        return "ok";
    }

    /** 无法接通？: why a call may not get through, with what the caller has. */
    static String no(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        String coins = u == null ? "" : "<p>您现在有" + u.get("coin") + "聊币。</p>";
        return "<html><head><meta charset='utf-8'><title>无法接通？</title></head><body><h3>无法接通？</h3>"
                + "<p>1. 对方不在线或正在通话中，请稍后再拨。</p><p>2. 聊币不足通话一分钟时无法呼叫，请先充值。</p>"
                + "<p>3. 请允许本应用使用麦克风。</p>" + coins + "</body></html>";
    }
}
