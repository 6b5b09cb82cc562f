// Part of the stand-in for the app's HTTP backend, which cannot be had: one's own profile: file, texts, tags, price, head, covers, photos and voice introduction.
package backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What is saved here stays in the user's fields (nick, introduce, tag, price_voice, head, home_cover, voice, the
 * basic file's fields, flash and silent), which user/info.jsp and the hall read, and in the shared lists
 * photos {uid, url}, covers {uid, url} and voices {uid, vid, act, url, cover, remark}.
 */
class Profile {
    /** words that file/update.introduce.jsp refuses (contact details the app keeps out of texts) */
    static final String[] BANNED = {"微信", "QQ号", "加我"};
    static final String[] BASIC = {"gender", "year", "month", "day", "animal", "star", "province", "city", "pid", "cid",
            "height", "job1", "job2", "degree", "salary", "marriage", "qq"};
    /** the columns that file/update.one.jsp changes one at a time */
    static final String[] ONE = {"nick", "introduce", "qq", "home_cover", "price_voice", "role", "app_ring", "phone_chat", "hide"};
    static final String BUCKET_VOICE = "brilatra-voice", BUCKET_RECORD = "brilatra-record";

    static void routes(Map<String, Backend.Api> m) {
        m.put("home/info.jsp", Profile::info);
        m.put("home/week.state.jsp", Profile::weekState);
        m.put("file/state.jsp", Profile::state);
        m.put("file/basic.get.jsp", Profile::basicGet);
        m.put("file/basic.set.jsp", Profile::basicSet);
        m.put("file/update.one.jsp", Profile::updateOne);
        m.put("file/update.introduce.jsp", Profile::updateIntroduce);
        m.put("file/tag.get.jsp", Profile::tagGet);
        m.put("file/tag.set.jsp", Profile::tagSet);
        m.put("file/price.max.jsp", Profile::priceMax);
        m.put("phone/save.jsp", Profile::phoneSave);
        m.put("home/head.update.jsp", Profile::headUpdate);
        m.put("home/cover.update.jsp", Profile::coverUpdate);
        m.put("user/home.cover.jsp", Profile::covers);
        m.put("user/home.cover.del.jsp", Profile::coverDel);
        m.put("photo/get.jsp", Profile::photos);
        m.put("photo/del.jsp", Profile::photoDel);
        m.put("oss/sig.jsp", Profile::sig);
        m.put("oss/check.jsp", Profile::ossCheck);
        m.put("voice/add.jsp", Profile::voiceAdd);
        m.put("call/conf.jsp", Profile::callConf);
        m.put("home/level.jsp", Profile::level);
        m.put("doc/level.jsp", Profile::level);
        m.put("doc/level.user.jsp", Profile::level);
        m.put("doc/level.angel.jsp", Profile::level);
    }

    static Store store() {
        return Backend.store;
    }

    /** The 我的 tab: the caller's own fields and counts from the shared lists; {} without a session. */
    static String info(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "{}";
        String uid = u.get("uid");
        boolean angel = u.get("role").equals("angel");
        String style = u.get("flash").equals("yes") ? "flash" : u.get("silent").equals("yes") ? "silent" : "free";
        int invited = 0;
        for (Map<String, String> v : store().users.values()) if (uid.equals(v.get("inviter"))) invited++;
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long today = day.getTimeInMillis();
        day.set(Calendar.DAY_OF_MONTH, 1);
        long month = day.getTimeInMillis();
        return Json.obj("head2", Hall.head(u, r), "head_state", headState(u), "nick", u.get("nick"), "say", Json.enc(u.get("say")),
                "sum", u.get("coin"), "income", sum("income", uid, 0).toPlainString(),
                "new_call", count("calls", "to", uid), "visitorNum", count("visits", "to", uid),
                "new_gift", count("gifts", "to", uid), "likeNum", count("likes", "to", uid),
                "state_style", style, "state_text", style.equals("flash") ? "放电中" : style.equals("silent") ? "免打扰中" : "空闲",
                "role", u.get("role"), "level_img", levelImg(u, r), "gender", u.get("gender"), "price_voice", u.get("price_voice"),
                "invite_text", invited == 0 ? "邀请好友得聊币" : "已邀请" + invited + "人", "red", "no",
                "set_text", angel ? "接听设置" : "", "apply_text", !angel && u.get("gender").equals("girl") ? "申请认证" : "",
                "svip", u.get("svip"), "score_day", Visitors.text(Visitors.score(uid, today)),
                "score_month", Visitors.text(Visitors.score(uid, month)), "score_day_text", "今日收益", "score_month_text", "本月收益",
                "level_num", "LV" + u.get("rank"), "level_text", "等级说明", "price_num", u.get("price_voice") + "元/分钟", "price_text", "点击修改");
    }

