package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings (设置) and the screens around it: the rows of SettingsActivity, suggestion, update check and download,
 * child mode, sign-out, cancelling the account, the 隐身 and 屏蔽 lists, the blacklist, clear, week and who, and the
 * device guide (SetActivity) with the power check. Each test signs in its own user; accounts a test closes are made
 * by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String SERVER = "http://127.0.0.1:8080/";
    RunApp app = new RunApp();

    {
        // Every step of this class waits 500 ms; code() lowers it to 100 ms for its four taps and
        // then restores whatever value was set.
        app.waitMs = 500;
    }

    // ---------------- helpers ----------------

    /** The visible views of that id in the dialog on top, else in the screen on top. */
    List<View> views(int id) {
        List<View> found = new ArrayList<>();
        // The dialog on top is searched first. The screen is searched only when the dialog has no
        // view of that id, so an id present in both yields just the dialog's views.
        if (RunApp.dialog() != null) RunApp.find(RunApp.dialog().getWindow().getDecorView(), id, found);
        if (found.isEmpty()) RunApp.find(app.top().getWindow().getDecorView(), id, found);
        return found;
    }

    List<String> texts(int id) {
        List<String> out = new ArrayList<>();
        // Views that are not TextViews are skipped, so indexes into this list count TextViews only
        // and can differ from those of views(id).
        for (View v : views(id)) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The texts of the dialog on top, or "". */
    static String dialog() {
        // With no dialog this gives "", so the contains() checks in the tests read false rather
        // than failing on null.
        return RunApp.dialog() == null ? "" : RunApp.texts(RunApp.dialog().getWindow().getDecorView());
    }

    /** A toast of exactly this text, or a custom one whose texts hold it, was shown. */
    static boolean toasted(String text) {
        // showedToast only matches plain text toasts exactly. Toasts with a custom view carry
        // their text in the view, so those views are searched next.
        if (org.robolectric.shadows.ShadowToast.showedToast(text)) return true;
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (t.getView() != null && RunApp.texts(t.getView()).contains(text)) return true;
        }
        return false;
    }

    static String http(String url) throws Exception {
        // The whole body is read and decoded as UTF-8, since the replies hold Chinese text as well
        // as JSON.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stand-in's store (package-private in backend), for what it keeps and for making a test's own data. */
    static Object store() throws Exception {
        // The field is static and package-private, so it is read through reflection with a null
        // target. This fails with ClassNotFoundException if backend.Backend is not on the test
        // classpath.
        java.lang.reflect.Field f = Class.forName("backend.Backend").getDeclaredField("store");
        f.setAccessible(true);
        return f.get(null);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, String>> kept(String list) throws Exception {
        // The store's list is read afresh on each call, so sizes taken before and after an action
        // compare correctly.
        java.lang.reflect.Method m = store().getClass().getDeclaredMethod("list", String.class);
        m.setAccessible(true);
        return (List<Map<String, String>>) m.invoke(store(), list);
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> user(String uid) throws Exception {
        java.lang.reflect.Field f = store().getClass().getDeclaredField("users");
        f.setAccessible(true);
        // Gives null for a uid the store does not know, so a following get() throws.
        return ((Map<String, Map<String, String>>) f.get(store())).get(uid);
    }

    /** A new account of the test's own, signed up as RegistCodeActivity does after its code: its uid. */
    static String newUser(String phone) throws Exception {
        // The backend is started here because this request goes out before any sign-in through the
        // app.
        backend.Backend.start();
        // The password 123456 is the one the tests later type when signing in as this account.
        return new JSONObject(http(SERVER + "regist/add.jsp?phone=" + phone + "&password=123456&nick=test&gender=boy")).getString("uid");
    }

    /** Starts the app and signs in with this phone through the app's own screen. */
    void signIn(String phone) throws Exception {
        app.signInWith(phone);
    }

    /** Types a four-digit code into ChildActivity's boxes, one digit a box. */
    void code(String digits) throws Exception {
        long wait = app.waitMs;
        app.waitMs = 100;
        // The boxes are c_code_1 to c_code_4. digits must have at least four characters, or charAt
        // throws.
        for (int i = 0; i < 4; i++) app.step("c_code_" + (i + 1) + "=" + digits.charAt(i));
        app.waitMs = wait;
    }

    /** From the hall: the 我的 tab, then its settings button. */
    void openSettings() throws Exception {
        app.step("main_home");
        // The tab has to be opened first, since title_refresh is the settings button on the 我的
        // tab.
        app.step("title_refresh");
        assertTrue(app.until(() -> app.top() instanceof SettingsActivity));
    }

    // ---------------- tests ----------------

    @Test
    public void settingsFromTheHomeTabSendsASuggestionAndSaysTheAppIsUpToDate() throws Exception {
        app.signIn("2007");
        openSettings();
        // The second text row belongs to 检查更新; get(1) needs at least two text rows on the screen.
        assertEquals("", texts(R.id.text).get(1)); // 检查更新: no newer version in the stand-in

        app.step("home_update");
        assertTrue(app.until(() -> dialog().contains("当前已经是最新版本")));

        app.step("home_us"); // 关于我们 and 联系客服: the server's pages in the app's Web screen
        assertTrue(app.until(() -> app.top() instanceof Web));
        // Only the start is compared, because more query parameters follow uid.
        assertTrue(shadowOf((android.webkit.WebView) views(R.id.webview).get(0)).getLastLoadedUrl().startsWith(SERVER + "doc/about.jsp?uid=2007&"));
        app.step("back", "back", "home_contact");
        assertTrue(app.until(() -> app.top() instanceof HelpActivity));
        assertTrue(shadowOf((android.webkit.WebView) views(R.id.webview).get(0)).getLastLoadedUrl().startsWith(SERVER + "doc/help.contact.jsp?uid=2007&"));
        app.step("back", "back"); // its own loading dialog first (Robolectric's WebView finishes no page), then the screen
        assertTrue(app.until(() -> app.top() instanceof SettingsActivity));

        app.step("home_suggest");
        assertTrue(app.until(() -> app.top() instanceof Suggest));
        // The store is shared by all tests, so the count is taken here and only the change is
        // checked.
        int before = kept("suggests").size();
        app.step("submit"); // nothing typed: refused, nothing sent
        assertTrue(dialog().contains("内容不能空"));
        assertEquals(before, kept("suggests").size());
        app.step("say_content=通话有时会断，希望改进", "submit");
        assertTrue(app.until(() -> dialog().contains("提交成功")));
        // New suggestions are appended, so the last entry is this test's.
        Map<String, String> s = kept("suggests").get(kept("suggests").size() - 1);
        assertEquals("2007", s.get("uid"));
        assertEquals("通话有时会断，希望改进", s.get("content"));
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloadedFromTheStandIn() throws Exception {
        // The shared store's version is raised to 2 for this test only. The finally block puts it
        // back to 1, so other tests are offered no update.
        java.lang.reflect.Field version = store().getClass().getDeclaredField("version_code");
        version.setAccessible(true);
        version.set(store(), 2);
        try {
            app.signIn("2006");
            openSettings();
            assertTrue(app.until(() -> texts(R.id.text).contains("发现新版本")));

            // 以后再说: the stand-in is told, and a later start does not offer this version again
            app.step("home_update");
            assertTrue(app.until(() -> dialog().contains("检测到新版本") && dialog().contains("新版本 2")));
            app.step("cancel");
            // A put-off is recorded per user and version, which is what lets the later start skip
            // the offer.
            assertTrue(app.until(() -> kept("update_cancels").stream().anyMatch(c -> "2006".equals(c.get("uid")) && "2".equals(c.get("version_code")))));

            // 立即更新: the package is fetched in the background from the URL update/get.jsp gave
            app.step("home_update");
            assertTrue(app.until(() -> dialog().contains("立即更新")));
            app.step("ok");
            assertTrue(app.until(() -> toasted("开始在后台下载")));
            Intent started = null;
            // This drains every started service and keeps the last DownLoadService intent; other
            // services are ignored.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(DownLoadService.class.getName())) started = i;
            }
            assertNotNull(started);
            assertEquals(SERVER + "update/brilatra.apk?version_code=2", started.getStringExtra("url"));

            // Android starts the service; the system's download service fetches the package into the app's files
            Robolectric.buildService(DownLoadService.class, started).create().startCommand(0, 1);
            File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "立刻聊");
            // The file is checked by content as well as by existence, so a partly written or stale
            // file does not pass.
            assertTrue(app.until(() -> apk.exists() && new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).contains("versionCode=2")));
            Intent install = null;
            // The installer is started only after the download completes, so this polls for up to
            // 5000 ms, running the app between tries.
            for (long end = System.currentTimeMillis() + 5000; install == null && System.currentTimeMillis() < end; app.until(() -> true)) {
                install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull(install); // the installer, once the download is complete
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            View progress = MainTabs.MainTabs_2.findViewById(R.id.CompletedView); // the download bar over the tabs
            assertTrue(app.until(() -> !progress.isShown())); // closed at the end
            MainTabs.downloadBar.StopTime();

            app.start(); // a later start: login/check.jsp no longer offers the version put off
            assertTrue(app.until(() -> app.top() instanceof MainTabs));
            assertFalse(dialog().contains("检测到新版本"));
        } finally {
            // This sits in finally so that a failed assertion still restores version 1 for the
            // other tests.
            version.set(store(), 1);
        }
    }

    @Test
    public void childModeIsSetWithACodeAndOnlyTheRightCodeLiftsIt() throws Exception {
        app.signIn("2005");
        openSettings();
        app.step("home_child");
        assertTrue(app.until(() -> app.top() instanceof ChildActivity));
        app.step("btn_open");
        // The first four digits set the code, and the screen then asks for confirmation.
        code("1234"); // set
        assertEquals("确认密码", texts(R.id.c_code_text).get(0));
        code("1235"); // a different confirmation
        assertTrue(dialog().contains("两次密码输入不一致"));
        // After a mismatch, ok starts over at 设置密码, so the code is entered twice again.
        app.step("ok");
        assertEquals("设置密码", texts(R.id.c_code_text).get(0));
        code("2468");
        code("2468");
        assertTrue(toasted("青少年模式已开启"));
        assertFalse(views(R.id.btn_close).isEmpty());

        app.start(); // a later start opens child mode instead of the app
        assertTrue(app.until(() -> app.top() instanceof ChildActivity));
        app.step("btn_close");
        // A wrong code leaves child mode on and keeps ChildActivity on top.
        code("1234");
        assertTrue(dialog().contains("密码不正确"));
        assertTrue(app.top() instanceof ChildActivity);
        app.step("ok");
        code("2468");
        assertTrue(app.until(() -> toasted("青少年模式已关闭") && app.top() instanceof MainTabs));
        // Lifting child mode keeps the same account signed in.
        assertEquals("2005", tools.App.getUID());
    }

    @Test
    public void signingOutReturnsToSignInAndALaterStartIsSignedOut() throws Exception {
        app.signIn("2004");
        openSettings();
        app.step("home_exit");
        assertTrue(dialog().contains("确定退出当前账号吗"));
        app.step("ok");
        assertTrue(app.until(() -> app.top() instanceof LoginActivity));
        assertTrue("MainTabs closed", MainTabs.MainTabs_2.isFinishing());

        app.start();
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        // A uid of "0" means no one is signed in.
        assertEquals("0", tools.App.getUID());
        app.step("main_home"); // the 我的 tab asks for a sign-in again
        assertTrue(app.until(() -> app.top() instanceof LoginActivity));
    }

    @Test
    public void cancellingTheAccountGoesThroughItsNoticeAndConfirmation() throws Exception {
        // The result is "139" plus eight digits, because 10000000 + n % 90000000 lies in
        // 10000000..99999999. For example, n % 90000000 = 12345 gives 13910012345. A fresh number
        // means each run gets an account of its own.
        String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        String uid = newUser(phone);
        signIn(phone);
        openSettings();
        app.step("log_off");
        assertTrue(app.until(() -> app.top() instanceof CancelActivity));
        assertEquals(SERVER + "cancel/note.jsp", shadowOf((android.webkit.WebView) views(R.id.webview).get(0)).getLastLoadedUrl());
        assertTrue(texts(R.id.privacy).get(0).contains("《立刻聊注销须知》"));
        app.step("btn_next"); // not agreed: stays
        assertTrue(toasted("请先阅读并且同意《立刻聊注销须知》"));
        assertTrue(app.top() instanceof CancelActivity);
        app.step("c_agree", "btn_next");
        assertTrue(app.until(() -> app.top() instanceof CancelSubmitActivity));
        assertEquals(SERVER + "cancel/confirm.jsp", shadowOf((android.webkit.WebView) views(R.id.webview).get(0)).getLastLoadedUrl());

        app.step("btn_submit"); // not agreed here either: not asked
        assertFalse(dialog().contains("注销将会删除"));
        app.step("c_agree", "btn_submit");
        assertTrue(dialog().contains("注销将会删除您的所有信息"));
        app.step("cancel"); // 取消: nothing sent
        // Cancelling the dialog leaves the account's state at "ok"; only confirming sets it to
        // "del".
        assertEquals("ok", user(uid).get("state"));
        app.step("btn_submit", "ok");
        assertTrue(app.until(() -> app.top() instanceof LoginActivity));
        assertTrue(toasted("注销成功"));
        assertEquals("del", user(uid).get("state"));
        assertEquals("0", tools.App.getUID());

        app.step("title_button", "c_phone=" + phone, "c_password=123456", "c_agree", "btn_login"); // the account is gone
        // Only part of the message is matched.
        assertTrue(app.until(() -> dialog().contains("此账号")));
        assertTrue(app.top() instanceof LoginActivity);
    }

    @Test
    public void logOffScreenAsksForThreeClearsFirst() throws Exception {
        String phone = "137" + (10000000 + System.nanoTime() % 90000000);
        String uid = newUser(phone);
        signIn(phone);
        app.step("link=brilatra://com.brilatra.LogOffActivity");
        assertTrue(app.until(() -> app.top() instanceof LogOffActivity));
        app.step("clear_user");
        assertTrue(dialog().contains("请先依次删除上面资料"));
        app.step("ok");
        // These three clears are made in this order before clear_user; until then clear_user only
        // shows the 请先依次删除 notice.
        for (String item : new String[]{"clear_wx", "clear_letter", "clear_record"}) {
            app.step(item);
            assertTrue(dialog().contains("确定删除所有"));
            app.step("ok");
            assertTrue(app.until(() -> dialog().contains("删除成功")));
        }
        app.step("clear_user");
        assertTrue(dialog().contains("确定要彻底删除此账号吗"));
        app.step("ok");
        assertTrue(app.until(() -> toasted("您的账号已经注销")));
        assertEquals("del", user(uid).get("state"));
        assertEquals("0", tools.App.getUID());
    }

    @Test
    public void usersAreAddedToAndRemovedFromTheSecretAndShieldLists() throws Exception {
        app.signIn("2002");
        // 屏蔽: the screen for the user to shield (a link, as server pages open it) collects that account's ids and adds each
        app.step("link=brilatra://com.brilatra.ShieldAddActivity?uid=2003");
        assertTrue(app.until(() -> app.top() instanceof ShieldAddActivity));
        app.step("title_button");
        assertTrue(app.until(() -> dialog().contains("添加完成")));
        // The account's uid is added first and its phone second, matching the order of the stored
        // shields below.
        assertEquals(List.of("2003", "13800002003"), texts(R.id.id));
        List<String> shielded = new ArrayList<>();
        // Only rows from 2002 are taken, because other tests write to the same store.
        for (Map<String, String> s : kept("shields")) if ("2002".equals(s.get("from"))) shielded.add(s.get("item") + ":" + s.get("id"));
        assertEquals(List.of("uid:2003", "phone:13800002003"), shielded);
        app.step("ok", "back");

        // 隐身名单: 2005 found by its ID in SecretAddActivity and added from its row
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        app.step("main_home", "home_secret", "title_button", "s_key=2005", "search");
        assertTrue(app.until(() -> app.top() instanceof SecretAddActivity && texts(R.id.nick).equals(List.of("一一"))));
        // "#n" picks the nth view of the id, counting from 1, as the removals further down show.
        app.step("btn_add#1");
        assertTrue(app.until(() -> dialog().contains("已加入隐身名单")));
        app.step("ok", "back");
        assertTrue(app.until(() -> app.top() instanceof SecretActivity && texts(R.id.nick).size() == 2));
        // 安安 is the account shielded above and is listed before the one just added.
        assertEquals(List.of("安安", "一一"), texts(R.id.nick));
        app.step("btn_del#1");
        assertTrue(dialog().contains("确定移除隐秘名单吗"));
        app.step("ok");
        assertTrue(app.until(() -> texts(R.id.nick).equals(List.of("一一"))));
        // Removing 安安 here also removed 2002's shields, so this list and the 屏蔽 list are the same
        // data.
        assertTrue(kept("shields").stream().noneMatch(s -> "2002".equals(s.get("from"))));

        app.step("back", "home_secret"); // read back on reopening, and the same list under 屏蔽熟人
        assertTrue(app.until(() -> app.top() instanceof SecretActivity && texts(R.id.nick).equals(List.of("一一"))));
        app.step("link=brilatra://com.brilatra.ShieldActivity");
        assertTrue(app.until(() -> app.top() instanceof ShieldActivity && texts(R.id.nick).equals(List.of("一一"))));
        app.step("btn_del#1", "ok");
        assertTrue(app.until(() -> texts(R.id.nick).isEmpty()));
        app.step("back", "back", "home_secret");
        assertTrue(app.until(() -> app.top() instanceof SecretActivity));
        assertTrue(texts(R.id.nick).isEmpty());
    }

    @Test
    public void shieldingAUidWithoutAnAccountEndsInAMessageAndCanBeTriedAgain() throws Exception {
        app.signIn("2002");
        app.step("link=brilatra://com.brilatra.ShieldAddActivity?uid=1999");
        assertTrue(app.until(() -> app.top() instanceof ShieldAddActivity));
        app.step("title_button");
        assertTrue(app.until(() -> dialog().contains("操作出错 请重试")));
        // The add button stays visible after the failure, so the user can try again.
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.title_button).getVisibility());
    }

    @Test
    public void aBlockedUserIsListedInTheBlacklistAndRemoved() throws Exception {
        app.signIn("2003");
        // 2006 is blocked before 2001, so the list further down shows 2001's nick first.
        for (String uid : new String[]{"2006", "2001"}) { // 拉黑 on each user's page, confirmed
            app.step("link=brilatra://com.brilatra.UserActivity?uid=" + uid);
            assertTrue(app.until(() -> app.top() instanceof UserActivity && !texts(R.id.title_text).get(0).isEmpty()));
            app.step("title_more", "text#2", "ok");
            assertTrue(app.until(() -> dialog().contains("已经把对方拉黑")));
            assertTrue(app.until(() -> RunApp.dialog() == null)); // it closes itself
            app.step("back");
            assertTrue(app.until(() -> app.top() instanceof MainTabs));
        }
        app.step("main_home", "home_black");
        assertTrue(app.until(() -> app.top() instanceof BlackActivity && texts(R.id.nick).size() == 2));
        assertEquals(List.of("小雨", "阿杰"), texts(R.id.nick)); // newest first

        app.step("btn_del#2");
        assertTrue(dialog().contains("确定移除黑名单吗"));
        app.step("ok");
        // The row goes at once, but the store is only updated after the reply, hence the wait on
        // the next line.
        assertEquals(List.of("小雨"), texts(R.id.nick));
        assertTrue(app.until(() -> kept("blacks").stream().noneMatch(b -> "2003".equals(b.get("from")) && "2006".equals(b.get("to")))));

        app.step("back", "home_black"); // read back on reopening
        assertTrue(app.until(() -> app.top() instanceof BlackActivity && texts(R.id.nick).equals(List.of("小雨"))));
    }

    @Test
    public void clearWeekAndWhoSaveAndReadBack() throws Exception {
        backend.Backend.start();
        JSONObject other = new JSONObject(http(SERVER + "login/login.do.jsp?phone=13800002005&password=123456"));
        String sid = other.getString("sid");
        // The other user's sid is given both as sid and as mysid.
        http(SERVER + "letter/send.jsp?sid=" + sid + "&uid2=2007&content=hi&item=home&id=0&myuid=2005&mysid=" + sid);
        app.signIn("2007");
        app.step("main_letter");
        assertTrue(app.until(() -> texts(R.id.nick).contains("一一")));

        // 清除记录: the user's letters, on the user's side only
        app.step("main_home", "home_clear", "clear_letter");
        assertTrue(dialog().contains("确定删除所有私信记录吗"));
        app.step("ok");
        assertTrue(app.until(() -> dialog().contains("删除成功")));
        app.start(); // the 私信 list as the next start loads it (an open list keeps its rows when a reload comes back empty)
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        app.step("main_letter");
        // A fixed wait is used because the next check asserts an absence, which a polling wait
        // would pass too early.
        app.settle(1500);
        assertFalse(texts(R.id.nick).contains("一一"));
        // Clearing is one-sided: the other user still has the conversation with 2007.
        assertTrue(http(SERVER + "letter/letters.jsp?page=1&myuid=2005&mysid=" + sid).contains("\"uid\":\"2007\""));

        // 接听时段: Sunday off, Monday from 06:00
        app.step("main_home", "home_week");
        assertTrue(app.until(() -> app.top() instanceof WeekActivity && texts(R.id.time1).size() >= 3));
        app.step("radio2#1", "time1#2", "text#7");
        // Only the first two rows are checked before saving.
        assertEquals(List.of("00:00", "06:00"), texts(R.id.time1).subList(0, 2));
        app.step("title_more");
        assertTrue(app.until(() -> dialog().contains("保存成功")));
        app.step("back", "back", "home_week");
        assertTrue(app.until(() -> app.top() instanceof WeekActivity && texts(R.id.time1).size() >= 3));
        // After reopening, rows one to three read 00:00–00:00, 06:00–24:00 and 00:00–24:00.
        assertEquals(List.of("00:00", "06:00", "00:00"), texts(R.id.time1).subList(0, 3));
        assertEquals(List.of("00:00", "24:00", "24:00"), texts(R.id.time2).subList(0, 3));
        assertTrue(((android.widget.RadioButton) views(R.id.radio2).get(0)).isChecked());
        assertTrue(((android.widget.RadioButton) views(R.id.radio3).get(1)).isChecked());

        // 通话对象: girls from 上海 黄浦区
        app.step("back", "link=brilatra://com.brilatra.WhoActivity");
        assertTrue(app.until(() -> app.top() instanceof WhoActivity && texts(R.id.text).contains("不限制")));
        app.step("menu_gender", "text#3", "menu_address", "text#3", "text#2", "title_more");
        assertTrue(app.until(() -> dialog().contains("保存成功")));
        app.step("back", "back", "link=brilatra://com.brilatra.WhoActivity");
        assertTrue(app.until(() -> app.top() instanceof WhoActivity && texts(R.id.text).contains("只跟女生聊天")));
        assertTrue(texts(R.id.text).contains("上海 黄浦区"));

        // 隐身: turned on, and on again on reopening
        app.step("back", "back", "home_hide", "track", "back", "home_hide");
        assertTrue(app.until(() -> app.top() instanceof HideActivity && ((com.my.MySwitch) views(R.id.switch_hide).get(0)).getChecked()));
    }

    @Test
    public void hostsAreSentToTheDeviceGuideAndWarnedOfPowerSaving() throws Exception {
        app.signIn("2001");
        // Only a later start runs the host device check.
        app.start(); // a later start checks a host's device (SetURL, set/check.jsp): no overlay permission here
        assertTrue(app.until(() -> dialog().contains("悬浮窗权限未开启")));
        app.step("ok");
        assertTrue(app.until(() -> app.top() instanceof SetActivity && RunApp.texts(app.top().getWindow().getDecorView()).contains("第1步：开启悬浮窗权限")));
        assertFalse(RunApp.texts(app.top().getWindow().getDecorView()).contains("设置已完成"));
        // Settings.canDrawOverlays now returns true, so a refresh finds the first step done.
        ShadowSettings.setCanDrawOverlays(true); // the user turns it on, comes back and refreshes
        app.step("title_button");
        assertTrue(app.until(() -> RunApp.texts(app.top().getWindow().getDecorView()).contains("设置已完成")));
        assertFalse(RunApp.texts(app.top().getWindow().getDecorView()).contains("开启悬浮窗权限"));

        // with the settings done, a phone in power-saving mode gets the power warning, whose ok opens the power guide
        ShadowBuild.setBrand("xiaomi");
        // The brand and this setting together make the start show the power warning; the dialog
        // names the brand.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "POWER_SAVE_MODE_OPEN", "1");
        app.start();
        assertTrue(app.until(() -> dialog().contains("省电模式已开启") && dialog().contains("xiaomi")));
        app.step("ok");
        assertTrue(app.until(() -> app.top() instanceof SetActivity && texts(R.id.title_text).contains("省电设置")));
    }
}
