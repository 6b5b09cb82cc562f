// Part of the stand-in for the app's HTTP backend, which cannot be had: visitors, likers, bad reviews, score, contribution value and flash.
package backend;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the shared records "visits" and "likes" {from, to} (user/visit.jsp, user/like.jsp), "calls" {from (caller), to,
 * rate, reason, remark} (rated by the finish screen), and "income" {uid, sum, from, note, remark}: a host's score is the
 * sum of its earnings (the positive income records: calls, gifts, rewards), and each earning gives one point of
 * contribution value (贡献值). Writes "cvalues" {uid, num (signed), note}, the points spent on super flash.
 * A host's flash is the user field flash (yes|no), with flash_type (free|super), flash_end (millis) and flash_free
 * (millis from when the next free flash may start); a timer turns flash off at flash_end.
 */
class Visitors {
    static final int PAGE_SIZE = 20;
    /** a free flash: its minutes, and the minutes from its start until the next one may start */
    static final int FREE_MINUTES = 30, FREE_EVERY = 60;
    /** the minutes of super flash that one point of contribution value buys (FlashActivity shows number*30) */
    static final int SUPER_MINUTES = 30;
    static final Timer timer = new Timer("flash", true);

    static void routes(Map<String, Backend.Api> m) {
        m.put("home/visitor.jsp", Visitors::visitors);
        m.put("home/liker.jsp", Visitors::likers);
        m.put("home/liker.del.jsp", Visitors::likerDel);
        m.put("home/bad.jsp", Visitors::bad);
        m.put("home/score.conf.jsp", Visitors::scoreConf);
        m.put("home/score.day.jsp", Visitors::scoreDay);
        m.put("home/score.month.jsp", Visitors::scoreMonth);
        m.put("home/cvalue.jsp", Visitors::cvalues);
        m.put("doc/cvalue.jsp", Visitors::cvalueDoc);
        m.put("flash/info.jsp", Visitors::flashInfo);
        m.put("flash/free.jsp", Visitors::flashFree);
        m.put("flash/super.jsp", Visitors::flashSuper);
    }

    static Store store() {
        return Backend.store;
    }

    /** Who visited uid, each visitor once at the latest visit, newest first: {uid, head, nick, time}. */
    static String visitors(Req r) {
        List<String> rows = new ArrayList<>(), seen = new ArrayList<>();
        for (Map<String, String> v : newest("visits")) {
            Map<String, String> u = store().users.get(v.get("from"));
            if (!r.get("uid").equals(v.get("to")) || u == null || seen.contains(u.get("uid"))) continue;
            seen.add(u.get("uid"));
            rows.add(Json.obj("uid", u.get("uid"), "head", Hall.head(u, r), "nick", u.get("nick"), "time", time("MM-dd HH:mm", v)));
        }
        return Json.arr(page(rows, r, PAGE_SIZE));
    }

    /** Who likes the caller, newest first: {uid, head, nick, age, gender, address}. */
    static String likers(Req r) {
        Map<String, String> me = r.me();
        List<String> rows = new ArrayList<>();
        for (Map<String, String> l : newest("likes")) {
            Map<String, String> u = store().users.get(l.get("from"));
            if (me == null || !me.get("uid").equals(l.get("to")) || u == null) continue;
            rows.add(Json.obj("uid", u.get("uid"), "head", Hall.head(u, r), "nick", u.get("nick"), "age", u.get("age"),
                    "gender", u.get("gender"), "address", u.get("address")));
        }
        return Json.arr(page(rows, r, PAGE_SIZE));
    }

    /** uid takes uid2 off its likers: the like of uid2 for uid goes. The app reads no answer. */
    static String likerDel(Req r) {
        Map<String, String> me = r.me();
        if (me == null || !me.get("uid").equals(r.get("uid"))) return "login";
        boolean gone = store().list("likes").removeIf(l -> r.get("uid2").equals(l.get("from")) && r.get("uid").equals(l.get("to")));
        return gone ? "ok" : "no";
    }