    /** Turns flash or silent on or off for the caller. */
    static String weekState(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "logout";
        String state = r.get("state");
        if (!state.equals("flash") && !state.equals("silent")) return "no";
        u.put(state, r.get("act").equals("on") ? "yes" : "no");
        return "ok";
    }

    /** FileActivity's rows, and ChatSetActivity's switches and their remarks. */
    static String state(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return "{}";
        return Json.obj("head", Hall.head(u, r), "head_state", headState(u).equals("ok") ? "" : "未上传",
                "phone", u.get("phone").isEmpty() ? "未绑定" : u.get("phone"), "role", u.get("role"), "role_text", roleText(u),
                "introduce", Json.enc(u.get("introduce")), "tag", Json.enc(u.get("tag")), "price_voice", u.get("price_voice") + "元/分钟",
                "app_ring", u.get("app_ring"), "phone_chat", u.get("phone_chat"), "hide", u.get("hide"),
                "ring_yes", "来电时响铃", "ring_no", "来电时不响铃", "phone_yes", "接听语音电话", "phone_no", "不接听语音电话");
    }

    static String basicGet(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return "{}";
        List<Object> kv = new ArrayList<>(List.of("nick", u.get("nick")));
        for (String k : BASIC) kv.addAll(List.of(k, u.get(k)));
        kv.addAll(List.of("introduce", Json.enc(u.get("introduce")), "role", u.get("role"),
                "level_angel", u.get("role").equals("angel") ? u.get("rank") : "0"));
        return Json.obj(kv.toArray());
    }

