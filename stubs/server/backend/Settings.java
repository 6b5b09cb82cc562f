// Part of the stand-in for the app's HTTP backend, which cannot be had: settings: privacy, shield, blacklist, week, who, set items, power, log off, cancel, suggestion, help and update.
package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What it keeps: the shared lists secrets {from, to} (to is on from's 隐身名单, which SecretActivity and
 * ShieldActivity both show), shields {from, to, item, id} (the ids ShieldAddActivity collected for to),
 * blacks {from, to} (from blocked to), suggests {uid, content}, cancels {uid, how}, update_cancels {uid, version_code};
 * on the user: week (as week.update.jsp sent it), who_gender, who_province, who_city; state "del" once cancelled.
 * home/clear.jsp marks the caller's side of letters and calls deleted (del_from, del_to) and drops the caller's coins records.
 */
class Settings {
    static final int PAGE_SIZE = 20;
    static final String WEEK = "0,24|0,24|0,24|0,24|0,24|0,24|0,24";

    static void routes(Map<String, Backend.Api> m) {
        m.put("set/get.jsp", Settings::setGet);
        m.put("set/item.jsp", Settings::setItem);
        m.put("set/power.jsp", Settings::power);
        m.put("home/secret.info.jsp", Settings::secretInfo);
        m.put("home/secret.add.jsp", Settings::secretAdd);
        m.put("home/secret.del.jsp", Settings::secretDel);
        m.put("shield/uid.aid.jsp", Settings::uidAid);
        m.put("shield/add.jsp", Settings::shieldAdd);
        m.put("home/black.jsp", Settings::black);
        m.put("home/black.del.jsp", Settings::blackDel);
        m.put("home/clear.jsp", Settings::clear);
        m.put("week/week.get.long.jsp", Settings::weekGet);
        m.put("week/week.update.jsp", Settings::weekUpdate);
        m.put("week/who.get.jsp", Settings::whoGet);
        m.put("week/who.save.jsp", Settings::whoSave);
        m.put("login/log.off.jsp", Settings::logOff);
        m.put("cancel/note.jsp", Settings::page);
        m.put("cancel/notice.jsp", Settings::page);
        m.put("cancel/confirm.jsp", Settings::page);
        m.put("cancel/submit.jsp", Settings::cancelSubmit);
        m.put("more/suggest.jsp", Settings::suggest);
        m.put("doc/about.jsp", Settings::page);
        m.put("doc/help.jsp", Settings::page);
        m.put("doc/help.contact.jsp", Settings::page);
        m.put("update/get.jsp", Settings::updateGet);
        m.put("update/cancel.jsp", Settings::updateCancel);
        m.put("update/brilatra.apk", Settings::apk);
    }

    static Store store() {
        return Backend.store;
    }

    // ---------------- SetActivity: the device's setting guide, as XML ----------------

    /** The guide for this device: its brand and Android version, item "power" for the power-saving part. */
    static String setGet(Req r) {
        return guide(r.get("brand"), r.get("version"), r.get("item"));
    }

    /** The guide of one fixed entry such as "vivo-7-power" or "huawei-11.pop": brand-version[-part]. */
    static String setItem(Req r) {
        String[] a = r.get("item").split("[-.]", 3);
        String part = r.get("item").endsWith("power") ? "power" : r.get("item").endsWith("pop") ? "pop" : "";
        return guide(a[0], a.length > 1 ? a[1] : "", part);
    }

    /**
     * A root with a title, then per step a title, a text and a button to the system's settings; SetURL.Visible hides
     * a step once the device reports it done ("overlay = yes gone"), and shows the ok line then.
     */
    static String guide(String brand, String version, String part) {
        String name = brand.isEmpty() ? "手机" : brand;
        StringBuilder x = new StringBuilder("<set title='" + (part.equals("power") ? "省电设置" : "权限设置") + "'>");
        x.append("<text><text>" + xml(name + " Android " + version) + " 为了不漏接来电，请按下面的步骤设置</text><size>14</size><color>#888888</color></text>");
        int n = 1;
        if (!part.equals("power")) {
            x.append(step(n++, "overlay", "开启悬浮窗权限", "在应用列表里找到本应用，打开“显示在其他应用的上层”",
                    "com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity"));
        }
        if (!part.equals("pop")) {
            x.append(step(n++, "battery", "关闭电池优化", "在电池优化里选择“不优化”，后台才不会被关闭",
                    "com.android.settings", "com.android.settings.Settings$HighPowerApplicationsActivity"));
        }
        if (name.equals("xiaomi") || name.equals("redmi")) {
            x.append("<title visible='auto = yes gone'>第" + n++ + "步：允许自启动</title>");
            x.append("<button visible='auto = yes gone'><text>去设置自启动</text><pkg>com.miui.securitycenter</pkg>"
                    + "<cls>com.miui.permcenter.autostart.AutoStartManagementActivity</cls></button>");
        }
        x.append("<ok visible='" + (part.equals("power") ? "battery" : "overlay") + " = no gone'><text>设置已完成</text><color>#33AA33</color></ok>");
        return x.append("</set>").toString();
    }

