// Part of the stand-in for the app's HTTP backend, which cannot be had: sign-up and sign-in (codes, passwords, nicknames).
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

class Login {
    static void routes(Map<String, Backend.Api> m) {
        m.put("login/wx.show.jsp", Login::wxShow);
        m.put("regist/check.jsp", Login::registCheck);
        m.put("code/token.jsp", Login::token);
        m.put("code/sms.jsp", Login::sms);
        m.put("code/send.jsp", Login::send);
        m.put("login/login.code.jsp", Login::loginCode);
        m.put("login/login.do.jsp", Login::loginDo);
        m.put("regist/add.jsp", Login::registAdd);
        m.put("regist/submit.jsp", Login::registSubmit);
        m.put("regist/give.jsp", Login::give);
        m.put("regist/nick.rand.jsp", Login::nickRand);
        m.put("regist/nick.save.jsp", Login::nickSave);
        m.put("code/voice.jsp", Login::voice);
        m.put("login/pass.set.jsp", Login::passSet);
        m.put("login/wx.conf.jsp", Login::wxConf);
        m.put("login/wx.jsp", Login::wx);
        m.put("regist/wx.jsp", Login::registWx);
        m.put("doc/rule.jsp", Login::rule);
    }

    static Store store() {
        return Backend.store;
    }

    /** {show, privacy}: privacy "false" leaves the agreement box for the user to tick. */
    static String wxShow(Req r) {
        return Json.obj("show", store().wx_show, "privacy", "false");
    }

    /** "ok" while no account has this phone, "no" once one has. */
    static String registCheck(Req r) {
        return store().byPhone(r.get("phone")) == null ? "ok" : "no";
    }

    static String token(Req r) {
        String token = Long.toHexString(store().random.nextLong() & Long.MAX_VALUE);
        store().tokens.put(r.get("phone"), token);
        return Json.obj("token", token);
    }

    /** Sends (here: hands back) a 4-digit code for the phone whose token matches. */
    static String sms(Req r) {
        String phone = r.get("phone");
        if (r.get("token").isEmpty() || !r.get("token").equals(store().tokens.remove(phone))) {
            return Json.obj("text", "发送失败，请返回重试", "code", "");
        }
        return Json.obj("text", "验证码已发送至" + phone, "code", code(phone));
    }

    /** CodeActivity's code, which the app checks itself; text2 labels the voice-code button shown when the wait is over. */
    static String send(Req r) {
        String phone = r.get("phone");
        return Json.obj("text", "验证码已发送至" + phone, "text2", "收不到短信？使用语音验证码", "way", "sms", "code", code(phone), "template", "");
    }

    /** A new code read out by a call instead of a text. */
    static String voice(Req r) {
        String phone = r.get("phone");
        return Json.obj("text", "语音验证码将以电话形式通知到" + phone, "text2", "没听清？再次获取语音验证码", "way", "voice", "code", code(phone), "template", "");
    }

    /** A new code for the phone, kept and printed instead of sent (-Dsms=NNNN fixes it, so that a run of the app can type it). */
    static String code(String phone) {
        String fixed = System.getProperty("sms", "");
        String code = fixed.matches("\\d{4}") ? fixed : String.format("%04d", store().random.nextInt(10000));
        store().codes.put(phone, code);
        System.out.println("backend: code for " + phone + ": " + code);
        return code;
    }

    /**
     * A forgotten password. RegistCodeActivity sends the code, checked here: {code ("ok"), text}. ForgetPasswordActivity
     * sends none, as CodeActivity checked it: the code sent to the phone must still be open.
     */
    static String passSet(Req r) {
        String phone = r.get("phone");
        Map<String, String> u = store().byPhone(phone);
        String sent = store().codes.get(phone);
        if (u == null) return Json.obj("code", "no", "text", "此手机号尚未注册");
        if (sent == null || (r.has("code") && !r.get("code").equals(sent))) return Json.obj("code", "no", "text", "验证码不正确");
        if (r.get("password").isEmpty()) return Json.obj("code", "no", "text", "请设置登录密码");
        store().codes.remove(phone);
        u.put("password", r.get("password"));
        return Json.obj("code", "ok", "text", "密码设置成功");
    }

    /** {appid}: the app id registered with WeChat, which this stand-in has none of (so wx.show.jsp hides the button). */
    static String wxConf(Req r) {
        return Json.obj("appid", store().wx_appid);
    }

    /**
     * WeChat's auth code, exchanged with WeChat for the user's openid. Without an app id registered there, no code
     * is granted or exchanged: openid "" is the failed sign-in, which sends the app back to its phone sign-in.
     */
    static String wx(Req r) {
        return Json.obj("act", "", "uid", "0", "sid", "", "openid", "", "nick", "", "head", "");
    }

    /** RegistWXActivity's sign-up from the WeChat profile of login/wx.jsp; with no openid granted there is none: {msg}, no uid. */
    static String registWx(Req r) {
        return Json.obj("msg", "微信授权已失效，请使用手机号注册");
    }

