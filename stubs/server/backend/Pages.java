// Part of the stand-in for the app's HTTP backend, which cannot be had: web pages, the background services' checks and the remaining screens.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class Pages {
    static void routes(Map<String, Backend.Api> m) {
        m.put("api/server/check.jsp", Pages::serverCheck);
        m.put("doc/tools.jsp", Pages::tools);
        // the staff account that MyService watches the server for (it runs com.like.im.Server and MyWorker only for uids 1000-1003 and 10117)
        store().addAs("1000", "phone", "13800001000", "password", "123456", "nick", "值班", "gender", "boy", "age", "30",
                "address", "北京", "say", "服务器值班");
    }

    static Store store() {
        return Backend.store;
    }

    /**
     * com.like.im.Server's check every 10 s (its string resource server_api): "ok" while the time it sends (HH:mm:ss)
     * is within 30 s of this server's clock, else how far off it is. Anything but "ok" counts as a failure there.
     */
    static String serverCheck(Req r) {
        String[] t = r.get("time").split(":");
        if (t.length != 3) return "time?";
        int sent = Store.num(t[0]) * 3600 + Store.num(t[1]) * 60 + Store.num(t[2]);
        String[] n = new SimpleDateFormat("HH:mm:ss").format(new Date()).split(":");
        int now = Integer.parseInt(n[0]) * 3600 + Integer.parseInt(n[1]) * 60 + Integer.parseInt(n[2]);
        int off = Math.floorMod(sent - now + 43200, 86400) - 43200; // across midnight
        return Math.abs(off) <= 30 ? "ok" : "time:" + off;
    }

    /**
     * A server page for the Web screen (it appends uid, gender and role): brilatra:// links that open the screens
     * only server pages reach, with their parameters; one 播放 link for each voice or video the caller uploaded.
     */
    static String tools(Req r) {
        String link = "brilatra://com.brilatra.";
        List<String> items = new ArrayList<>();
        items.add("<a href='" + link + "Web?url=" + r.base + "doc/service.jsp'>《用户服务协议》</a>");
        List<String> kept = new ArrayList<>(Files.files.keySet());
        java.util.Collections.sort(kept);
        for (String path : kept) {
            if (path.startsWith("upload/voice/" + r.get("uid") + "_")) items.add("<a href='" + link + "PlayActivity?url=" + r.base + path + "'>播放 " + path.substring(13) + "</a>");
        }
        items.add("<a href='" + link + "CarActivity'>购车费用</a>");
        items.add("<a href='" + link + "DirectActivity'>定向推送</a>");
        items.add("<a href='" + link + "LogActivity'>日志</a>");
        items.add("<a href='" + link + "MqttActivity'>消息日志</a>");
        items.add("<a href='" + link + "TestActivity'>权限检测</a>");
        Map<String, String> u = store().users.get(r.get("uid"));
        String who = u == null ? "游客" : u.get("nick");
        return "<html><head><meta charset='utf-8'><title>工具</title></head><body><h3>" + who + "，你好</h3><p>"
                + String.join("</p><p>", items) + "</p></body></html>";
    }
}
