// Part of the stand-in for the app's HTTP backend, which cannot be had: gifts, coins, top-up and refunds.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The gift shop (GIFTS, by category), gifts sent between users, each user's coin records and refund requests.
 * A gift moves its price from the sender's "coin" to the receiver's income: it writes the shared records
 * "gifts" {from, to, gift (the gift's id), name, price, num, msg, way}, "coins" {uid, sum "-N", note} for the
 * sender and "income" {uid, sum, from, note "礼物"} for the receiver. Top-ups are "coins" records with
 * trade, way (wx|alipay) and fee (yuan); no payment service is reachable here, so only a test's own call
 * ({@link #topUp}) makes one. Refund requests are kept as "refunds" {uid, trade, way, total_fee, refund_fee (fen), state}.
 */
public class Gifts {
    /** the gift shop's categories: key and tab label */
    static final String[][] TYPES = {{"hot", "热门"}, {"love", "爱心"}, {"luxury", "豪华"}};
    /** the gifts: id (its picture is img/gift/gift<id>.png), name, price in coins, category */
    static final String[][] GIFTS = {
            {"1", "棒棒糖", "1", "hot"}, {"2", "玫瑰", "5", "hot"}, {"3", "咖啡", "10", "hot"}, {"4", "冰淇淋", "20", "hot"},
            {"5", "抱抱熊", "52", "hot"}, {"6", "爱心", "9", "love"}, {"7", "告白气球", "66", "love"},
            {"8", "钻戒", "520", "love"}, {"9", "跑车", "888", "luxury"}, {"10", "城堡", "1314", "luxury"},
            {"11", "游艇", "2000", "luxury"}};
    static final int PAGE_SIZE = 30, LIST_SIZE = 20;
    /** the merchant accounts registered with WeChat Pay (beside Store.wx_appid) and with Alipay: none */
    static String wx_mch_id = "", wx_api_key = "", alipay_appid = "", alipay_pid = "", alipay_rsa2 = "";

    static void routes(Map<String, Backend.Api> m) {
        m.put("gift/nick.jsp", Gifts::nick);
        m.put("gift/list.jsp", Gifts::list);
        m.put("gift/send.jsp", Gifts::send);
        m.put("gift/get.jsp", Gifts::get);
        m.put("pay/sum.jsp", Gifts::sum);
        m.put("pay/wx.jsp", Gifts::wx);
        m.put("pay/fail.jsp", Gifts::fail);
        m.put("pay/unifiedorder", Gifts::unifiedOrder);
        m.put("pay/alipay.info.jsp", Gifts::alipay);
        m.put("home/record.jsp", Gifts::record);
        m.put("pay/refund.info.jsp", Gifts::refundInfo);
        m.put("pay/refund.wx.jsp", Gifts::refund);
        m.put("pay/refund.alipay.jsp", Gifts::refund);
    }

    static Store store() {
        return Backend.store;
    }

    /**
     * A test's own call to the stand-in: a top-up of fee yuan (as many coins) that the payment service confirmed to
     * the backend, as its notify callback would. Returns the trade number.
     */
    public static String topUp(String uid, int fee, String way) {
        synchronized (store()) {
            Map<String, String> u = store().users.get(uid);
            String trade = "brilatra-" + uid + "-" + System.nanoTime();
            u.put("coin", String.valueOf(Store.num(u.get("coin")) + fee));
            store().record("coins", "uid", uid, "sum", String.valueOf(fee), "note", way.equals("wx") ? "微信充值" : "支付宝充值",
                    "trade", trade, "way", way, "fee", String.valueOf(fee));
            return trade;
        }
    }

    /** The caller's and the receiver's nicks, and the shop's categories (type1..type8, name1..name8; "" hides a tab). */
    static String nick(Req r) {
        Map<String, String> u = store().users.get(r.get("uid")), u2 = store().users.get(r.get("uid2"));
        if (u2 == null) return Json.obj("state", "del");
        List<Object> kv = new ArrayList<>(List.of("nick", u == null ? "" : u.get("nick"), "nick2", u2.get("nick")));
        for (int i = 0; i < 8; i++) {
            kv.add("type" + (i + 1));
            kv.add(i < TYPES.length ? TYPES[i][0] : "");
            kv.add("name" + (i + 1));
            kv.add(i < TYPES.length ? TYPES[i][1] : "");
        }
        return Json.obj(kv.toArray());
    }

    /** A page of 30 gifts of the category (every gift without one): {file (the id), name, pic, price}. */
    static String list(Req r) {
        List<String> rows = new ArrayList<>();
        for (String[] g : GIFTS) {
            if (r.get("type").isEmpty() || r.get("type").equals(g[3])) {
                rows.add(Json.obj("file", g[0], "name", g[1], "pic", r.base + "img/gift/gift" + g[0] + ".png", "price", g[2]));
            }
        }
        int page = Math.max(1, Store.num(r.get("page")));
        return Json.arr(rows.subList(Math.min(rows.size(), (page - 1) * PAGE_SIZE), Math.min(rows.size(), page * PAGE_SIZE)));
    }

    /**
     * Sends the gift file to uid2: "ok"; "less" when the caller's coins fall short of its price, "chat" while the caller
     * is in a call, "no" for an unknown gift or receiver, "logout" for a stale session.
     */
    static String send(Req r) {
        Map<String, String> me = r.me(), to = store().users.get(r.get("uid2"));
        if (me == null) return "logout";
        String[] g = gift(r.get("file"));
        if (g == null || to == null || to == me) return "no";
        if (me.get("chat").equals("yes")) return "chat";
        int price = Store.num(g[2]);
        if (Store.num(me.get("coin")) < price) return "less";
        me.put("coin", String.valueOf(Store.num(me.get("coin")) - price));
        store().record("coins", "uid", me.get("uid"), "sum", String.valueOf(-price), "note", "送给" + to.get("nick") + "的" + g[1]);
        store().record("income", "uid", to.get("uid"), "sum", String.valueOf(price), "from", me.get("uid"), "note", "礼物");
        store().record("gifts", "from", me.get("uid"), "to", to.get("uid"), "gift", g[0], "name", g[1], "price", g[2], "num", "1",
                "msg", r.get("msg"), "way", r.get("way"));
        return "ok";
    }

    static String[] gift(String id) {
        for (String[] g : GIFTS) if (g[0].equals(id)) return g;
        return null;
    }

    /** A page of 20 of the gifts uid received (type=out: sent), newest first: {title, img, msg, nick, uid (the other one), way, time}. */
    static String get(Req r) {
        boolean out = r.get("type").equals("out");
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> g : store().list("gifts")) {
            if (r.get("uid").equals(g.get(out ? "from" : "to"))) all.add(0, g);
        }
        List<String> rows = new ArrayList<>();
        for (Map<String, String> g : page(all, r)) {
            Map<String, String> u = store().users.get(g.get(out ? "to" : "from"));
            rows.add(Json.obj("title", (out ? "送出 " : "收到 ") + g.get("name") + " x" + g.get("num") + "（" + g.get("price") + "聊币）",
                    "img", r.base + "img/gift/gift" + g.get("gift") + ".png", "msg", Json.enc(g.get("msg")),
                    "nick", u == null ? "" : u.get("nick"), "uid", u == null ? "" : u.get("uid"),
                    "way", g.get("way").equals("private") ? "私下赠送" : "公开赠送", "time", time(g)));
        }
        return Json.arr(rows);
    }

    /** The coins of uid: {sum}. */
    static String sum(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        return Json.obj("sum", u == null ? "0" : u.get("coin"));
    }

    /** The WeChat Pay merchant account that the app pays through: {app_id, mch_id, api_key, notify_url}, empty while none is registered. */
    static String wx(Req r) {
        return Json.obj("app_id", store().wx_appid, "mch_id", wx_mch_id, "api_key", wx_api_key,
                "notify_url", wx_mch_id.isEmpty() ? "" : r.base + "pay/wx.notify.jsp");
    }

    /** WeChat Pay's unified order (the app's string resource wx_pay_api points here): no merchant is registered, so no order is made. */
    static String unifiedOrder(Req r) {
        String why = wx_mch_id.isEmpty() ? "mch_id参数格式错误" : "签名错误";
        // WeChat Pay answers a signed request from a registered merchant with return_code SUCCESS
        // and a prepay_id. This stub answers FAIL to every request, whatever fields it carries, so
        // no payment can start from here.
        return "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[" + why + "]]></return_msg></xml>";
    }

    /** The Alipay merchant account: {appid, pid, rsa2_private, notify_url, return_url}, empty while none is registered. */
    static String alipay(Req r) {
        return Json.obj("appid", alipay_appid, "pid", alipay_pid, "rsa2_private", alipay_rsa2,
                "notify_url", alipay_appid.isEmpty() ? "" : r.base + "pay/alipay.notify.jsp", "return_url", "");
    }

    /** The page the browser opens when WeChat Pay could not be started (way, uid, fee in yuan): nothing was paid. */
    static String fail(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        String way = r.get("way").equals("wx") ? "微信支付" : "支付宝";
        return "<html><head><meta charset='utf-8'><title>支付未完成</title></head><body><h3>" + way + "未能发起</h3><p>"
                + (u == null ? "" : u.get("nick") + "（UID:" + u.get("uid") + "），") + "充值" + Store.num(r.get("fee"))
                + "元没有完成，未扣款，聊币未变。请稍后在APP内重新充值。</p></body></html>";
    }

    /**
     * A page of 20 of the caller's coin records, newest first: {name, remark, sum (the balance after it), num (the change),
     * time, refund ("-1": none can be asked), trade}.
     */
    static String record(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "[]";
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> c : store().list("coins")) if (me.get("uid").equals(c.get("uid"))) all.add(0, c);
        int balance = Store.num(me.get("coin"));
        List<String> rows = new ArrayList<>();
        List<Map<String, String>> page = page(all, r);
        for (Map<String, String> c : all) {
            if (page.contains(c)) {
                String trade = c.containsKey("trade") ? c.get("trade") : "";
                rows.add(Json.obj("name", c.get("note"), "remark", trade.isEmpty() ? "" : "订单号 " + trade, "sum", balance,
                        "num", c.get("sum"), "time", time(c), "refund", trade.isEmpty() || refunded(trade) ? "-1" : "0", "trade", trade));
            }
            balance -= Store.num(c.get("sum"));
        }
        return Json.arr(rows);
    }

    /** The top-up trade of uid, or null. */
    static Map<String, String> trade(String uid, String trade) {
        for (Map<String, String> c : store().list("coins")) {
            if (uid.equals(c.get("uid")) && !trade.isEmpty() && trade.equals(c.get("trade"))) return c;
        }
        return null;
    }

    static boolean refunded(String trade) {
        for (Map<String, String> f : store().list("refunds")) if (trade.equals(f.get("trade"))) return true;
        return false;
    }

    /** What may be refunded of the top-up, in yuan: its fee, no more than the coins left, none once asked. */
    static int refundable(Map<String, String> c) {
        if (refunded(c.get("trade"))) return 0;
        return Math.max(0, Math.min(Store.num(c.get("fee")), Store.num(store().users.get(c.get("uid")).get("coin"))));
    }

    /** One top-up of uid: {text (URL-encoded HTML), refund2 (yuan that may be refunded), num (yuan paid), way}. */
    static String refundInfo(Req r) {
        Map<String, String> c = trade(r.get("uid"), r.get("trade"));
        if (c == null) return Json.obj("text", Json.enc("没有这笔充值"), "refund2", "0", "num", "0", "way", "");
        int can = refundable(c);
        String text = "充值" + c.get("fee") + "元（" + (c.get("way").equals("wx") ? "微信" : "支付宝") + "），订单号" + c.get("trade")
                + "<br>" + (refunded(c.get("trade")) ? "已申请退款，请耐心等待" : "最多可退<b>" + can + "</b>元，审核后原路退回，并扣回同数聊币");
        return Json.obj("text", Json.enc(text), "refund2", can, "num", c.get("fee"), "way", c.get("way"));
    }

    /**
     * Asks to refund refund_fee (fen) of the top-up, through the way it was paid (the path says which): {text, code};
     * code "ok" when the request is kept, "chatting" while the user is in a call, "no" otherwise.
     */
    static String refund(Req r) {
        Map<String, String> u = store().users.get(r.get("uid")), c = trade(r.get("uid"), r.get("trade"));
        String way = r.path.endsWith(".wx.jsp") ? "wx" : "alipay";
        if (u == null || c == null || !c.get("way").equals(way)) return Json.obj("text", "没有这笔充值", "code", "no");
        if (u.get("chat").equals("yes")) return Json.obj("text", "通话中不能申请退款，请稍后再试", "code", "chatting");
        int fen = Store.num(r.get("refund_fee"));
        if (fen <= 0 || fen > refundable(c) * 100) return Json.obj("text", "申请失败：超出可退金额", "code", "no");
        store().record("refunds", "uid", u.get("uid"), "trade", c.get("trade"), "way", way, "total_fee", r.get("total_fee"),
                "refund_fee", String.valueOf(fen), "state", "wait");
        return Json.obj("text", "已提交退款申请：" + fen / 100 + "." + String.format("%02d", fen % 100) + "元，审核后原路退回", "code", "ok");
    }

    static List<Map<String, String>> page(List<Map<String, String>> all, Req r) {
        int page = Math.max(1, Store.num(r.get("page")));
        return all.subList(Math.min(all.size(), (page - 1) * LIST_SIZE), Math.min(all.size(), page * LIST_SIZE));
    }

    static String time(Map<String, String> m) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(m.get("time"))));
    }
}
