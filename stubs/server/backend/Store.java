// Part of the stand-in for the app's HTTP backend, which cannot be had: what the app sends, kept in memory, and a few seeded users.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Guarded by itself: Backend answers one request at a time inside synchronized (store). */
class Store {
    /** A user's fields and their values before the app sets any. */
    static final String[] DEFAULTS = {
            "sid", "", "phone", "", "password", "", "nick", "", "gender", "", "age", "", "star", "",
            "role", "user", "state", "ok", "reason", "", "say", "", "price_voice", "0", "address", "",
            "special", "", "rank", "0", "flash", "no", "chat", "no", "remark", "", "vip", "no", "svip", "no",
            "app_ring", "yes", "foreground", "no", "angel", "no", "new_talk", "0", "inviter", "0", "coin", "0",
            // one's own profile (Profile): texts, basic file, cover, voice introduction, states
            "introduce", "", "tag", "", "home_cover", "", "voice", "", "silent", "no", "phone_chat", "yes", "hide", "no",
            "year", "", "month", "", "day", "", "animal", "", "province", "", "city", "", "pid", "", "cid", "",
            "height", "", "job1", "", "job2", "", "degree", "", "salary", "", "marriage", "", "qq", "",
            // a host's flash (Visitors): free|super, when it ends and when the next free one may start (millis)
            "flash_type", "", "flash_end", "", "flash_free", ""};

    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    /** phone -> the last code and token issued to it */
    final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>();
    /** device aid -> when doc/first.jsp was first asked for it */
    final Map<String, Long> devices = new HashMap<>();
    /** letters: from, to, content, time (millis, also the letter's key), read (yes|no), item, id, remark, del_from, del_to (yes: deleted on that side) */
    final List<Map<String, String>> letters = new ArrayList<>();
    /**
     * Records that one job keeps and others read back, by name; each has an id and a time (see {@link #record}):
     * visits, likes and blacks {from, to}; photos {uid, url}; feeds {uid, item, title, content, latest};
     * calls {from, to, seconds, price, sum, state, rate}; gifts {from, to, gift, name, price, num, msg, way};
     * coins {uid, sum (signed), note}, a user's coin changes (a top-up also trade, way, fee); income {uid, sum (signed), from, note}, a host's;
     * refunds {uid, trade, way, total_fee, refund_fee, state}, refund requests of top-ups;
     * notices {title, content, url, bar (yes: on the hall's notice bar), text_ok}; notice_views {notice, uid};
     * notice_reads {uid, notice}, a bar notice closed; news {to, from, title, content, text_cancel, text_ok,
     * action_cancel, action_ok, read}, pop-up messages that letter/new.jsp hands out;
     * invites {uid, phone}; shares {uid}; clicks {uid (whose link), pf} on an invite link;
     * reds {uid, action (coin|income), amount, pf}, red packets owed for a share, credited by no one;
     * applies {uid, state}, host applications; roles {uid (main account), uid2 (its role account)};

     * covers {uid, url}, a user's page covers; voices {uid, vid, act, url ("key?seconds"), cover, remark};
     * cvalues {uid, num (signed), note}, contribution value a host spent (each earning in income gives one).
     */
    final Map<String, List<Map<String, String>>> lists = new HashMap<>();
    int record_id = 1;
    /** act/add.jsp records and mqtt/log.jsp uploads */
    final List<Map<String, String>> acts = new ArrayList<>(), logs = new ArrayList<>();
    /** the newest app version that update/check.jsp and login/check.jsp compare with: the manifest's versionCode, or a newer one given as -Dversion_code */
    int version_code = Integer.getInteger("version_code", 1);
    /** WeChat sign-in needs an app id registered with WeChat; none is, so login/wx.show.jsp hides the button */
    String wx_show = "no";
    /** the app id registered with WeChat that login/wx.conf.jsp hands out: none */
    String wx_appid = "";
    /** hosts that login/check.jsp hands to the app's Ping; none here */
    String ping = "";
    int next = 3001;
    final Random random = new Random();