    /**
     * The bad ratings of uid's calls, newest first: a host (role angel) is rated by its callers, a user by the hosts it
     * called. {uid, nick, head, level_img, time, res (the reasons), remark}, of the one who rated.
     */
    static String bad(Req r) {
        boolean host = r.get("role").equals("angel");
        List<String> rows = new ArrayList<>();
        for (Map<String, String> c : newest("calls")) {
            if (!"bad".equals(c.get("rate")) || !r.get("uid").equals(c.get(host ? "to" : "from"))) continue;
            Map<String, String> u = store().users.get(c.get(host ? "from" : "to"));
            if (u == null) continue;
            String reason = c.get("reason") == null || c.get("reason").isEmpty() ? "差评" : c.get("reason");
            rows.add(Json.obj("uid", u.get("uid"), "nick", u.get("nick"), "head", Hall.head(u, r), "level_img", Profile.levelImg(u, r),
                    "time", time("yyyy-MM-dd HH:mm", c), "res", reason, "remark", c.get("remark") == null ? "" : c.get("remark")));
        }
        return Json.arr(page(rows, r, PAGE_SIZE));
    }

    /** The headers of the day's score (title, content: date, or today) and of the month's (title2, content2), of uid; plain texts (readHTML shows only links). */
    static String scoreConf(Req r) {
        String uid = r.get("uid");
        long[] day = day(r.get("date"));
        String date = day == null ? r.get("date") : new SimpleDateFormat("yyyy-MM-dd").format(new Date(day[0]));
        List<Map<String, String>> today = day == null ? new ArrayList<Map<String, String>>() : earnings(uid, day[0], day[1]);
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(day("")[0]);
        month.set(Calendar.DAY_OF_MONTH, 1);
        List<Map<String, String>> all = earnings(uid, month.getTimeInMillis(), Long.MAX_VALUE);
        String rule = "通话、礼物和打赏的收益计入积分，积分决定主播等级，点右上角的说明查看等级。";
        return Json.obj("title", r.get("date").isEmpty() ? "今日积分" : date + " 积分",
                "content", Json.enc(day == null ? "日期不正确：" + date
                        : date + " 共" + today.size() + "笔收益，积分 " + text(score(today)) + "\n" + rule),
                "title2", "本月积分",
                "content2", Json.enc(new SimpleDateFormat("yyyy年M月").format(month.getTime()) + "累计积分 " + text(score(all))
                        + "，点某一天查看当天明细。\n" + rule));
    }

    /** The caller's earnings of the date (yyyy-MM-dd; today when none), oldest first: {num, score, time, remark}. */
    static String scoreDay(Req r) {
        Map<String, String> me = r.me();
        long[] day = day(r.get("date"));
        List<String> rows = new ArrayList<>();
        if (me != null && day != null) {
            for (Map<String, String> x : earnings(me.get("uid"), day[0], day[1])) {
                Map<String, String> from = store().users.get(x.get("from") == null ? "" : x.get("from"));
                String remark = x.get("note") + (from == null ? ""
                        : " · <a href='brilatra://com.brilatra.UserActivity?uid=" + from.get("uid") + "'>" + from.get("nick") + "</a>")
                        + (x.get("remark") == null || x.get("remark").isEmpty() ? "" : " " + x.get("remark"));
                rows.add(Json.obj("num", rows.size() + 1, "score", "+" + x.get("sum"), "time", time("HH:mm", x), "remark", remark));
            }
        }
        return Json.arr(page(rows, r, PAGE_SIZE));
    }

    /** uid's days of this month with earnings, newest first: {score, date, text, uid}; one page of 32. */
    static String scoreMonth(Req r) {
        String uid = r.get("uid");
        List<String> rows = new ArrayList<>();
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(day("")[0]);
        int month = d.get(Calendar.MONTH);
        while (d.get(Calendar.MONTH) == month) {
            long from = d.getTimeInMillis();
            d.add(Calendar.DAY_OF_MONTH, 1);
            List<Map<String, String>> e = earnings(uid, from, d.getTimeInMillis());
            d.add(Calendar.DAY_OF_MONTH, -2);
            if (e.isEmpty()) continue;
            rows.add(Json.obj("score", text(score(e)), "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(from)),
                    "text", e.size() + "笔收益", "uid", uid));
        }
        return Json.arr(page(rows, r, 32));
    }

