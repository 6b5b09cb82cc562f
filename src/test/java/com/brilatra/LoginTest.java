/*
 * Robolectric tests that drive the app's sign-up, sign-in, password-reset, sign-out and fallback
 * screens against a local server. Each test calls run to start the app, accept the agreement and
 * reach MainTabs, then performs named steps and waits on conditions. Results are checked in four
 * places: the screen on top, the texts of shown dialogs and toasts (said), the saved uid, sid and
 * role preferences (cookies), and the server's own account record, which account reads by
 * reflection. Each test that creates an account uses its own phone number, so records made by one
 * test cannot satisfy another.
 */
package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.brilatra.wxapi.WXEntryActivity;
import com.dialog.NickDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.App;
import tools.myURL;

/** Sign-up and sign-in as a signed-out user meets them after the start: codes, passwords, a forgotten password, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Base URL that newAccount posts to; it must be the same server the app talks to, or the
     * accounts made here would be invisible to it.
     */
    static final String SERVER = "http://127.0.0.1:8080/";

    /** The start and the agreement, then the user's steps; the "my" tab of a signed-out user opens LoginActivity. */
    static RunApp run(String... steps) throws Exception {
        RunApp app = new RunApp();
        app.waitMs = 300;
        app.start();
        // Accepts the agreement dialog shown at start; without this step MainTabs would not be
        // reached.
        app.step("ok");
        // until returns whether the condition came true in time, so a start that stalls fails here
        // rather than in a later step.
        assertTrue(app.until(() -> on(app, MainTabs.class)));
        app.step(steps);
        return app;
    }

    /** The app's singletons keep the context they were first made with; Robolectric makes a new application for each test. */
    static SharedPreferences cookies() {
        // Mode 0 is Context.MODE_PRIVATE; the name must match the file the app writes uid, sid and
        // role to, since the tests read those keys here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("brilatra", 0);
    }

    /** The latest texts of the dialogs shown in this test (SayDialog closes itself after 2 s) and of the latest toast. */
    static String said() {
        StringBuilder b = new StringBuilder();
        // Goes over every dialog shown so far, closed ones included, so a message whose dialog
        // already closed itself still counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) b.append(RunApp.texts(d.getWindow().getDecorView()));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        String toast = "";
        if (!toasts.isEmpty()) {
            View v = toasts.get(toasts.size() - 1).getView();
            // A toast with a custom view has its text read from that view; ShadowToast's text is
            // only used when there is no view.
            toast = v == null ? ShadowToast.getTextOfLatestToast() : RunApp.texts(v);
        }
        // The result has the form "dialog texts|toast text"; tests only use contains, so it does
        // not matter which part holds the message. With no toast it ends in a bare "|".
        return b + "|" + toast;
    }

    /** Types the four digits into RegistCodeActivity's boxes; the last one submits. */
    static void typeCode(RunApp app, String code) throws Exception {
        // The code needs at least four characters, or charAt throws; the boxes are filled in
        // order, so the submit happens only once the fourth box is set.
        app.step("c_code_1=" + code.charAt(0), "c_code_2=" + code.charAt(1), "c_code_3=" + code.charAt(2), "c_code_4=" + code.charAt(3));
    }

    static String wrong(String code) {
        // Keeps the first three digits and moves the last one up by one, wrapping 9 to 0: "4829"
        // becomes "4820", "1234" becomes "1235". The result always differs from the code, provided
        // the last character is a digit.
        return code.substring(0, 3) + (char) ('0' + (code.charAt(3) - '0' + 1) % 10);
    }

    /** The code RegistCodeActivity got for the phone, once it came. */
    static String sentCode(RunApp app) throws Exception {
        // The cast throws if another screen is on top, so callers reach RegistCodeActivity before
        // calling this.
        final RegistCodeActivity screen = (RegistCodeActivity) app.top();
        // Polls until the screen's code field is no longer empty, which happens once the code has
        // come.
        assertTrue("code sent", app.until(() -> !screen.code.isEmpty()));
        return screen.code;
    }

    /** The stand-in's account of that phone: what the app sent shows up there. */
    @SuppressWarnings("unchecked")
    static Map<String, String> account(String phone) throws Exception {
        java.lang.reflect.Field f = Class.forName("backend.Backend").getDeclaredField("store");
        f.setAccessible(true);
        // The field is static, so it is read with a null instance.
        Object store = f.get(null);
        java.lang.reflect.Method byPhone = store.getClass().getDeclaredMethod("byPhone", String.class);
        byPhone.setAccessible(true);
        // Returns null when no account has that phone, which is how tests prove a wrong code
        // created nothing.
        return (Map<String, String>) byPhone.invoke(store, phone);
    }

    /** An account of this test's own, made as RegistCodeActivity makes it. */
    static void newAccount(String phone, String password) {
        Map<String, String> p = new HashMap<>();
        p.put("phone", phone);
        p.put("password", password);
        // The nick ends with the phone's digits from index 7: "13911110004" gives "0004".
        p.put("nick", "测试" + phone.substring(7));
        p.put("gender", "girl");
        p.put("inviter", "0");
        // A reply without a "uid" key means the server refused the account, and the test stops
        // here rather than failing later at sign-in.
        assertTrue(myURL.post(SERVER + "regist/add.jsp", p).contains("\"uid\""));
    }

    static boolean on(RunApp app, Class<?> screen) {
        // isInstance is false for a null top, so this is false while no activity is shown.
        return screen.isInstance(app.top());
    }

    @Test
    public void newPhoneSignsUpWithCodeAndPicksNick() throws Exception {
        String phone = "13911110001";
        RunApp app = run("main_home");
        assertTrue(on(app, LoginActivity.class));
        // The agreement box is ticked before asking for the code; compare the next test, where
        // skipping it brings up the agreement dialog.
        app.step("c_phone=" + phone, "c_agree", "btn_code");
        typeCode(app, sentCode(app));

        // A phone with no account goes through sign-up, so MainTabs comes back with the nick
        // dialog; a sign-in of a known phone shows none.
        assertTrue("back in MainTabs with the nick dialog", app.until(() -> on(app, MainTabs.class) && RunApp.dialog() instanceof NickDialog));
        assertTrue(said().contains("注册成功"));
        Map<String, String> a = account(phone);
        // The saved uid and sid must equal the server's record, and App must hand out the same
        // uid.
        assertEquals(a.get("uid"), cookies().getString("uid", null));
        assertEquals(a.get("sid"), cookies().getString("sid", null));
        assertEquals(a.get("uid"), App.getUID());

        final NickDialog nick = (NickDialog) RunApp.dialog();
        app.step("radio_girl");
        // Picking the gender fills the nick choices; the wait ends once a current nick is shown.
        assertTrue("nicks for girls", app.until(() -> nick.cur != null && !nick.cur.getText().isEmpty()));
        app.step("c_text#2");
        // The chosen nick is read before submit so the account can be compared with what was
        // shown.
        String picked = nick.cur.getText();
        app.step("submit");
        assertTrue(app.until(() -> !nick.isShowing()));
        assertEquals(picked, account(phone).get("nick"));
        assertEquals("girl", account(phone).get("gender"));
    }

    @Test
    public void seededUserSignsInWithCodeAfterAgreementAndAWrongCode() throws Exception {
        RunApp app = run("main_home", "btn_code");
        // Messages come in order: first a missing phone, then the missing agreement, each stopping
        // before a code is sent.
        assertTrue(said().contains("请输入11位手机号"));
        app.step("c_phone=13800002005", "btn_code");
        assertTrue("agreement asked", said().contains("登录和注册需要同意"));
        app.step("ok");
        assertTrue(on(app, RegistCodeActivity.class));
        String code = sentCode(app);

        // A wrong code empties the last box and saves no uid, so the screen stays ready for
        // another try.
        typeCode(app, wrong(code));
        assertTrue(app.until(() -> said().contains("验证码不正确")));
        RegistCodeActivity screen = (RegistCodeActivity) app.top();
        assertEquals("", screen.c_code_4.getText().toString());
        assertNull(cookies().getString("uid", null));

        typeCode(app, code);
        assertTrue(app.until(() -> on(app, MainTabs.class)));
        // The seeded account of this phone has uid 2005 and role angel.
        assertEquals("2005", cookies().getString("uid", null));
        assertEquals("angel", cookies().getString("role", null));
        assertTrue(said().contains("登录成功"));
        assertFalse("no nick dialog for a sign-in", RunApp.dialog() instanceof NickDialog);
    }

    @Test
    public void passwordSignInAndItsMessages() throws Exception {
        RunApp app = run("main_home", "title_button", "btn_login");
        // Password sign-in checks an empty phone before an empty password.
        assertTrue(said().contains("请输入手机号"));
        app.step("c_phone=13800002006", "btn_login");
        assertTrue(said().contains("请输入密码"));
        // 000000 is not this account's password, so the screen stays and no uid is saved.
        app.step("c_password=000000", "c_agree", "btn_login");
        assertTrue(app.until(() -> said().contains("手机号或密码不正确")));
        assertTrue(on(app, LoginActivity.class));
        assertNull(cookies().getString("uid", null));

        // 123456 is the seeded account's password.
        app.step("c_password=123456", "btn_login");
        assertTrue(app.until(() -> "2006".equals(cookies().getString("uid", null))));
        assertTrue(app.until(() -> on(app, MainTabs.class)));
        assertEquals("angel", cookies().getString("role", null));
        assertEquals(account("13800002006").get("sid"), App.getSID());
    }

    @Test
    public void forgottenPasswordIsResetWithCodeAndTheNewOneSignsIn() throws Exception {
        String phone = "13911110004";
        newAccount(phone, "old444");
        // The number differs from the account just made, so the reset is refused and sign-up is
        // offered instead.
        RunApp app = run("main_home", "title_button", "c_forget", "c_phone=13911119994", "c_password=new444", "submit");
        assertTrue("an unknown phone is offered sign-up", said().contains("此手机号尚未注册"));
        app.step("cancel", "c_phone=" + phone, "c_password=new444", "submit");
        assertTrue(on(app, RegistCodeActivity.class));
        String code = sentCode(app);

        typeCode(app, wrong(code));
        assertTrue(app.until(() -> said().contains("验证码不正确")));
        // A wrong code must leave the stored password as it was.
        assertEquals("old444", account(phone).get("password"));
        typeCode(app, code);
        assertTrue(app.until(() -> said().contains("密码设置成功")));
        app.step("ok");
        assertTrue(on(app, LoginActivity.class));

        // After the reset the old password no longer signs in, and the new one does.
        app.step("title_button", "c_phone=" + phone, "c_password=old444", "c_agree", "btn_login");
        assertTrue(app.until(() -> said().contains("手机号或密码不正确")));
        app.step("c_password=new444", "btn_login");
        assertTrue(app.until(() -> on(app, MainTabs.class)));
        assertEquals(account(phone).get("uid"), cookies().getString("uid", null));
    }

    @Test
    public void registerScreenTakesNickGenderThenPhoneAndCode() throws Exception {
        String phone = "13911110005";
        // The final "ok" accepts the sign-up offer for an unknown phone and opens RegistActivity.
        RunApp app = run("main_home", "title_button", "c_forget", "c_phone=" + phone, "c_password=pw5555", "submit", "ok");
        assertTrue(on(app, RegistActivity.class));
        app.step("c_agree", "submit");
        // RegistActivity checks the nick first, then the gender, and only then moves on to the
        // phone screen.
        assertTrue(said().contains("请输入昵称"));
        app.step("c_nick=秋水", "submit");
        assertTrue(said().contains("请选择性别"));
        app.step("radio_boy", "submit");
        assertTrue(on(app, RegistPhoneActivity.class));
        app.step("c_phone=" + phone, "c_password=pw5555", "submit");
        String code = sentCode(app);

        typeCode(app, wrong(code));
        assertTrue("checked by the app", said().contains("验证码不正确"));
        // Null means the wrong code was rejected before any account was created.
        assertNull(account(phone));
        typeCode(app, code);
        assertTrue(app.until(() -> on(app, MainTabs.class)));
        Map<String, String> a = account(phone);
        assertEquals(a.get("uid"), cookies().getString("uid", null));
        assertEquals("秋水", a.get("nick"));
        assertEquals("boy", a.get("gender"));
        // The password typed on the phone screen is stored as typed.
        assertEquals("pw5555", a.get("password"));
    }

    @Test
    public void forgetPhoneAndCodeScreensResetPassword() throws Exception {
        String phone = "13911110006";
        newAccount(phone, "old666");
        // The deep link opens ForgetPhoneActivity directly; submitting with no phone gives the
        // first message.
        RunApp app = run("link=brilatra://com.brilatra.ForgetPhoneActivity", "submit");
        assertTrue(said().contains("请输入注册手机号"));
        app.step("c_phone=13911119996", "submit");
        assertTrue(app.until(() -> said().contains("此手机号尚未注册")));
        app.step("c_phone=" + phone, "submit");
        assertTrue(app.until(() -> on(app, CodeActivity.class)));
        final CodeActivity screen = (CodeActivity) app.top();
        app.step("btn_send");
        // CodeActivity fills code2 only after btn_send.
        assertTrue(app.until(() -> !screen.code2.isEmpty()));

        app.step("c_code=" + wrong(screen.code2), "submit");
        assertTrue(said().contains("验证码错误"));
        app.step("c_code=" + screen.code2, "submit");
        assertTrue(on(app, ForgetPasswordActivity.class));
        // Two different passwords are refused before anything is sent.
        app.step("c_password=new666", "c_password2=new667", "submit");
        assertTrue(said().contains("两次输入密码不一致"));
        app.step("c_password2=new666", "submit");
        assertTrue(app.until(() -> said().contains("新密码设置成功")));
        assertEquals("new666", account(phone).get("password"));

        app.step("ok", "title_button", "c_phone=" + phone, "c_password=new666", "c_agree", "btn_login");
        assertTrue(app.until(() -> on(app, MainTabs.class)));
        assertEquals(account(phone).get("uid"), cookies().getString("uid", null));
    }

    @Test
    public void codeScreenSignsUpWithTheWholeProfile() throws Exception {
        String phone = "13911110007";
        RunApp app = run("link=brilatra://com.brilatra.CodeActivity?phone=" + phone + "&password=pw7777&nick=夏至&gender=girl"
                + "&year=2000&month=6&day=21&animal=龙&star=巨蟹座&invitor=0&province=浙江&city=杭州&pid=11&cid=101&action=regist", "btn_send");
        final CodeActivity screen = (CodeActivity) app.top();
        assertTrue(app.until(() -> !screen.code2.isEmpty()));
        app.step("c_code=" + screen.code2, "submit");
        assertTrue(said().contains("注册成功"));
        assertTrue(app.until(() -> on(app, MainTabs.class)));
        Map<String, String> a = account(phone);
        assertEquals(a.get("uid"), cookies().getString("uid", null));
        // A fresh sign-up gets role user, unlike the seeded accounts' angel.
        assertEquals("user", cookies().getString("role", null));
        assertEquals("夏至", a.get("nick"));
        // The account's address takes the city from the link.
        assertEquals("杭州", a.get("address"));
    }

    @Test
    public void codeScreenDoesNotSignUpAPhoneThatHasAnAccount() throws Exception {
        RunApp app = run("link=brilatra://com.brilatra.CodeActivity?phone=13800002001&password=pw1111&nick=重名&gender=girl"
                + "&year=2000&month=1&day=1&animal=龙&star=摩羯座&invitor=0&province=浙江&city=杭州&pid=11&cid=101&action=regist", "btn_send");
        final CodeActivity screen = (CodeActivity) app.top();
        assertTrue(app.until(() -> !screen.code2.isEmpty()));
        app.step("c_code=" + screen.code2, "submit");
        // The phone already has an account, so the reply has no uid; the message is the JSON
        // library's error for that missing key, and nothing is saved.
        assertTrue(app.until(() -> said().contains("No value for uid")));
        assertTrue(on(app, CodeActivity.class));
        assertNull(cookies().getString("uid", null));
    }

    @Test
    public void aNewPasswordWithPlusAndAmpersandIsKeptAsTypedAndSignsIn() throws Exception {
        String phone = "13911110008";
        newAccount(phone, "old888");
        RunApp app = run("link=brilatra://com.brilatra.ForgetPhoneActivity", "c_phone=" + phone, "submit");
        assertTrue(app.until(() -> on(app, CodeActivity.class)));
        final CodeActivity screen = (CodeActivity) app.top();
        app.step("btn_send");
        assertTrue(app.until(() -> !screen.code2.isEmpty()));
        // + and & carry meaning in query strings and form bodies; the asserts show they are stored
        // and checked exactly as typed.
        app.step("c_code=" + screen.code2, "submit", "c_password=a+b&8", "c_password2=a+b&8", "submit");
        assertTrue(app.until(() -> said().contains("新密码设置成功")));
        assertEquals("a+b&8", account(phone).get("password"));

        app.step("ok", "title_button", "c_phone=" + phone, "c_password=a+b&8", "c_agree", "btn_login");
        assertTrue(app.until(() -> on(app, MainTabs.class)));
        assertEquals(account(phone).get("uid"), cookies().getString("uid", null));
    }

    @Test
    public void signOutFromSettingsAndFromLogoutScreen() throws Exception {
        RunApp app = run("main_home", "title_button", "c_phone=13800002002", "c_password=123456", "c_agree", "btn_login");
        assertTrue(app.until(() -> on(app, MainTabs.class) && "2002".equals(cookies().getString("uid", null))));
        // the sign-out of 设置 (main_home, title_refresh, home_exit) is SettingsTest's; here the LogoutActivity screen
        app.step("link=brilatra://com.brilatra.LogoutActivity");
        assertTrue(app.until(() -> on(app, LoginActivity.class)));
        assertNull(cookies().getString("uid", null));
        assertNull(cookies().getString("sid", null));
        // After sign-out, App reports the sid "0" while the uid and sid preferences are gone.
        assertEquals("0", App.getSID());
    }

    @Test
    public void oneClickAndWeChatTakeTheirFallbacks() throws Exception {
        RunApp app = run("link=brilatra://com.brilatra.LoginPhoneActivity", "btn_start");
        // Without a carrier token the one-click start falls back to phone sign-in, and the WeChat
        // button stays hidden.
        assertTrue("no carrier token: phone sign-in", on(app, LoginActivity.class));
        assertEquals("no WeChat sign-in offered", View.GONE, app.top().findViewById(R.id.c_wx).getVisibility());

        // WeChat answering with an auth code that no registered app id can exchange
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 is the WeChat SDK's success code, so the app goes on to exchange the auth
        // code, and the failure shows in a message with no uid saved.
        resp.errCode = 0;
        resp.state = "login";
        resp.code = "081abc";
        wx.onResp(resp);
        assertTrue(app.until(() -> said().contains("微信登录失败")));
        assertNull(cookies().getString("uid", null));

        // The data has no uid, so submitting on RegistWXActivity fails with the missing-key
        // message and the screen stays open.
        app.step("link=brilatra://com.brilatra.RegistWXActivity?data={\"nick\":\"微信用户\",\"gender\":\"girl\"}", "c_agree", "title_button");
        assertTrue(app.until(() -> said().contains("No value for uid")));
        assertTrue(on(app, RegistWXActivity.class));
        assertNull(cookies().getString("uid", null));
    }
}