    Store() {
        String[][] seed = {
                {"小雨", "girl", "22", "angel", "上海", "喜欢听歌，晚上常在线", "1.5", "声音甜美", "1", "no", "100"},
                {"晴天", "girl", "24", "angel", "杭州", "想找个人聊聊天", "2", "温柔", "2", "no", "100"},
                {"安安", "girl", "21", "angel", "成都", "爱笑的女孩运气不会太差", "1", "", "0", "yes", "100"},
                {"月亮", "girl", "26", "angel", "北京", "工作累了来聊会儿", "3", "知性", "3", "no", "100"},
                {"一一", "girl", "23", "angel", "广州", "晚安，好梦", "1.5", "", "0", "no", "100"},
                {"阿杰", "boy", "27", "angel", "深圳", "健身，旅行，摄影", "2", "阳光", "0", "no", "100"},
                {"北风", "boy", "30", "user", "南京", "随便看看", "0", "", "0", "no", "1000"},
                {"小鹿", "girl", "20", "user", "武汉", "新来的，请多关照", "0", "", "0", "no", "0"}};
        long now = System.currentTimeMillis();
        for (int i = 0; i < seed.length; i++) {
            String[] s = seed[i];
            String uid = String.valueOf(2001 + i);
            addAs(uid, "phone", "1380000" + uid, "password", "123456", "nick", s[0], "gender", s[1], "age", s[2],
                    "role", s[3], "address", s[4], "say", s[5], "price_voice", s[6], "special", s[7], "rank", s[8],
                    "flash", s[9], "coin", s[10], "time", String.valueOf(now - (seed.length - i) * 86400000L));
        }
    }

    /** A new user under the next free uid. */
    Map<String, String> add(String... kv) {
        while (users.containsKey(String.valueOf(next))) next++;
        return addAs(String.valueOf(next++), kv);
    }

    Map<String, String> addAs(String uid, String... kv) {
        Map<String, String> u = blank(uid);
        u.put("head", "img/head/" + uid + ".png");
        u.put("time", String.valueOf(System.currentTimeMillis()));
        for (int i = 0; i + 1 < kv.length; i += 2) u.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        users.put(uid, u);
        return u;
    }

    static Map<String, String> blank(String uid) {
        Map<String, String> u = new HashMap<>();
        for (int i = 0; i < DEFAULTS.length; i += 2) u.put(DEFAULTS[i], DEFAULTS[i + 1]);
        u.put("uid", uid);
        return u;
    }

    Map<String, String> byPhone(String phone) {
        if (phone.isEmpty()) return null;
        for (Map<String, String> u : users.values()) if (phone.equals(u.get("phone"))) return u;
        return null;
    }

    /** Issues a new session: the one before it is no longer valid. */
    String login(Map<String, String> u) {
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
        u.put("sid", sid);
        return sid;
    }

    /** The named list of records (see {@link #lists}). */
    List<Map<String, String>> list(String name) {
        return lists.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a record of these pairs, with a new id and the time, to the named list. */
    Map<String, String> record(String name, String... kv) {
        Map<String, String> m = new HashMap<>();
        m.put("id", String.valueOf(record_id++));
        m.put("time", String.valueOf(System.currentTimeMillis()));
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        list(name).add(m);
        return m;
    }

    /** Copies these request parameters, when sent, onto the user. */
    static void keep(Map<String, String> u, Req r, String... keys) {
        if (u == null) return;
        for (String k : keys) if (r.has(k)) u.put(k, r.get(k));
    }

    int unread(String uid) {
        int n = 0;
        for (Map<String, String> l : letters) if (uid.equals(l.get("to")) && "no".equals(l.get("read")) && !"yes".equals(l.get("del_to"))) n++;
        return n;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