    /** The caller's contribution value log, newest first, each with the value after it: {name, remark, sum, num, time}. */
    static String cvalues(Req r) {
        Map<String, String> me = r.me();
        List<String> rows = new ArrayList<>();
        int sum = 0;
        for (Map<String, String> x : me == null ? new ArrayList<Map<String, String>>() : cvalueLog(me.get("uid"))) {
            boolean spent = x.containsKey("num");
            int num = spent ? Store.num(x.get("num")) : 1;
            sum += num;
            Map<String, String> from = spent ? null : store().users.get(x.get("from") == null ? "" : x.get("from"));
            String name = x.get("note") + (from == null ? ""
                    : " · <a href='brilatra://com.brilatra.UserActivity?uid=" + from.get("uid") + "'>" + from.get("nick") + "</a>");
            String remark = spent ? "放电" + (-num * SUPER_MINUTES) + "分钟" : "收益" + x.get("sum");
            rows.add(0, Json.obj("name", name, "remark", remark, "sum", sum, "num", num, "time", time("yyyy-MM-dd HH:mm", x)));
        }
        return Json.arr(page(rows, r, PAGE_SIZE));
    }

    /** 如何获得贡献值 (the Web screen adds uid, gender and role): the rules, and the reader's own value. */
    static String cvalueDoc(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        return "<html><head><meta charset='utf-8'><title>如何获得贡献值</title></head><body><h3>如何获得贡献值</h3>"
                + (u == null ? "" : "<p>" + u.get("nick") + "，您当前的贡献值：" + cvalue(u.get("uid")) + "</p>")
                + "<p>每收到一笔通话、礼物或打赏的收益，得1点贡献值。</p><p>超级放电每用1点贡献值，放电" + SUPER_MINUTES
                + "分钟。</p><p>免费放电每" + FREE_EVERY + "分钟可用一次，每次" + FREE_MINUTES + "分钟。</p></body></html>";
    }

