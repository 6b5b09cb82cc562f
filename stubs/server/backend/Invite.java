// Part of the stand-in for the app's HTTP backend, which cannot be had: invites, shares, red packets, host applications and roles.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Keeps, in Store's shared lists: invites {uid (inviter), phone}; clicks {uid (whose link), pf} on a share link;
 * shares {uid}; reds {uid, action, amount, pf}, red packets owed for a share (credited by no one here: a test's
 * own call credits coins); applies {uid, state (audit)}; roles {uid (main account), uid2 (role account)}.
 * A user's "inviter" field names who invited them; "angel" is "yes" while an application is started but not
 * submitted, so login/check.jsp has MainTabs remind them of it.
 */
class Invite {
    static final int PAGE_SIZE = 20;
    /** the red packet for a share to WeChat moments: coins for a user, yuan of income for a host */
    static final String RED_COIN = "5", RED_INCOME = "0.5";
    static final int MAX_ROLES = 3;

    static void routes(Map<String, Backend.Api> m) {
        m.put("invite/info.jsp", Invite::info);
        m.put("share/add.jsp", Invite::add);
        m.put("share/info.jsp", Invite::invited);
        m.put("share/click.jsp", Invite::clicks);
        m.put("share/page.jsp", Invite::link);
        m.put("share/get.jsp", Invite::get);
        m.put("share/red.check.jsp", Invite::redCheck);
        m.put("share/red.add.jsp", Invite::redAdd);
        m.put("doc/invite.jsp", Invite::docInvite);
        m.put("angel/check.jsp", Invite::angelCheck);
        m.put("angel/get.jsp", Invite::angelGet);
        m.put("apply/note.jsp", Invite::note);
        m.put("doc/rule.angel.jsp", Invite::rule);
        m.put("apply/set.jsp", Invite::setDes);
        m.put("apply/file.jsp", Invite::file);
        m.put("apply/submit.jsp", Invite::submit);
        m.put("role/info.jsp", Invite::roles);
        m.put("role/add.jsp", Invite::roleAdd);
        m.put("role/login.jsp", Invite::roleLogin);
        m.put("role/del.jsp", Invite::roleDel);
    }

    static Store store() {
        return Backend.store;
    }