    static String step(int n, String type, String title, String text, String pkg, String cls) {
        String hide = " visible='" + type + " = yes gone'";
        return "<title" + hide + ">第" + n + "步：" + title + "</title>"
                + "<text" + hide + "><text>" + xml(text) + "</text></text>"
                + "<button" + hide + "><text>去" + title + "</text><pkg>" + pkg + "</pkg><cls>" + cls + "</cls>"
                + "<pkg2>com.android.settings</pkg2><cls2>com.android.settings.Settings</cls2></button>";
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    /** Power.show: the pop-up for a device in power-saving mode, its ok opening the power part of the guide. */
    static String power(Req r) {
        Map<String, String> u = r.me();
        String brand = u == null || u.getOrDefault("brand", "").isEmpty() ? "手机" : u.get("brand");
        return Json.obj("title", "省电模式已开启", "content", "检测到" + brand + "开启了省电模式，后台可能收不到来电，请关闭省电模式",
                "text_cancel", "以后再说", "text_ok", "去设置", "action_cancel", "",
                "action_ok", "brilatra://com.brilatra.SetActivity?item=power");
    }

    // ---------------- 隐身名单 (secret) and 屏蔽 (shield) ----------------

    /** A page of the users on the caller's list: {uid, nick, head, address}. */
    static String secretInfo(Req r) {
        Map<String, String> me = r.me();
        List<Map<String, String>> users = new ArrayList<>();
        if (me != null) {
            for (Map<String, String> s : store().list("secrets")) {
                Map<String, String> u = store().users.get(s.get("to"));
                if (me.get("uid").equals(s.get("from")) && u != null) users.add(u);
            }
        }
        List<String> rows = new ArrayList<>();
        for (Map<String, String> u : page(users, r)) {
            rows.add(Json.obj("uid", u.get("uid"), "nick", u.get("nick"), "head", Hall.head(u, r), "address", u.get("address")));
        }
        return Json.arr(rows);
    }

    /** {code, text}: code "ok" once uid2 is on the caller's list. */
    static String secretAdd(Req r) {
        Map<String, String> me = r.me();
        String to = r.get("uid2");
        if (me == null) return Json.obj("code", "logout", "text", "请先登录");
        if (!store().users.containsKey(to)) return Json.obj("code", "no", "text", "此用户不存在");
        if (to.equals(me.get("uid"))) return Json.obj("code", "no", "text", "不能添加自己");
        if (secret(me.get("uid"), to) != null) return Json.obj("code", "no", "text", "此用户已在隐身名单中");
        store().record("secrets", "from", me.get("uid"), "to", to);
        return Json.obj("code", "ok", "text", "已加入隐身名单，对方将看不到你");
    }

    /** Takes uid2 off the caller's list, with the ids shielded for it. */
    static String secretDel(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        for (String name : new String[]{"secrets", "shields"}) {
            for (Iterator<Map<String, String>> i = store().list(name).iterator(); i.hasNext(); ) {
                Map<String, String> s = i.next();
                if (me.get("uid").equals(s.get("from")) && r.get("uid2").equals(s.get("to"))) i.remove();
            }
        }
        return "ok";
    }

    static Map<String, String> secret(String from, String to) {
        for (Map<String, String> s : store().list("secrets")) if (from.equals(s.get("from")) && to.equals(s.get("to"))) return s;
        return null;
    }

    /** [{item, id}]: for uid=, that account's uid, phone and device (aid); for aid=, the accounts (uid, phone) seen on that device. */
    static String uidAid(Req r) {
        List<String> rows = new ArrayList<>();
        if (r.has("aid")) {
            for (Map<String, String> u : store().users.values()) {
                if (r.get("aid").isEmpty() || !r.get("aid").equals(u.get("aid"))) continue;
                rows.add(Json.obj("item", "uid", "id", u.get("uid")));
                rows.add(Json.obj("item", "phone", "id", u.get("phone")));
            }
        } else {
            Map<String, String> u = store().users.get(r.get("uid"));
            if (u != null) {
                rows.add(Json.obj("item", "uid", "id", u.get("uid")));
                rows.add(Json.obj("item", "phone", "id", u.get("phone")));
                rows.add(Json.obj("item", "aid", "id", u.getOrDefault("aid", "")));
            }
        }
        return Json.arr(rows);
    }

    /** Plain text "ok" once the id ("item:id") is shielded for uid2; an account's uid also puts it on the caller's list. */
    static String shieldAdd(Req r) {
        Map<String, String> me = r.me();
        String[] id = r.get("id").split(":", 2);
        if (me == null) return "请先登录";
        if (id.length < 2 || id[1].isEmpty()) return "资料不完整";
        String to = r.get("uid2");
        if (!store().users.containsKey(to)) return "此用户不存在";
        store().record("shields", "from", me.get("uid"), "to", to, "item", id[0], "id", id[1]);
        if (id[0].equals("uid") && store().users.containsKey(id[1]) && !id[1].equals(me.get("uid")) && secret(me.get("uid"), id[1]) == null) {
            store().record("secrets", "from", me.get("uid"), "to", id[1]);
        }
        return "ok";
    }

    // ---------------- 黑名单 ----------------

    /** A page of the users the caller blocked, newest first: {uid, head, nick}. */
    static String black(Req r) {
        Map<String, String> me = r.me();
        List<Map<String, String>> users = new ArrayList<>();
        if (me != null) {
            for (Map<String, String> b : store().list("blacks")) {
                Map<String, String> u = store().users.get(b.get("to"));
                if (me.get("uid").equals(b.get("from")) && u != null && !users.contains(u)) users.add(0, u);
            }
        }
        List<String> rows = new ArrayList<>();
        for (Map<String, String> u : page(users, r)) rows.add(Json.obj("uid", u.get("uid"), "head", Hall.head(u, r), "nick", u.get("nick")));
        return Json.arr(rows);
    }

    static String blackDel(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        for (Iterator<Map<String, String>> i = store().list("blacks").iterator(); i.hasNext(); ) {
            Map<String, String> b = i.next();
            if (me.get("uid").equals(b.get("from")) && r.get("uid2").equals(b.get("to"))) i.remove();
        }
        return "ok";
    }

    // ---------------- 清除记录 ----------------

    /** item calls, letter: the caller's side of them is deleted; record: the caller's coin records; wx: the WeChat binding. */
    static String clear(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        String uid = me.get("uid"), item = r.get("item");
        if (item.equals("letter")) {
            for (Map<String, String> l : store().letters) hide(l, uid);
        } else if (item.equals("calls")) {
            for (Map<String, String> c : store().list("calls")) hide(c, uid);
        } else if (item.equals("record")) {
            store().list("coins").removeIf(c -> uid.equals(c.get("uid")));
        } else if (item.equals("wx")) {
            me.remove("openid");
            me.remove("unionid");
        } else {
            return "no";
        }
        return "ok";
    }

    static void hide(Map<String, String> m, String uid) {
        if (uid.equals(m.get("from"))) m.put("del_from", "yes");
        if (uid.equals(m.get("to"))) m.put("del_to", "yes");
    }

    // ---------------- 通话时段 and 通话对象 ----------------

    /** Plain text: seven "HH:00-HH:00" windows, Sunday first, from what week.update.jsp kept ("start,end|..."). */
    static String weekGet(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        String[] days = (u == null ? WEEK : u.getOrDefault("week", WEEK)).split("\\|");
        List<String> out = new ArrayList<>();
        for (String d : days) {
            String[] h = d.split(",");
            out.add(hour(h[0]) + "-" + hour(h.length > 1 ? h[1] : "24"));
        }
        return String.join(",", out);
    }

    static String hour(String h) {
        return String.format("%02d:00", Store.num(h));
    }

    /** Keeps the seven windows as sent, when each is "start,end" in whole hours. */
    static String weekUpdate(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        String week = r.get("week");
        if (!week.matches("\\d{1,2},\\d{1,2}(\\|\\d{1,2},\\d{1,2}){6}")) return "no";
        me.put("week", week);
        return "ok";
    }

    /** {gender, province, city}: whom the user takes calls from. */
    static String whoGet(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) u = Store.blank(r.get("uid"));
        return Json.obj("gender", u.getOrDefault("who_gender", "all"), "province", u.getOrDefault("who_province", "不限"),
                "city", u.getOrDefault("who_city", ""));
    }