    /** The caller's flash: {state_style, state_text, rank1, cvalue, flash_time, second (<=0: minus the seconds until a free flash)}. */
    static String flashInfo(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return "{}";
        boolean flash = u.get("flash").equals("yes"), silent = u.get("silent").equals("yes");
        boolean sup = flash && u.get("flash_type").equals("super");
        long now = System.currentTimeMillis(), free = u.get("flash_free").isEmpty() ? 0 : Long.parseLong(u.get("flash_free"));
        long second = free > now ? -((free - now + 999) / 1000) : Math.min(86400, 1 + (now - free) / 1000);
        String end = u.get("flash_end").isEmpty() ? "" : new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(u.get("flash_end"))));
        return Json.obj("state_style", sup ? "super-flash" : flash ? "flash" : silent ? "silent" : "free",
                "state_text", sup ? "超级放电中" : flash ? "放电中" : silent ? "免打扰中" : "空闲",
                "rank1", "第" + rank(u) + "名", "cvalue", cvalue(u.get("uid")),
                "flash_time", flash && !end.isEmpty() ? "放电至" + end : "", "second", second);
    }

    /** A free flash of FREE_MINUTES, once every FREE_EVERY minutes: {text}. */
    static String flashFree(Req r) {
        Map<String, String> u = host(r);
        if (u == null) return Json.obj("text", "只有登录的主播可以放电");
        long now = System.currentTimeMillis();
        if (!u.get("flash_free").isEmpty() && Long.parseLong(u.get("flash_free")) > now) {
            return Json.obj("text", "免费放电还在冷却中，请稍后再来");
        }
        u.put("flash_free", String.valueOf(now + FREE_EVERY * 60000L));
        return Json.obj("text", "放电成功，放电至" + flash(u, "free", FREE_MINUTES));
    }

    /** A super flash: SUPER_MINUTES for each point of contribution value spent: {text}. */
    static String flashSuper(Req r) {
        Map<String, String> u = host(r);
        if (u == null) return Json.obj("text", "只有登录的主播可以放电");
        int n = Store.num(r.get("cvalue"));
        if (n <= 0) return Json.obj("text", "请选择要使用的贡献值");
        if (n > cvalue(u.get("uid"))) return Json.obj("text", "对不起，您的贡献值不足");
        store().record("cvalues", "uid", u.get("uid"), "num", String.valueOf(-n), "note", "超级放电");
        return Json.obj("text", "超级放电成功，用去" + n + "个贡献值，放电至" + flash(u, "super", n * SUPER_MINUTES));
    }

    /** The signed-in host that uid names, else null. */
    static Map<String, String> host(Req r) {
        Map<String, String> me = r.me();
        return me != null && me.get("uid").equals(r.get("uid")) && me.get("role").equals("angel") ? me : null;
    }

    /** Turns u's flash on, or lengthens it, by minutes; a timer turns it off at its end. Answers the end, HH:mm. */
    static String flash(final Map<String, String> u, String type, int minutes) {
        long now = System.currentTimeMillis();
        long from = u.get("flash").equals("yes") && !u.get("flash_end").isEmpty() ? Math.max(now, Long.parseLong(u.get("flash_end"))) : now;
        final String end = String.valueOf(from + minutes * 60000L);
        u.put("flash", "yes");
        u.put("flash_type", type);
        u.put("flash_end", end);
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (store()) {
                    if (end.equals(u.get("flash_end"))) u.put("flash", "no");
                }
            }
        }, from + minutes * 60000L - now);
        return new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(end)));
    }

    /** u's place in the hall's list of hosts, in the hall's order (Hall.order). */
    static int rank(Map<String, String> u) {
        int n = 1;
        for (Map<String, String> h : store().users.values()) {
            if (h != u && h.get("role").equals("angel") && h.get("state").equals("ok") && Hall.order(h, u, "angel") < 0) n++;
        }
        return n;
    }

    /** uid's earnings from calls, gifts and rewards (positive income records) in [from, to), oldest first. */
    static List<Map<String, String>> earnings(String uid, long from, long to) {
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> x : store().list("income")) {
            long t = Long.parseLong(x.get("time"));
            if (uid.equals(x.get("uid")) && t >= from && t < to && money(x.get("sum")).signum() > 0) all.add(x);
        }
        return sorted(all);
    }

    /** The score of these earnings, and of uid's since a time (home/info.jsp's score_day and score_month). */
    static BigDecimal score(List<Map<String, String>> earnings) {
        BigDecimal s = BigDecimal.ZERO;
        for (Map<String, String> x : earnings) s = s.add(money(x.get("sum")));
        return s;
    }

    static BigDecimal score(String uid, long since) {
        return score(earnings(uid, since, Long.MAX_VALUE));
    }

    /** uid's earnings (one point each) and spendings ("cvalues"), oldest first. */
    static List<Map<String, String>> cvalueLog(String uid) {
        List<Map<String, String>> all = earnings(uid, 0, Long.MAX_VALUE);
        for (Map<String, String> x : store().list("cvalues")) if (uid.equals(x.get("uid"))) all.add(x);
        return sorted(all);
    }

    static int cvalue(String uid) {
        int n = 0;
        for (Map<String, String> x : cvalueLog(uid)) n += x.containsKey("num") ? Store.num(x.get("num")) : 1;
        return n;
    }

    /** [start, end) of the day yyyy-MM-dd, today when empty; null when it is no date. */
    static long[] day(String date) {
        Calendar c = Calendar.getInstance();
        if (!date.isEmpty()) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                f.setLenient(false);
                c.setTime(f.parse(date));
            } catch (ParseException e) {
                return null;
            }
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new long[]{start, c.getTimeInMillis()};
    }

    /** The named records, newest first. */
    static List<Map<String, String>> newest(String list) {
        List<Map<String, String>> all = sorted(new ArrayList<>(store().list(list)));
        Collections.reverse(all);
        return all;
    }

    /** By time, then by id: oldest first. */
    static List<Map<String, String>> sorted(List<Map<String, String>> all) {
        Collections.sort(all, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                int c = Long.compare(Long.parseLong(a.get("time")), Long.parseLong(b.get("time")));
                return c != 0 ? c : Integer.compare(Store.num(a.get("id")), Store.num(b.get("id")));
            }
        });
        return all;
    }

    static List<String> page(List<String> rows, Req r, int size) {
        int page = Math.max(1, Store.num(r.get("page")));
        return rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size));
    }

    static BigDecimal money(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    static String text(BigDecimal b) {
        return b.stripTrailingZeros().toPlainString();
    }

    static String time(String format, Map<String, String> x) {
        return new SimpleDateFormat(format).format(new Date(Long.parseLong(x.get("time"))));
    }
}
