// Part of the stand-in for the app's HTTP backend, which cannot be had: a host's income, withdraw account and withdrawals.
package backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A host's income is the shared list income {uid, sum (signed), from, note} (+ remark, what the income page shows
 * under it): what calls, gifts and rewards earned, less what was withdrawn; its balance is the sum of that host's
 * records. A withdrawal is written there with a negative sum (note 提现) and kept in withdraws {uid, sum, pay,
 * account, name, state wait|paid}. The withdraw account is kept in withdraw_accounts {uid, pay, account, name,
 * identity_card, openid, wx_nick, wx_head}, one per user.
 */
class Withdraw {
    static void routes(Map<String, Backend.Api> m) {
        m.put("home/income.jsp", Withdraw::income);
        m.put("file/account.get.jsp", Withdraw::accountGet);
        m.put("withdraw/account.check.jsp", Withdraw::accountCheck);
        m.put("file/account.set.jsp", Withdraw::accountSet);
        m.put("withdraw/pre.jsp", Withdraw::pre);
        m.put("safe/angel.jsp", Withdraw::safe);
        m.put("withdraw/submit.jsp", Withdraw::submit);
        m.put("home/withdraws.jsp", Withdraw::withdraws);
        seed();
    }

    static Store store() {
        return Backend.store;
    }

    /** What the seeded hosts 2001 and 2002 earned from calls and gifts before this run (uid, from, sum, note, remark, days ago). */
    static void seed() {
        String[][] earned = {
                {"2001", "2007", "18", "语音通话", "通话12分钟", "6"},
                {"2001", "2007", "10", "礼物", "玫瑰 x10", "4"},
                {"2001", "2007", "52", "礼物", "跑车 x1", "1"},
                {"2002", "2007", "20", "语音通话", "通话10分钟", "5"},
                {"2002", "2007", "33", "礼物", "蛋糕 x3", "2"}};
        long now = System.currentTimeMillis();
        for (String[] e : earned) {
            store().record("income", "uid", e[0], "from", e[1], "sum", e[2], "note", e[3], "remark", e[4])
                    .put("time", String.valueOf(now - Long.parseLong(e[5]) * 86400000L));
        }
    }

    /** A page of 20 of the caller's income records, newest first, each with the balance after it: {name, remark, sum, num, time}. */
    static String income(Req r) {
        Map<String, String> me = r.me();
        List<Map<String, String>> all = me == null ? new ArrayList<Map<String, String>>() : records(me.get("uid"));
        List<String> rows = new ArrayList<>();
        BigDecimal balance = BigDecimal.ZERO;
        for (Map<String, String> x : all) {
            balance = balance.add(money(x.get("sum")));
            Map<String, String> from = store().users.get(x.get("from") == null ? "" : x.get("from"));
            String name = x.get("note") + (from == null ? ""
                    : " · <a href='brilatra://com.brilatra.UserActivity?uid2=" + from.get("uid") + "'>" + from.get("nick") + "</a>");
            rows.add(0, Json.obj("name", name, "remark", x.get("remark") == null ? "" : x.get("remark"),
                    "sum", text(balance), "num", text(money(x.get("sum"))), "time", time(x)));
        }
        return Json.arr(page(rows, r));
    }

    /** The caller's withdraw account; 支付宝 until one is saved. identity_card "hide" would hide its field; it is asked for here. */
    static String accountGet(Req r) {
        Map<String, String> a = account(r.me());
        return Json.obj("pay", a.get("pay"), "account", a.get("account"), "name", a.get("name"), "identity_card", a.get("identity_card"),
                "openid", a.get("openid"), "wx_nick", a.get("wx_nick"), "wx_head", a.get("wx_head"));
    }

    /**
     * Checks an account before it is saved: {res, remark}. res success (a name and ID card not checked before, remark says
     * so), save (only the account changed), else the remark says what is wrong.
     */
    static String accountCheck(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return Json.obj("res", "login", "remark", "请先登录");
        String pay = r.get("pay"), name = r.get("name").trim(), card = r.get("identity_card").trim();
        if (pay.equals("支付宝") && r.get("account").trim().isEmpty()) return Json.obj("res", "no", "remark", "请填写提现账号");
        if (pay.equals("微信") && r.get("openid").isEmpty()) return Json.obj("res", "no", "remark", "请先用微信登录获取提现账户");
        if (!pay.equals("支付宝") && !pay.equals("微信")) return Json.obj("res", "no", "remark", "请选择提现方式");
        if (name.isEmpty()) return Json.obj("res", "no", "remark", "请填写真实姓名");
        if (!card.matches("\\d{17}[\\dXx]")) return Json.obj("res", "no", "remark", "身份证号码格式不正确");
        Map<String, String> a = account(me);
        if (name.equals(a.get("name")) && card.equalsIgnoreCase(a.get("identity_card"))) return Json.obj("res", "save", "remark", "");
        return Json.obj("res", "success", "remark", "实名认证通过（" + name + "），提现账户已保存");
    }

