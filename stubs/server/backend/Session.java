// Part of the stand-in for the app's HTTP backend, which cannot be had: the endpoints of the start and of the session.
package backend;

import java.util.HashMap;
import java.util.Map;

class Session {
    static void routes(Map<String, Backend.Api> m) {
        m.put("block/check.jsp", Session::blockCheck);
        m.put("block/info.jsp", Session::blockInfo);
        m.put("doc/first.jsp", Session::first);
        m.put("doc/service.jsp", Session::doc);
        m.put("doc/privacy.jsp", Session::doc);
        m.put("login/check.jsp", Session::loginCheck);
        m.put("letter/new.jsp", Session::letterNew);
        m.put("regist/temp.jsp", Session::registTemp);
        m.put("update/check.jsp", Session::updateCheck);
        m.put("act/add.jsp", Session::act);
        m.put("mqtt/log.jsp", Session::mqttLog);
        m.put("set/check.jsp", Session::setCheck);
    }

    static Store store() {
        return Backend.store;
    }

    /** {state}; a closed account also gets the fields BlockActivity reads, whose "exit" key sends the app there. */
    static String blockCheck(Req r) {
        String state = r.state();
        Map<String, String> u = r.me();
        Store.keep(u, r, "aid", "channel", "net_type", "version_code", "version_name");
        if (state.equals("ok") || state.equals("logout")) return Json.obj("state", state);
        return Json.obj("state", state, "content", u.get("reason"), "toast", "no", "alert", "yes", "change", "no", "exit", "no");
    }

    /** Plain text: why the account of uid is closed, or nothing while it is open. */
    static String blockInfo(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return "此账号不存在";
        if (u.get("state").equals("ok")) return "";
        String why = u.get("reason").isEmpty() ? "" : "，原因：" + u.get("reason");
        return (u.get("state").equals("del") ? "此账号已注销" : "此账号已被封禁") + why;
    }

    /** The agreement text of FirstDialog (HTML links that open the app's Web screen on this server's documents). */
    static String first(Req r) {
        if (!r.get("aid").isEmpty()) store().devices.putIfAbsent(r.get("aid"), System.currentTimeMillis());
        String web = "brilatra://com.brilatra.Web?url=" + r.base;
        return "欢迎使用！我们非常重视您的个人信息和隐私保护。使用前请仔细阅读"
                + "<a href='" + web + "doc/service.jsp'>《用户服务协议》</a>和"
                + "<a href='" + web + "doc/privacy.jsp'>《隐私政策》</a>，"
                + "同意后即可开始使用。";
    }

    /** MainTabs.Set for hosts: {set, text}; set is "no" while the overlay or battery permission reported is missing. */
    static String setCheck(Req r) {
        String text = (r.get("overlay").equals("no") ? "悬浮窗权限未开启；" : "") + (r.get("battery").equals("no") ? "电池优化未关闭；" : "");
        return Json.obj("set", text.isEmpty() ? "yes" : "no", "text", text.isEmpty() ? "" : "为了不漏接来电，请开启：" + text);
    }

    /** The two documents that the agreement text links to, as plain pages. */
    static String doc(Req r) {
        String title = r.path.endsWith("privacy.jsp") ? "隐私政策" : "用户服务协议";
        return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>本应用仅在提供聊天、通话和交友服务所必需的范围内使用您提交的信息。</p></body></html>";
    }

    /** {state, angel, update (not for a version the user put off with update/cancel.jsp), ping}; keeps the device details the app reports. */
    static String loginCheck(Req r) {
        Map<String, String> u = r.me();
        Store.keep(u, r, "product", "brand", "version", "rom", "channel", "appid", "display", "harmony", "android_id");
        String update = Store.num(r.get("version_code")) < store().version_code && !Settings.cancelled(r.uid(), store().version_code) ? "yes" : "no";
        return Json.obj("state", r.state(), "angel", u == null ? "no" : u.get("angel"), "update", update, "ping", store().ping);
    }

    /** Unread counts, the caller's settings, the broker address and the file hosts (all this server). */
    static String letterNew(Req r) {
        Map<String, String> u = r.me();
        Store.keep(u, r, "aid", "appid", "brand", "version_code", "version_name");
        Map<String, String> v = u != null ? u : Store.blank(r.uid()); // a stale session gets the defaults
        Map<String, String> n = Letters.pending(v.get("uid")); // the pop-up message and the hall notice waiting for the caller
        return Json.obj(
                "new_letter", store().unread(v.get("uid")), "new_talk", v.get("new_talk"),
                "title", n.get("title"), "content", n.get("content"), "text_cancel", n.get("text_cancel"), "text_ok", n.get("text_ok"),
                "action_cancel", n.get("action_cancel"), "action_ok", n.get("action_ok"), "news_uid", n.get("news_uid"),
                "news_id", n.get("news_id"), "notice_id", n.get("notice_id"), "title_notice", n.get("title_notice"), "action_notice", n.get("action_notice"),
                "role", v.get("role"), "app_ring", v.get("app_ring"), "vip", v.get("vip"), "svip", v.get("svip"),
                "phone", v.get("phone").isEmpty() ? "no" : v.get("phone"), "state", r.state(),
                "mqtt_server", "tcp://" + r.host.replaceAll(":\\d+$", "") + ":" + Backend.MQTT_PORT,
                "foreground", v.get("foreground"),
                "server_img", r.base, "server_img_upload", r.base, "server_voice", r.base, "server_voice_upload", r.base);
    }

    /** A guest account for this device: {uid, sid}. */
    static String registTemp(Req r) {
        Map<String, String> u = store().add("aid", r.get("aid"), "brand", r.get("brand"), "channel", r.get("channel"));
        u.put("nick", "游客" + u.get("uid"));
        return Json.obj("uid", u.get("uid"), "sid", store().login(u));
    }

    static String updateCheck(Req r) {
        return Json.obj("update", Store.num(r.get("version_code")) < store().version_code ? "yes" : "no");
    }

    static String act(Req r) {
        store().acts.add(record(r, "uid", "act", "content", "brand", "aid", "oaid", "version_code", "product", "version"));
        return "ok";
    }

    /** A day's MQTT log file of the app; "ok" lets it delete the file. */
    static String mqttLog(Req r) {
        Map<String, String> l = record(r, "name", "content");
        l.put("uid", r.get("myuid"));
        store().logs.add(l);
        return "ok";
    }

    static Map<String, String> record(Req r, String... keys) {
        Map<String, String> m = new HashMap<>();
        for (String k : keys) m.put(k, r.get(k));
        m.put("time", String.valueOf(System.currentTimeMillis()));
        return m;
    }
}