    static String whoSave(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        String gender = r.get("gender");
        if (!gender.equals("all") && !gender.equals("boy") && !gender.equals("girl")) return "no";
        me.put("who_gender", gender);
        me.put("who_province", r.get("province").isEmpty() ? "不限" : r.get("province"));
        me.put("who_city", r.get("city"));
        return "ok";
    }

    // ---------------- 注销 ----------------

    /** LogOffActivity: the account is deleted and its session ends. */
    static String logOff(Req r) {
        return close(r, "logoff");
    }

    /** CancelSubmitActivity's request (its sid in the form): the account is cancelled and its session ends. */
    static String cancelSubmit(Req r) {
        return close(r, "cancel");
    }

    static String close(Req r, String how) {
        Map<String, String> me = r.me();
        if (me == null) return "logout";
        me.put("state", "del");
        me.put("reason", "用户申请注销");
        me.put("sid", "");
        store().record("cancels", "uid", me.get("uid"), "how", how);
        return "ok";
    }

    // ---------------- 意见反馈 ----------------

    static String suggest(Req r) {
        String content = r.get("content").trim();
        if (content.isEmpty()) return "no";
        store().record("suggests", "uid", r.get("uid"), "content", content);
        return "ok";
    }

    // ---------------- pages (WebView) ----------------