    /** Saves the caller's withdraw account as sent. */
    static String accountSet(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "login";
        Map<String, String> a = account(me);
        if (!a.containsKey("id")) {
            a = store().record("withdraw_accounts", "uid", me.get("uid"));
        }
        for (String k : new String[]{"pay", "account", "name", "identity_card", "openid", "wx_nick", "wx_head"}) a.put(k, r.get(k).trim());
        return "ok";
    }

    /** What the caller can withdraw and where to: {income, pay, account, name}; pay is empty until an account is saved. */
    static String pre(Req r) {
        Map<String, String> me = r.me();
        Map<String, String> a = account(me);
        boolean saved = a.containsKey("id");
        return Json.obj("income", me == null ? "0" : text(balance(me.get("uid"))), "pay", saved ? a.get("pay") : "",
                "account", saved ? shown(a) : "", "name", saved ? a.get("name") : "");
    }

    /** The safety notice under the withdraw form, and the page its link opens. */
    static String safe(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        return Json.obj("text", Json.enc((u == null ? "" : u.get("nick") + "，") + "平台不会以任何理由要求您转账、充值或提供银行卡密码，"
                        + "提现只会转入您本人实名的账户，谨防诈骗。"),
                "text2", "查看《用户服务协议》", "act", "brilatra://com.brilatra.Web?url=" + r.base + "doc/service.jsp");
    }

    /** Withdraws the amount sent (income) to the caller's account; plain text, shown as the app's dialog. */
    static String submit(Req r) {
        Map<String, String> me = r.me();
        if (me == null) return "请先登录";
        Map<String, String> a = account(me);
        if (!a.containsKey("id")) return "对不起，请先完善提现账户信息";
        BigDecimal sum;
        try {
            sum = new BigDecimal(r.get("income").trim());
        } catch (NumberFormatException e) {
            return "提现金额不正确";
        }
        BigDecimal balance = balance(me.get("uid"));
        if (sum.signum() <= 0) return "暂无可提现的收入";
        if (sum.compareTo(balance) > 0) return "提现失败：提现金额" + text(sum) + "元超过了您的可提现收入" + text(balance) + "元";
        store().record("withdraws", "uid", me.get("uid"), "sum", text(sum), "pay", a.get("pay"), "account", shown(a),
                "name", a.get("name"), "state", "wait");
        store().record("income", "uid", me.get("uid"), "sum", text(sum.negate()), "from", "", "note", "提现",
                "remark", a.get("pay") + " " + shown(a));
        return "提现申请已提交，" + text(sum) + "元将转入您的" + a.get("pay") + "账户（" + shown(a) + "），请留意到账";
    }

    /** A page of 20 of the caller's withdrawals, newest first: {pay, account, name, sum, state, time}. */
    static String withdraws(Req r) {
        Map<String, String> me = r.me();
        List<String> rows = new ArrayList<>();
        if (me != null) {
            for (Map<String, String> w : store().list("withdraws")) {
                if (!w.get("uid").equals(me.get("uid"))) continue;
                rows.add(0, Json.obj("pay", w.get("pay"), "account", w.get("account"), "name", w.get("name"),
                        "sum", w.get("sum") + "元", "state", w.get("state"), "time", time(w)));
            }
        }
        return Json.arr(page(rows, r));
    }

    /** The page (&page=N, from 1) of 20 rows, as MyListView asks for them. */
    static List<String> page(List<String> rows, Req r) {
        int page = Math.max(1, Store.num(r.get("page")));
        return rows.subList(Math.min(rows.size(), (page - 1) * 20), Math.min(rows.size(), page * 20));
    }

    /** The user's income records, oldest first. */
    static List<Map<String, String>> records(String uid) {
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> x : store().list("income")) if (uid.equals(x.get("uid"))) all.add(x);
        Collections.sort(all, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                int c = Long.compare(Long.parseLong(a.get("time")), Long.parseLong(b.get("time")));
                return c != 0 ? c : Integer.compare(Store.num(a.get("id")), Store.num(b.get("id")));
            }
        });
        return all;
    }

    static BigDecimal balance(String uid) {
        BigDecimal b = BigDecimal.ZERO;
        for (Map<String, String> x : records(uid)) b = b.add(money(x.get("sum")));
        return b;
    }

    /** The user's saved account, or a blank one (no id) with 支付宝 as its way. */
    static Map<String, String> account(Map<String, String> me) {
        if (me != null) {
            for (Map<String, String> a : store().list("withdraw_accounts")) if (a.get("uid").equals(me.get("uid"))) return a;
        }
        Map<String, String> a = new java.util.HashMap<>();
        for (String k : new String[]{"account", "name", "identity_card", "openid", "wx_nick", "wx_head"}) a.put(k, "");
        a.put("pay", "支付宝");
        return a;
    }

    /** The account a withdrawal goes to: the Alipay account, or the WeChat nick (else openid). */
    static String shown(Map<String, String> a) {
        if (!a.get("pay").equals("微信")) return a.get("account");
        return a.get("wx_nick").isEmpty() ? a.get("openid") : a.get("wx_nick");
    }

    static BigDecimal money(String s) {
        try {
            return new BigDecimal(s == null ? "0" : s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** 80, 1.5, -12.25: no trailing zeros. */
    static String text(BigDecimal b) {
        return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
    }

    static String time(Map<String, String> x) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(x.get("time"))));
    }
}