    /** The whole basic file; an empty nick keeps the one before, and age, address, birthday and job follow year, city, day and job1. */
    static String basicSet(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "logout";
        Store.keep(u, r, BASIC);
        Store.keep(u, r, "introduce");
        String nick = r.get("nick").trim();
        if (!nick.isEmpty() && nick.length() <= 10) u.put("nick", nick);
        int year = Store.num(u.get("year"));
        if (year > 1900) u.put("age", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - year));
        if (!u.get("city").isEmpty()) u.put("address", u.get("city"));
        if (!u.get("day").isEmpty()) u.put("birthday", u.get("year") + "-" + u.get("month") + "-" + u.get("day"));
        if (!u.get("job1").isEmpty()) u.put("job", u.get("job1") + "/" + u.get("job2"));
        return "ok";
    }

    /** One column; the answer is shown to the user: "ok" or a text with 成功, else the reason. */
    static String updateOne(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "请重新登录";
        String colum = r.get("colum"), content = r.get("content").trim();
        if (!List.of(ONE).contains(colum)) return "不能修改此项";
        if (colum.equals("nick")) {
            if (content.isEmpty()) return "昵称不能为空";
            if (content.length() > 10) return "昵称不能超过10个字符";
        }
        if (colum.equals("introduce") && banned(content)) return "操作失败，内容中含有违禁词";
        if (colum.equals("role") && !content.equals("user")) return "不能修改此项";
        if (colum.equals("role")) u.put("angel", "no"); // 不再提示: login/check.jsp stops reminding of the application
        if (colum.equals("price_voice")) {
            BigDecimal p;
            try {
                p = new BigDecimal(content);
            } catch (NumberFormatException e) {
                return "价格不正确";
            }
            if (p.compareTo(new BigDecimal(min(u))) < 0 || p.compareTo(new BigDecimal(max(u))) > 0) {
                return "您当前等级可设置" + min(u) + "到" + max(u) + "元/分钟";
            }
            content = p.stripTrailingZeros().toPlainString();
            u.put(colum, content);
            return "保存成功，通话价格为" + content + "元/分钟";
        }
        u.put(colum, content);
        return "ok";
    }

    static String updateIntroduce(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "logout";
        String content = r.get("content").trim();
        if (banned(content)) return "no";
        u.put("introduce", content);
        return "ok";
    }

    /** The caller's tags and the suggested ones (each host's tags first, then a few of the stand-in's own). */
    static String tagGet(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return "{}";
        List<String> suggested = new ArrayList<>(List.of("温柔", "幽默", "爱笑", "声音好听", "会聊天", "夜猫子"));
        for (Map<String, String> v : store().users.values()) {
            for (String t : v.get("tag").split(",")) if (!t.isEmpty() && !suggested.contains(t) && suggested.size() < 12) suggested.add(t);
        }
        return Json.obj("tag", u.get("tag"), "tag2", String.join(",", suggested));
    }

    /** At most six tags are kept. */
    static String tagSet(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "logout";
        List<String> tags = new ArrayList<>();
        for (String t : r.get("tag").split(",")) if (!t.trim().isEmpty() && tags.size() < 6) tags.add(t.trim());
        u.put("tag", String.join(",", tags));
        return "ok";
    }

    /** The range of prices the caller's level allows. */
    static String priceMax(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return "{}";
        String remark = "价格范围随等级提高：当前可设置<font color='#ff0000'>" + min(u) + "-" + max(u) + "元/分钟</font>，"
                + "<a href='brilatra://com.brilatra.Web?url=" + r.base + "home/level.jsp'>查看等级说明</a>";
        return Json.obj("price", u.get("price_voice") + "元/分钟", "min", min(u), "max", max(u), "role", u.get("role"),
                "level", u.get("rank"), "role_text", roleText(u), "remark", Json.enc(remark));
    }

    static String min(Map<String, String> u) {
        return u.get("role").equals("angel") ? "0.5" : "0";
    }

    static String max(Map<String, String> u) {
        return u.get("role").equals("angel") ? String.valueOf(1 + Store.num(u.get("rank"))) : "0";
    }

    /** Binds a new phone after the code that code/sms.jsp sent to it: {code, text}. */
    static String phoneSave(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return Json.obj("code", "logout", "text", "请重新登录");
        String phone = r.get("phone");
        Map<String, String> other = store().byPhone(phone);
        if (other != null && other != u) return Json.obj("code", "no", "text", "此手机号已绑定其他账号");
        if (r.get("code").isEmpty() || !r.get("code").equals(store().codes.get(phone))) {
            return Json.obj("code", "no", "text", "验证码不正确");
        }
        store().codes.remove(phone);
        u.put("phone", phone);
        return Json.obj("code", "ok", "text", "手机绑定成功");
    }

    /** The head picture do/photo.jsp took for the caller. */
    static String headUpdate(Req r) {
        Map<String, String> u = r.me();
        if (u == null || r.get("url").isEmpty()) return "no";
        u.put("head", r.get("url"));
        return "ok";
    }

    static String coverUpdate(Req r) {
        Map<String, String> u = r.me();
        if (u == null || r.get("url").isEmpty()) return "no";
        cover(u, r.base + r.get("url"));
        return "ok";
    }

    /** A new cover: the user's home_cover, and one more of their covers. */
    static void cover(Map<String, String> u, String url) {
        u.put("home_cover", url);
        store().record("covers", "uid", u.get("uid"), "url", url);
    }

    /** A page (30 a page) of a user's covers, newest first: [{id, url}]. */
    static String covers(Req r) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> c : store().list("covers")) if (c.get("uid").equals(r.get("uid"))) rows.add(0, Json.obj("id", c.get("id"), "url", c.get("url")));
        int page = Math.max(1, Store.num(r.get("page")));
        return Json.arr(rows.subList(Math.min(rows.size(), (page - 1) * 30), Math.min(rows.size(), page * 30)));
    }

    /** Deletes one of the caller's covers; the page's cover goes with it. */
    static String coverDel(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "no";
        for (Iterator<Map<String, String>> i = store().list("covers").iterator(); i.hasNext(); ) {
            Map<String, String> c = i.next();
            if (c.get("id").equals(r.get("id")) && c.get("uid").equals(u.get("uid"))) {
                i.remove();
                if (c.get("url").equals(u.get("home_cover"))) u.put("home_cover", "");
                return "ok";
            }
        }
        return "no";
    }

    /** A user's photos, in the order user/info.jsp lists them: [{id, url}]. */
    static String photos(Req r) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> p : store().list("photos")) if (p.get("uid").equals(r.get("uid"))) rows.add(Json.obj("id", p.get("id"), "url", p.get("url")));
        return Json.arr(rows);
    }

    static String photoDel(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "no";
        boolean gone = store().list("photos").removeIf(p -> p.get("id").equals(r.get("id")) && p.get("uid").equals(u.get("uid")));
        return gone ? "ok" : "no";
    }

    /** The OSS SDK's custom signer: {signature} for the string to sign in content. */
    static String sig(Req r) {
        Oss.start();
        return Json.obj("signature", r.get("content").isEmpty() ? "" : Oss.sign(r.get("content")));
    }

    /** After the upload: {id, code, msg}; "ok" once the object is in the store. */
    static String ossCheck(Req r) {
        String key = r.get("voice");
        if (key.isEmpty() || !Files.files.containsKey(key)) return Json.obj("id", "", "code", "no", "msg", "没有收到录音，请重新上传");
        return Json.obj("id", key, "code", "ok", "msg", "");
    }

    /**
     * A voice: act=save makes it the caller's voice introduction (url "key?seconds"), act=add is a voice post of the
     * feed, whose entry feed/add.jsp makes; both are kept as voices.
     */
    static String voiceAdd(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "logout";
        if (r.get("url").isEmpty() || r.get("url").startsWith("?")) return "no";
        if (r.get("act").equals("save")) u.put("voice", r.get("url"));
        store().record("voices", "uid", u.get("uid"), "vid", r.get("id"), "act", r.get("act"), "url", r.get("url"),
                "cover", r.get("cover"), "remark", r.get("remark"));
        return "ok";
    }

    /** Where voices and call recordings go: the OSS stand-in and its buckets. */
    static String callConf(Req r) {
        return Json.obj("endpoint", Oss.endpoint(r), "bucket_voice", BUCKET_VOICE,
                "bucket_record", BUCKET_RECORD);
    }

    /** The level pages (the app adds uid, gender and role): the levels, the reader's own marked. */
    static String level(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        boolean angel = r.path.endsWith("angel.jsp") || r.path.startsWith("home/") || u != null && u.get("role").equals("angel");
        StringBuilder b = new StringBuilder("<html><head><meta charset='utf-8'><title>等级说明</title></head><body><h3>")
                .append(angel ? "主播等级" : "用户等级").append("</h3>");
        if (u != null) b.append("<p>").append(u.get("nick")).append("，您当前等级：LV").append(u.get("rank")).append("</p>");
        b.append("<table>");
        for (int i = 0; i <= 3; i++) {
            b.append("<tr><td>LV").append(i).append("</td><td>")
                    .append(angel ? "通话价格最高" + (1 + i) + "元/分钟" : "累计充值" + (i * 100) + "元").append("</td></tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    static String headState(Map<String, String> u) {
        return u.get("head").startsWith("img/head/") ? "no" : "ok";
    }

    static String roleText(Map<String, String> u) {
        return u.get("role").equals("angel") ? "主播 LV" + u.get("rank") : "普通用户";
    }

    static String levelImg(Map<String, String> u, Req r) {
        return r.base + "img/level/" + u.get("rank") + ".png";
    }

    static boolean banned(String text) {
        for (String w : BANNED) if (text.contains(w)) return true;
        return false;
    }

    static int count(String list, String key, String uid) {
        int n = 0;
        for (Map<String, String> m : store().list(list)) if (uid.equals(m.get(key))) n++;
        return n;
    }

    /** The sum of the uid's records of the list since a time. */
    static BigDecimal sum(String list, String uid, long since) {
        BigDecimal s = BigDecimal.ZERO;
        for (Map<String, String> m : store().list(list)) {
            if (!uid.equals(m.get("uid")) || Long.parseLong(m.get("time")) < since) continue;
            try {
                s = s.add(new BigDecimal(m.get("sum")));
            } catch (RuntimeException e) {
                // a record without a sum counts as none
            }
        }
        return s;
    }
}
