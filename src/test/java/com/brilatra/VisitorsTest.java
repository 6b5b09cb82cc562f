package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.my.MyMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 我的's rows of this job: 访客 (VisitorActivity), 喜欢我的 (LikerActivity, long press to delete), 公告's 差评
 * (BadActivity), 今日积分 and 本月积分 (ScoreActivity, ScoreMonthActivity, the level page), and 放电 (FlashActivity, with
 * the device check, free and super flash, and the contribution value log CValueActivity). Each test takes a new host
 * of its own; the visits and likes are made by the seeded users 北风 (2007) and 小鹿 (2008) through user/visit.jsp and
 * user/like.jsp with their own sessions; calls and income are written to the stand-in's shared records as the calls
 * and gifts jobs write them.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorsTest {
    static final String SERVER = "http://127.0.0.1:8080/";
    RunApp app;

    /**
     * Starts the backend, then reads its private static store field by reflection. Every helper
     * that writes records or users reaches the store through here.
     */
    static Object store() throws Exception {
        backend.Backend.start();
        Field f = backend.Backend.class.getDeclaredField("store");
        f.setAccessible(true);
        return f.get(null);
    }

    /** A record of the stand-in's shared list (Store.lists), made by the test's own call to it; at that time when one is given. */
    @SuppressWarnings("unchecked")
    static void record(String list, long time, String... kv) throws Exception {
        Object store = store();
        // Looked up by exact parameter types (String, String[]), so the kv varargs pass straight
        // through as that array.
        Method record = store.getClass().getDeclaredMethod("record", String.class, String[].class);
        record.setAccessible(true);
        // Holding the store's monitor keeps the new record and the change of its time one step for
        // any code that also locks the store.
        synchronized (store) {
            Map<String, String> m = (Map<String, String>) record.invoke(store, list, kv);
            // A time of 0 keeps the time record set. A positive one backdates it: now minus 40
            // days lands in an earlier month.
            if (time > 0) m.put("time", String.valueOf(time));
        }
    }

    /** A new host (angel) of this test, phone 1390000<uid>, password 123456; joined long ago, so last in the hall's lists. */
    @SuppressWarnings("unchecked")
    static String newHost(String nick) throws Exception {
        Object store = store();
        Method add = store.getClass().getDeclaredMethod("add", String[].class);
        add.setAccessible(true);
        synchronized (store) {
            // The cast to Object passes the array as add's single argument instead of spreading it
            // as invoke's varargs.
            Map<String, String> u = (Map<String, String>) add.invoke(store, (Object) new String[]{"nick", nick, "role", "angel",
                    "gender", "girl", "age", "23", "address", "苏州", "password", "123456", "price_voice", "1", "time", "0"});
            // The phone comes from the uid add assigned (uid 3001 gives 13900003001). signIn
            // depends on this 1390000 prefix, while seeded users use 1380000.
            u.put("phone", "1390000" + u.get("uid"));
            return u.get("uid");
        }
    }

    /** A GET as a seeded user, with the session of its own and the myuid and mysid that myURL adds. */
    static String as(String uid, String path, String... kv) throws Exception {
        // Each call logs in again, so every GET carries a fresh sid of that user.
        JSONObject login = new JSONObject(tools.myURL.get(SERVER + "login/login.do.jsp?phone=1380000" + uid + "&password=123456"));
        StringBuilder url = new StringBuilder(SERVER + path + "?myuid=" + uid + "&mysid=" + login.getString("sid"));
        // Keys and values come in pairs, and an odd trailing key is dropped. Only values are
        // URL-encoded, so keys must be URL-safe.
        for (int i = 0; i + 1 < kv.length; i += 2) url.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return tools.myURL.get(url.toString());
    }

    /** Started and signed in as the host through the app's own screen, then its 我的 tab. */
    void signIn(String uid) throws Exception {
        app = new RunApp();
        app.waitMs = 300;
        // signInWith returns the uid it ended up signed in as, which proves the 1390000 phone
        // belongs to this host.
        assertEquals(uid, app.signInWith("1390000" + uid));
        app.step("main_home");
    }

    String screen() {
        return RunApp.texts(app.top().getWindow().getDecorView());
    }

    String text(int id) {
        return ((TextView) app.top().findViewById(id)).getText().toString();
    }

    /** The dialog that shows this text now, if one does. */
    static Dialog showing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs stay in ShadowDialog's list after they close, so isShowing keeps dismissed
            // ones out.
            if (d.isShowing() && RunApp.texts(d.getWindow().getDecorView()).contains(text)) return d;
        }
        return null;
    }

    /** Waits for the dialog with this text and taps its button (ok or cancel). */
    void answer(String text, int button) throws Exception {
        // The text is the failure message, naming the dialog that never came.
        assertTrue(text, app.until(() -> showing(text) != null));
        showing(text).findViewById(button).performClick();
        // Waiting for it to close keeps a later lookup from finding this same dialog.
        assertTrue(app.until(() -> showing(text) == null));
    }

    /** The host's row as others see it in the hall. */
    static JSONObject hallRow(String uid) throws Exception {
        // uid=0 asks as no signed-in user. Gives null when the host is not among the rows.
        JSONArray rows = new JSONArray(tools.myURL.get(SERVER + "hall/get.jsp?type=angel&uid=0"));
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("uid").equals(uid)) return rows.getJSONObject(i);
        return null;
    }

    @Test
    public void visitsAndLikesOfOtherUsersShowAndALikerIsDeleted() throws Exception {
        String host = newHost("青青");
        as("2007", "user/visit.jsp", "uid", host);
        as("2008", "user/visit.jsp", "uid", host);
        as("2007", "user/visit.jsp", "uid", host); // 北风 comes again: listed once, at this visit
        as("2007", "user/like.jsp", "uid", "2007", "uid2", host, "act", "add");
        as("2008", "user/like.jsp", "uid", "2008", "uid2", host, "act", "add");
        signIn(host);

        app.step("home_visitor");
        assertTrue(app.until(() -> app.top() instanceof VisitorActivity && screen().contains("北风") && screen().contains("小鹿")));
        // Newest visit first: 2007's repeat visit came after 2008's.
        assertTrue(screen().indexOf("北风") < screen().indexOf("小鹿"));
        // The first and last index are equal, so two visits from one user still make a single row.
        assertEquals(screen().indexOf("北风"), screen().lastIndexOf("北风"));
        app.step("nick#2"); // a row opens that visitor's page
        assertTrue(app.until(() -> app.top() instanceof UserActivity && text(R.id.title_text).equals("小鹿")));
        app.step("back", "back");

        app.step("home_like");
        assertTrue(app.until(() -> app.top() instanceof LikerActivity && screen().contains("北风") && screen().contains("小鹿")));
        // Likers are listed newest first: 2008 liked after 2007.
        assertTrue(screen().indexOf("小鹿") < screen().indexOf("北风"));
        assertTrue(screen().contains("\"北风\" \"30\" \"南京\""));
        app.step("long:nick#2", "text#1"); // 北风's row: 删除
        assertTrue(app.until(() -> !screen().contains("北风")));
        app.step("back", "home_like"); // as the stand-in keeps it now
        assertTrue(app.until(() -> app.top() instanceof LikerActivity && screen().contains("小鹿")));
        assertFalse(screen().contains("北风"));
    }

    @Test
    public void aBadRatingOfACallShowsInTheBadReviews() throws Exception {
        String host = newHost("安琪");
        long now = System.currentTimeMillis();
        // The calls are one second apart with an empty rate. Only the chat.add.jsp reports below
        // rate them.
        record("calls", now - 2000, "from", "2007", "to", host, "seconds", "185", "price", "1", "sum", "4", "state", "end", "rate", "");
        record("calls", now - 1000, "from", "2008", "to", host, "seconds", "60", "price", "1", "sum", "1", "state", "end", "rate", "");
        // each caller's finish screen rates the call (report/chat.add.jsp, this user as uid2)
        as("2007", "report/chat.add.jsp", "uid", host, "uid2", "2007", "type", "bad", "reason", "态度恶劣,一直不说话,", "remark", "接通后半天不说话", "black", "false");
        as("2008", "report/chat.add.jsp", "uid", host, "uid2", "2008", "type", "good", "reason", "聊得开心,", "remark", "", "black", "false");
        signIn(host);

        app.step("btn_notice", "title_button"); // 公告, then its 差评
        assertTrue(app.until(() -> app.top() instanceof BadActivity && screen().contains("北风")));
        assertTrue(screen().contains("态度恶劣,一直不说话") && screen().contains("接通后半天不说话"));
        assertFalse(screen().contains("小鹿")); // her rating was good
    }

    @Test
    public void scoreDayAndMonthListTheEarningsAndTheLevelPageOpens() throws Exception {
        String host = newHost("小满");
        record("income", 0, "uid", host, "sum", "12", "from", "2007", "note", "语音通话", "remark", "通话6分钟");
        record("income", 0, "uid", host, "sum", "30", "from", "2008", "note", "礼物", "remark", "玫瑰 x3");
        // The negative sum is a withdrawal, not an earning. Today's total is 12 + 30 = 42, without
        // it and without the 40-day-old 20.
        record("income", 0, "uid", host, "sum", "-5", "from", "", "note", "提现", "remark", "支付宝"); // no earning
        record("income", System.currentTimeMillis() - 40 * 86400000L, "uid", host, "sum", "20", "from", "2007", "note", "语音通话",
                "remark", "通话10分钟"); // an earlier month
        signIn(host);
        // Both 我的 rows show 42, because the 20 lies at least 40 days back, which is always an
        // earlier month.
        assertTrue(app.until(() -> ((MyMenu) app.top().findViewById(R.id.home_score_day)).num.getText().toString().equals("42")));
        assertEquals("42", ((MyMenu) app.top().findViewById(R.id.home_score_month)).num.getText().toString());

        app.step("home_score_day");
        assertTrue(app.until(() -> app.top() instanceof ScoreActivity && screen().contains("+30") && screen().contains("积分 42")));
        // Each row shows the payer's nick as a link, then the remark, then the signed sum.
        assertTrue(screen().contains("北风</a> 通话6分钟\" \"+12\"") && screen().contains("小鹿</a> 玫瑰 x3\" \"+30\""));
        // This list runs oldest first: the +12 was recorded before the +30.
        assertTrue(screen().indexOf("+12") < screen().indexOf("+30"));
        assertFalse(screen().contains("提现") || screen().contains("+20"));
        assertEquals("今日积分", text(R.id.title_text));
        app.step("title_button", "href#1"); // the hosts' level page
        assertTrue(app.until(() -> app.top() instanceof Web && text(R.id.title_text).equals("等级说明")));
        app.step("back", "back");

        app.step("home_score_month");
        // Must match the month page's day format, or the row check never succeeds.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(app.until(() -> app.top() instanceof ScoreMonthActivity && screen().contains("\"" + today + "\" \"42\"")));
        assertTrue(screen().contains("累计积分 42"));
        assertFalse(screen().contains("\"20\""));
        // The first day row is today, the only day with earnings this month.
        app.step("date#1"); // that day's earnings
        assertTrue(app.until(() -> app.top() instanceof ScoreActivity && text(R.id.title_text).equals(today + " 积分") && screen().contains("+30")));
        assertTrue(screen().contains("+12"));
    }

    @Test
    public void flashShowsItsStateAndFreeAndSuperFlashChangeIt() throws Exception {
        String host = newHost("阿紫");
        record("income", 0, "uid", host, "sum", "8", "from", "2007", "note", "礼物", "remark", "玫瑰 x8");
        record("income", 0, "uid", host, "sum", "6", "from", "2008", "note", "打赏", "remark", "");
        signIn(host);
        app.step("home_flash");
        assertTrue(app.until(() -> app.top() instanceof FlashActivity && text(R.id.c_state).equals("空闲")));
        // Each earning adds 1 contribution value, as the +1 entries checked in the log below show.
        assertEquals("贡献值 2", text(R.id.c_cvalue));

        // no overlay permission yet: the device check stops it
        app.step("btn_free");
        answer("悬浮窗权限未开启", R.id.cancel);
        // The device check stopped the flash before any request, so the hall state stays empty.
        assertEquals("", hallRow(host).getString("state"));

        // Makes Settings.canDrawOverlays report true, so the device check passes.
        ShadowSettings.setCanDrawOverlays(true);
        app.step("btn_free");
        answer("确定要放电吗", R.id.ok);
        assertTrue(app.until(() -> showing("放电成功") != null && text(R.id.c_state).equals("放电中")));
        // After a free flash the button shows a countdown and stays disabled.
        assertTrue(text(R.id.btn_free).endsWith("后可放电") && !app.top().findViewById(R.id.btn_free).isEnabled());
        assertTrue(text(R.id.c_flash_text).startsWith("放电至"));
        assertEquals("flash", hallRow(host).getString("state"));

        app.step("btn_super");
        answer("即将扣除1个贡献值", R.id.ok);
        assertTrue(app.until(() -> showing("超级放电成功") != null && text(R.id.c_state).equals("超级放电中")));
        assertEquals("贡献值 1", text(R.id.c_cvalue));
        app.step("c_cvalue"); // the contribution value log: the two earnings and the flash, newest first
        assertTrue(app.until(() -> app.top() instanceof CValueActivity && screen().contains("超级放电")));
        String log = screen();
        assertTrue(log.indexOf("超级放电") < log.indexOf("小鹿</a>") && log.indexOf("小鹿</a>") < log.indexOf("北风</a>"));
        // Balances after each entry: 0 to 1 and 1 to 2 from the earnings, then 2 to 1 from the
        // super flash.
        assertTrue(log.contains("\"贡献值:1\" \"-1\"") && log.contains("\"贡献值:2\" \"+1\"") && log.contains("\"贡献值:1\" \"+1\""));
        app.step("back");

        app.step("btn_super");
        answer("即将扣除1个贡献值", R.id.ok);
        // The second super flash spends the last contribution value.
        assertTrue(app.until(() -> text(R.id.c_cvalue).equals("贡献值 0")));
        app.step("btn_super"); // none left: the app's own message, nothing sent
        assertTrue(app.until(() -> showing("对不起，您的贡献值不足") != null));
    }
}