    static String time(Map<String, String> m) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(m.get("time"))));
    }

    /** The caller as myURL names it (myuid, mysid), for endpoints whose uid or sid names someone else. */
    static Map<String, String> caller(Req r) {
        Map<String, String> u = store().users.get(r.get("myuid"));
        return u != null && !r.get("mysid").isEmpty() && r.get("mysid").equals(u.get("sid")) ? u : null;
    }

    static String page(List<String> rows, Req r) {
        int page = Math.max(1, Store.num(r.get("page")));
        return Json.arr(rows.subList(Math.min(rows.size(), (page - 1) * PAGE_SIZE), Math.min(rows.size(), page * PAGE_SIZE)));
    }

    // ---- invites and shares

    /** The share texts of invite/info.jsp and share/get.jsp; the links lead to this user's invite page. */
    static List<Object> shareText(Map<String, String> u, Req r) {
        String nick = u == null ? "" : u.get("nick");
        String uid = u == null ? "0" : u.get("uid");
        String link = r.base + "share/page.jsp?inviter=" + uid;
        // WeChat and QQ shares need app ids registered with them; none is, so none is handed out
        return new ArrayList<>(List.of("title", nick + "邀请你来聊天", "title_long", Json.enc(nick + "邀请你来聊天，声音交友，真人在线"),
                "content", Json.enc("我在这里认识了很多有趣的人，快来和我一起聊天吧"), "content2", Json.enc("注册时填写邀请人ID " + uid),
                "name", "brilatra", "target", link + "&pf=qzone", "target2", link + "&pf=weixin",
                "img", r.base + "img/share/" + uid + ".png", "appid_qq", "", "appid_wx", "", "appkey_weibo", ""));
    }

    /** InviteInfoFragment: {link, remark, and the share texts}. */
    static String info(Req r) {
        Map<String, String> u = r.me();
        List<Object> kv = shareText(u, r);
        int n = u == null ? 0 : invitedRows(u, r).size();
        kv.addAll(List.of("link", Json.enc(r.base + "share/page.jsp?inviter=" + (u == null ? "0" : u.get("uid"))),
                "remark", Json.enc("把链接发给好友，好友注册后就是您邀请的人。您已邀请" + n + "人。")));
        return Json.obj(kv.toArray());
    }

    /** ShareActivity: the share texts and t_lock (unix seconds), the end of the day's unlock that a share earns. */
    static String get(Req r) {
        Map<String, String> u = r.me();
        if (u != null) store().record("shares", "uid", u.get("uid"));
        List<Object> kv = shareText(u, r);
        kv.addAll(List.of("t_lock", String.valueOf(System.currentTimeMillis() / 1000 + 86400)));
        return Json.obj(kv.toArray());
    }

    /** InviteAddActivity: {res, msg}; a phone is invited once, and only while no account has it. */
    static String add(Req r) {
        Map<String, String> u = r.me();
        String phone = r.get("phone");
        if (u == null) return Json.obj("res", "no", "msg", "请先登录");
        if (!phone.matches("1\\d{10}")) return Json.obj("res", "no", "msg", "手机号格式不正确");
        if (phone.equals(u.get("phone"))) return Json.obj("res", "no", "msg", "不能邀请自己");
        if (store().byPhone(phone) != null) return Json.obj("res", "no", "msg", "该手机号已注册，只能邀请新用户");
        for (Map<String, String> i : store().list("invites")) {
            if (i.get("phone").equals(phone)) return Json.obj("res", "no", "msg", "该手机号已被邀请");
        }
        store().record("invites", "uid", u.get("uid"), "phone", phone);
        return Json.obj("res", "ok", "msg", "已邀请" + phone + "，对方用此手机号注册后就是您邀请的人");
    }

    /**
     * The rows of share/info.jsp, newest first: accounts whose inviter is u, and phones u invited that no account
     * has yet. An invited phone that has since signed up without an inviter counts as u's.
     */
    static List<Map<String, String>> invitedRows(Map<String, String> u, Req r) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> i : store().list("invites")) {
            if (!i.get("uid").equals(u.get("uid"))) continue;
            Map<String, String> v = store().byPhone(i.get("phone"));
            if (v != null && (v.get("inviter").isEmpty() || v.get("inviter").equals("0"))) v.put("inviter", u.get("uid"));
            if (v == null) {
                String p = i.get("phone");
                rows.add(Map.of("uid", "0", "head", r.base + "img/head/0.png", "nick", p.substring(0, 3) + "****" + p.substring(7) + "（待注册）",
                        "time", time(i), "t", i.get("time")));
            }
        }
        for (Map<String, String> v : store().users.values()) {
            if (v.get("inviter").equals(u.get("uid"))) {
                rows.add(Map.of("uid", v.get("uid"), "head", Hall.head(v, r), "nick", v.get("nick"), "time", time(v), "t", v.get("time")));
            }
        }
        rows.sort((a, b) -> Long.compare(Long.parseLong(b.get("t")), Long.parseLong(a.get("t"))));
        return rows;
    }

    /** InviteAdapter rows {uid, head, nick, time} of the people the caller invited. */
    static String invited(Req r) {
        Map<String, String> u = r.me();
        List<String> rows = new ArrayList<>();
        if (u != null) {
            for (Map<String, String> v : invitedRows(u, r)) {
                rows.add(Json.obj("uid", v.get("uid"), "head", v.get("head"), "nick", v.get("nick"), "time", v.get("time")));
            }
        }
        return page(rows, r);
    }

    /**
     * The invite link (what the copied link and the shares point at): a download page that carries the
     * inviter=uid code tools.Invite looks for; each visit is kept as a click on that user's link.
     */
    static String link(Req r) {
        Map<String, String> u = store().users.get(r.get("inviter"));
        if (u == null) return "<html><body><p>链接已失效</p></body></html>";
        store().record("clicks", "uid", u.get("uid"), "pf", r.get("pf"));
        return "<html><head><meta charset='utf-8'><title>邀请</title></head><body><p>" + u.get("nick")
                + "邀请你来聊天</p><p>下载安装后打开即可，邀请码：inviter=" + u.get("uid") + "</p></body></html>";
    }

    static final Map<String, String> PLACES = Map.of("weixin", "微信好友", "pyq", "朋友圈", "qq", "QQ好友", "qzone", "QQ空间");

    /** ClickAdapter rows {uid, ip, address, time}: the visits to uid's link (a visitor has no account here, uid 0). */
    static String clicks(Req r) {
        List<String> rows = new ArrayList<>();
        List<Map<String, String>> all = store().list("clicks");
        for (int i = all.size() - 1; i >= 0; i--) {
            Map<String, String> c = all.get(i);
            if (!c.get("uid").equals(r.get("uid"))) continue;
            // the stand-in does not see where a visitor connects from: the row tells where the link was shared
            rows.add(Json.obj("uid", "0", "ip", "访客", "address", PLACES.getOrDefault(c.get("pf"), "链接"), "time", time(c)));
        }
        return page(rows, r);
    }

    /** The invite help page (Web appends uid, gender and role). */
    static String docInvite(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        int n = u == null ? 0 : invitedRows(u, r).size();
        return "<html><head><meta charset='utf-8'><title>邀请说明</title></head><body><h3>邀请说明</h3>"
                + "<p>复制邀请链接或分享给好友，好友打开链接后下载注册，就是您邀请的人；也可以"
                + "<a href='brilatra://com.brilatra.InviteAddActivity'>直接邀请手机号</a>。</p>"
                + "<p>您已邀请" + n + "人，<a href='brilatra://com.brilatra.ClickActivity'>查看链接的点击记录</a>。</p></body></html>";
    }

    // ---- red packets

    static boolean redToday(String uid) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (Map<String, String> m : store().list("reds")) {
            if (m.get("uid").equals(uid) && time(m).startsWith(today)) return true;
        }
        return false;
    }

    /** ShareDialog(red): the amounts and texts per platform and the action (coin for users, income for hosts). */
    static String redCheck(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return Json.obj("amount_pyq", "0", "amount_qzone", "0", "amount_weibo", "0", "text_pyq", "", "text_qzone", "", "text_weibo", "", "action", "");
        boolean host = u.get("role").equals("angel");
        String amount = redToday(u.get("uid")) ? "0" : host ? RED_INCOME : RED_COIN;
        String text = amount.equals("0") ? "今天的红包已领过" : "分享领" + amount + (host ? "元收益" : "金币") + "红包";
        return Json.obj("amount_pyq", amount, "amount_qzone", "0", "amount_weibo", "0", "text_pyq", text, "text_qzone", "", "text_weibo", "",
                "action", host ? "income" : "coin");
    }

    /** ShareAction.Reward (action) and tools.Red (add): {text}; one red packet a day, for a share to WeChat moments. */
    static String redAdd(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return Json.obj("text", "请先登录");
        String action = r.has("action") ? r.get("action") : r.get("add");
        if (!action.equals("coin") && !action.equals("income")) return Json.obj("text", "");
        if (!r.get("pf").equals("pyq")) return Json.obj("text", "分享到朋友圈才有红包");
        if (redToday(u.get("uid"))) return Json.obj("text", "今天的红包已经领过了，明天再来吧");
        boolean host = u.get("role").equals("angel");
        String amount = host ? RED_INCOME : RED_COIN;
        store().record("reds", "uid", u.get("uid"), "action", host ? "income" : "coin", "amount", amount, "pf", r.get("pf"));
        return Json.obj("text", "分享成功！" + amount + (host ? "元收益" : "金币") + "红包将在核实后发放到您的账户");
    }

    // ---- becoming a host

    static Map<String, String> application(String uid) {
        for (Map<String, String> a : store().list("applies")) if (a.get("uid").equals(uid)) return a;
        return null;
    }

    /** The 我的 tab's row for a man: {text, angel}; "yes" opens ApplyActivity. */
    static String angelCheck(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return Json.obj("text", Json.enc("请先登录"), "angel", "no");
        if (u.get("role").equals("angel")) return Json.obj("text", Json.enc("您已经是认证聊客了"), "angel", "no");
        if (application(u.get("uid")) != null) return Json.obj("text", Json.enc("您的认证申请正在审核中，请耐心等待"), "angel", "no");
        if (u.get("phone").isEmpty()) return Json.obj("text", Json.enc("男生认证聊客需要先绑定手机号"), "angel", "no");
        return Json.obj("text", "", "angel", "yes");
    }

    /** MainTabs' reminder of an application not yet submitted: {title, content}. */
    static String angelGet(Req r) {
        Map<String, String> u = r.me();
        String nick = u == null ? "" : u.get("nick");
        return Json.obj("title", "聊客认证", "content", Json.enc(nick + "，您的聊客认证还没有提交，认证后别人和您通话，您就能获得收益。"));
    }

    /** What ApplyActivity's profile page asks for, in its order: the field, whether it must be set, and its name. */
    static final String[][] ITEMS = {{"nick", "yes", "昵称"}, {"head", "yes", "头像"}, {"gender", "yes", "基本资料"},
            {"account", "no", "提现账户"}, {"phone", "yes", "手机号"}, {"voice", "no", "语音介绍"}};

    static String note(Req r) {
        StringBuilder b = new StringBuilder("<html><head><meta charset='utf-8'><title>注意事项</title></head><body><h3>认证聊客</h3><p>认证需要完善：");
        for (String[] i : ITEMS) b.append(i[2]).append(i[1].equals("yes") ? "（必填）" : "（选填）").append(" ");
        return b.append("</p><p>提交后将在1个工作日内审核。</p></body></html>").toString();
    }

    static String rule(Req r) {
        return "<html><head><meta charset='utf-8'><title>聊客规范</title></head><body><h3>聊客规范</h3>"
                + "<p>请使用本人真实资料；通话中不得发布违规内容；收益按通话时长结算。</p></body></html>";
    }

    /** The self-check page's text, plain. */
    static String setDes(Req r) {
        Map<String, String> u = r.me();
        String brand = u == null || u.get("brand") == null ? "" : u.get("brand");
        return "为了不漏接来电，提交审核前会检查" + (brand.isEmpty() ? "" : "您的" + brand + "手机") + "：悬浮窗权限已开启、电池优化已关闭。未通过的项请点“去设置”开启。";
    }

    /**
     * The profile page: {nick, head, and <item>_state/_text for each item}; "error" marks a required item that is
     * empty, which stops the application there. Asking for it marks an application as started ("angel" yes).
     */
    static String file(Req r) {
        Map<String, String> u = r.me();
        List<Object> kv = new ArrayList<>();
        if (u == null) return Json.obj("nick", "", "nick_state", "error", "nick_text", "请先登录");
        kv.addAll(List.of("nick", u.get("nick")));
        String[] keys = {"nick", "head", "file", "pay", "phone", "voice"};
        for (int i = 0; i < ITEMS.length; i++) {
            String v = u.get(ITEMS[i][0]) == null ? "" : u.get(ITEMS[i][0]);
            String state = !v.isEmpty() ? "ok" : ITEMS[i][1].equals("yes") ? "error" : "no";
            if (keys[i].equals("head")) kv.addAll(List.of("head", v.isEmpty() ? "" : Hall.head(u, r)));
            kv.addAll(List.of(keys[i] + "_state", state, keys[i] + "_text",
                    state.equals("ok") ? (keys[i].equals("nick") ? v : "已完善") : state.equals("error") ? "未填写" : "选填"));
        }
        Map<String, String> a = application(u.get("uid"));
        boolean host = u.get("role").equals("angel");
        kv.addAll(List.of("result_state", host ? "ok" : a != null ? "audit" : "no", "result_text", host ? "已认证" : a != null ? "审核中" : "未提交"));
        if (!host && a == null) u.put("angel", "yes");
        return Json.obj(kv.toArray());
    }

    /** Plain text: the answer to the application; a required item left empty refuses it. */
    static String submit(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "请先登录";
        if (u.get("role").equals("angel")) return "您已经是认证聊客了";
        for (String[] i : ITEMS) {
            if (i[1].equals("yes") && (u.get(i[0]) == null || u.get(i[0]).isEmpty())) return "提交失败：请先完善" + i[2];
        }
        u.put("angel", "no");
        if (application(u.get("uid")) != null) return "您的认证申请正在审核中，请耐心等待";
        store().record("applies", "uid", u.get("uid"), "state", "audit");
        return "提交成功，我们将在1个工作日内完成审核";
    }

    // ---- roles

    /** The main account of u's group: the one whose role u is, or u. */
    static String main(Map<String, String> u) {
        for (Map<String, String> m : store().list("roles")) if (m.get("uid2").equals(u.get("uid"))) return m.get("uid");
        return u.get("uid");
    }

    /** The accounts of the group whose main account is main, the main one first. */
    static List<String> group(String main) {
        List<String> uids = new ArrayList<>(List.of(main));
        for (Map<String, String> m : store().list("roles")) if (m.get("uid").equals(main)) uids.add(m.get("uid2"));
        return uids;
    }

    /** RoleAdapter rows {uid (main), uid2, nick, t}. */
    static String roles(Req r) {
        Map<String, String> u = r.me();
        List<String> rows = new ArrayList<>();
        if (u != null) {
            String main = main(u);
            for (String uid2 : group(main)) {
                Map<String, String> v = store().users.get(uid2);
                rows.add(Json.obj("uid", main, "uid2", uid2, "nick", v.get("nick"), "t", time(v)));
            }
        }
        return page(rows, r);
    }

    /** RoleAddActivity: {remark, uid}; uid 0 with the reason when no role is made. */
    static String roleAdd(Req r) {
        Map<String, String> u = r.me();
        String nick = r.get("nick").trim();
        if (u == null) return Json.obj("remark", "请先登录", "uid", "0");
        if (nick.isEmpty()) return Json.obj("remark", "请输入昵称", "uid", "0");
        if (!r.get("gender").equals("boy") && !r.get("gender").equals("girl")) return Json.obj("remark", "请选择性别", "uid", "0");
        String main = main(u);
        if (group(main).size() > MAX_ROLES) return Json.obj("remark", "最多只能添加" + MAX_ROLES + "个角色", "uid", "0");
        for (Map<String, String> v : store().users.values()) {
            if (nick.equals(v.get("nick"))) return Json.obj("remark", "昵称“" + nick + "”已被使用", "uid", "0");
        }
        Map<String, String> v = store().add("nick", nick, "gender", r.get("gender"), "inviter", "0");
        store().record("roles", "uid", main, "uid2", v.get("uid"));
        return Json.obj("remark", "角色“" + nick + "”创建成功", "uid", v.get("uid"));
    }

    /** The switch to another account of the caller's group: {uid, sid}, a new session for it; no uid when refused. */
    static String roleLogin(Req r) {
        Map<String, String> u = caller(r);
        Map<String, String> v = store().users.get(r.get("uid"));
        if (u == null) return Json.obj("msg", "请先登录");
        if (v == null || !group(main(u)).contains(v.get("uid")) || !v.get("state").equals("ok")) return Json.obj("msg", "不能切换到该账号");
        Store.keep(v, r, "aid");
        return Json.obj("uid", v.get("uid"), "sid", store().login(v));
    }

    /** Deletes a role (never the main account) of the caller's group; the app ignores the answer. */
    static String roleDel(Req r) {
        Map<String, String> u = caller(r);
        if (u == null) return "logout";
        String main = main(u);
        String uid2 = r.get("uid");
        if (uid2.equals(main)) return "no";
        for (Map<String, String> m : store().list("roles")) {
            if (m.get("uid").equals(main) && m.get("uid2").equals(uid2)) {
                store().list("roles").remove(m);
                Map<String, String> v = store().users.get(uid2);
                v.put("state", "del");
                v.put("sid", "");
                return "ok";
            }
        }
        return "no";
    }
}