    /** The rules page that the sign-in screen and the settings link (Web adds uid, gender and role). */
    static String rule(Req r) {
        return "<html><head><meta charset='utf-8'><title>用户行为规范</title></head><body><h3>用户行为规范</h3>"
                + "<p>请文明聊天，不发布违法、色情、诈骗或骚扰他人的内容；违反者将被封禁账号。</p></body></html>";
    }

    /** {uid, sid, msg, role, act}: act "code" for a wrong code, "regist" when the phone had no account yet, else "login". */
    static String loginCode(Req r) {
        String phone = r.get("phone");
        String code = r.get("code");
        if (phone.isEmpty() || code.isEmpty() || !code.equals(store().codes.get(phone))) {
            return Json.obj("uid", "0", "sid", "", "msg", "验证码不正确", "role", "", "act", "code");
        }
        store().codes.remove(phone);
        Map<String, String> u = store().byPhone(phone);
        String act = "login";
        if (u == null) {
            u = store().add("phone", phone, "inviter", r.get("inviter"));
            u.put("nick", "用户" + u.get("uid"));
            act = "regist";
        }
        return signIn(u, act.equals("regist") ? "注册成功" : "登录成功", "act", act);
    }

    /** {uid, sid, msg, role}; uid "0" with the reason when phone and password don't match. */
    static String loginDo(Req r) {
        Map<String, String> u = store().byPhone(r.get("phone"));
        if (u == null || u.get("password").isEmpty() || !u.get("password").equals(r.get("password"))) {
            return Json.obj("uid", "0", "sid", "", "msg", "手机号或密码不正确", "role", "");
        }
        return signIn(u, "登录成功");
    }

    static String signIn(Map<String, String> u, String msg, String... more) {
        List<Object> kv = new ArrayList<>();
        if (!u.get("state").equals("ok")) {
            kv.addAll(List.of("uid", "0", "sid", "", "msg", "此账号已被封禁", "role", ""));
        } else {
            kv.addAll(List.of("uid", u.get("uid"), "sid", store().login(u), "msg", msg, "role", u.get("role")));
        }
        kv.addAll(List.of((Object[]) more));
        return Json.obj(kv.toArray());
    }

    /** RegistCodeActivity's sign-up (the code was checked by the app): {uid, sid}. */
    static String registAdd(Req r) {
        return regist(r, "phone", "password", "nick", "gender", "inviter");
    }

    /** CodeActivity's sign-up with the whole profile: {uid, sid}. */
    static String registSubmit(Req r) {
        return regist(r, "phone", "password", "nick", "gender", "year", "month", "day", "animal", "star",
                "province", "city", "pid", "cid", "invitor");
    }

    /** A taken phone gets no uid, so the app stores nothing. */
    static String regist(Req r, String... keys) {
        if (r.get("phone").isEmpty() || store().byPhone(r.get("phone")) != null) {
            return Json.obj("msg", "此手机号已注册");
        }
        Map<String, String> u = store().add();
        Store.keep(u, r, keys);
        if (u.get("nick").isEmpty()) u.put("nick", "用户" + u.get("uid"));
        int year = Store.num(r.get("year"));
        if (year > 1900) u.put("age", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - year));
        if (!r.get("city").isEmpty()) u.put("address", r.get("city"));
        return Json.obj("uid", u.get("uid"), "sid", store().login(u));
    }

    /** Device details sent after a sign-up; the app ignores the answer. */
    static String give(Req r) {
        Map<String, String> u = store().users.get(r.get("uid"));
        if (u == null) return "no";
        Store.keep(u, r, "aid", "appid", "version_code", "oaid", "fid", "brand", "version", "product", "rom", "agent", "harmony", "display");
        return "ok";
    }

    static final String[][] WORDS = {
            {"温柔", "安静", "甜甜", "微笑", "晴天", "蓝色", "小小", "清晨"}, {"的猫", "小鹿", "月亮", "花开", "云朵", "海风", "糖果", "星星"},
            {"阳光", "沉默", "远方", "勇敢", "北方", "清风", "老街", "午后"}, {"少年", "大叔", "旅人", "骑士", "青松", "小熊", "山川", "咖啡"}};

    /** Comma-separated nicknames for the gender that no account uses yet. */
    static String nickRand(Req r) {
        int g = r.get("gender").equals("boy") ? 2 : 0;
        List<String> used = new ArrayList<>();
        for (Map<String, String> u : store().users.values()) used.add(u.get("nick"));
        List<String> nicks = new ArrayList<>();
        for (int tries = 0; nicks.size() < 6 && tries < 100; tries++) {
            String n = WORDS[g][store().random.nextInt(8)] + WORDS[g + 1][store().random.nextInt(8)];
            if (!used.contains(n) && !nicks.contains(n)) nicks.add(n);
        }
        return String.join(",", nicks);
    }

    static String nickSave(Req r) {
        Map<String, String> u = r.me();
        if (u == null) return "logout";
        String nick = r.get("nick").trim();
        if (nick.isEmpty()) return "no";
        u.put("nick", nick.length() > 10 ? nick.substring(0, 10) : nick);
        if (!r.get("gender").isEmpty()) u.put("gender", r.get("gender"));
        return "ok";
    }
}