    /** The cancel notes, notice and confirmation, about, and help pages, for the user Web names (uid=) if any. */
    static String page(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        String who = u == null ? "" : u.get("nick") + "（ID " + u.get("uid") + "）";
        String title, body;
        switch (r.path) {
            case "cancel/note.jsp":
                title = "注销说明";
                body = "<p>注销账号前请确认：账号内的聊币、收益和提现申请已处理完毕。</p><p>注销后，账号的资料、私信、通话和充值记录都将删除，且无法恢复。</p>";
                break;
            case "cancel/notice.jsp":
                title = "注销须知";
                body = "<p>" + who + "申请注销后，此手机号绑定的账号将被永久删除；同一手机号可重新注册，但不会恢复原有资料。</p>";
                break;
            case "cancel/confirm.jsp":
                title = "确认注销";
                body = "<p>请再次确认：注销后将无法登录此账号，所有信息都会被清空。</p>";
                break;
            case "doc/about.jsp":
                title = "关于我们";
                body = "<p>立刻聊：语音聊天交友。当前最新版本号 " + store().version_code + "。</p><p>" + who + "</p>";
                break;
            default:
                title = r.path.equals("doc/help.contact.jsp") ? "联系客服" : "帮助";
                body = "<p>常见问题请先查看帮助；仍未解决可在“设置-意见反馈”里留言，客服会在24小时内回复。</p><p>" + who + "</p>";
        }
        return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    // ---------------- 版本更新 ----------------

    /** {version_code, mode, url ("download:" the newer APK on this server), content (URL-encoded)}. */
    static String updateGet(Req r) {
        int code = store().version_code;
        return Json.obj("version_code", code, "mode", "normal", "url", "download:" + r.base + "update/brilatra.apk?version_code=" + code,
                "content", Json.enc("新版本 " + code + "：修复了一些问题，提升了通话稳定性。"));
    }

    /** "以后再说": the automatic prompt (login/check.jsp) skips this version for the user. */
    static String updateCancel(Req r) {
        store().record("update_cancels", "uid", r.get("uid"), "version_code", r.get("version_code"));
        return "ok";
    }

    static boolean cancelled(String uid, int code) {
        for (Map<String, String> c : store().list("update_cancels")) {
            if (uid.equals(c.get("uid")) && Store.num(c.get("version_code")) == code) return true;
        }
        return false;
    }

    /** The newer version's package: a placeholder naming its version. */
    static String apk(Req r) {
        return "brilatra.apk versionCode=" + (r.has("version_code") ? r.get("version_code") : store().version_code);
    }

    static <T> List<T> page(List<T> all, Req r) {
        int page = Math.max(1, Store.num(r.get("page")));
        return all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE));
    }
}
