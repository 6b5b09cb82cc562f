package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brilatra.wxapi.WXEntryActivity;
import com.dialog.ShareDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

/** Invites and shares, the red packet, becoming a host, and roles, as a signed-in user takes them. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /**
     * Shared by every test for random phones and role nicknames; two calls drawing the same value
     * would give the same phone.
     */
    static final Random random = new Random();

    /**
     * Each test has a new Application, but the app's singletons live on in the one class loader of the run: those
     * that keep a context (the cookie writer, the pop-ups) start over, as in a new process.
     */
    /** A new account of its own (through the stand-in's sign-up), so the checks here disturb no seeded user. */
    static String register(String gender) throws Exception {
        // Started here so the sign-up request below has a server even when it is the first request
        // of the run.
        backend.Backend.start();
        // 137 plus eight zero-padded random digits gives eleven digits: a draw of 4521 becomes
        // 13700004521.
        String phone = "137" + String.format("%08d", random.nextInt(100000000));
        JSONObject json = new JSONObject(tools.myURL.get("http://127.0.0.1:8080/regist/add.jsp?phone=" + phone
                + "&password=123456&gender=" + gender + "&inviter=0"));
        // A positive uid means the account was created; the phone, not the uid, is returned
        // because sign-in goes by phone.
        assertTrue(json.getInt("uid") > 0);
        return phone;
    }

    static RunApp signIn(String phone) throws Exception {
        // A new RunApp for each sign-in, so each test drives its own screens.
        RunApp app = new RunApp();
        app.waitMs = 300;
        app.signInWith(phone);
        return app;
    }

    static String uid() {
        // The uid saved by sign-in in the brilatra preferences; "0" when nobody is signed in,
        // which the role test relies on to see a switch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("brilatra", 0).getString("uid", "0");
    }

    static String dialogText() {
        Dialog d = RunApp.dialog();
        // Empty when RunApp reports no dialog, so contains() checks simply fail while polling.
        return d == null ? "" : RunApp.texts(d.getWindow().getDecorView());
    }

    static boolean dialogSays(RunApp app, String text) throws Exception {
        return app.until(() -> dialogText().contains(text));
    }

    static String phone(int last4) {
        // 139, four random digits, then the four given ones: last4 1001 with a draw of 37 gives
        // 13900371001.
        return "139" + String.format("%04d", random.nextInt(10000)) + String.format("%04d", last4);
    }

    static String masked(String phone) {
        // Keeps the first three and last four digits: 13900371001 becomes 139****1001.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    @Test
    public void twoInvitedPhonesAreListedInTheInviteTabs() throws Exception {
        RunApp app = signIn(register("boy"));
        String a = phone(1001), b = phone(1002);
        // Submitting with no number shows a toast asking for eleven digits.
        app.step("link=brilatra://com.brilatra.InviteAddActivity", "submit");
        assertTrue(ShadowToast.showedToast("请输入11位手机号"));
        for (String p : new String[]{a, b}) {
            app.step("c_phone=" + p, "submit");
            // Each invite confirms with the number, and ok closes that dialog before the next one.
            assertTrue(dialogSays(app, "已邀请" + p));
            app.step("ok");
        }
        app.step("back", "main_home", "home_invite");
        // The cast reaches inviteUserFragment, whose view holds the list of invited phones.
        InviteActivity invite = (InviteActivity) app.top();
        // The list shows numbers masked, so both masked forms must appear.
        assertTrue(app.until(() -> RunApp.texts(invite.inviteUserFragment.getView()).contains(masked(a))
                && RunApp.texts(invite.inviteUserFragment.getView()).contains(masked(b))));
        // The remark counts the two phones invited above.
        assertTrue(app.until(() -> ((TextView) invite.findViewById(R.id.c_remark)).getText().toString().contains("您已邀请2人")));
    }

    @Test
    public void aPhoneIsInvitedOnceAndOnlyWithoutAnAccount() throws Exception {
        String other = register("girl");
        String mine = register("boy");
        RunApp app = signIn(mine);
        String p = phone(2001);
        app.step("link=brilatra://com.brilatra.InviteAddActivity", "c_phone=" + p, "submit");
        assertTrue(dialogSays(app, "已邀请" + p));
        // The same number again is refused as already invited.
        app.step("ok", "c_phone=" + p, "submit");
        assertTrue(dialogSays(app, "该手机号已被邀请"));
        // A number with an account is refused as registered.
        app.step("ok", "c_phone=" + other, "submit");
        assertTrue(dialogSays(app, "该手机号已注册"));
        // One's own number is refused separately.
        app.step("ok", "c_phone=" + mine, "submit");
        assertTrue(dialogSays(app, "不能邀请自己"));
    }

    @Test
    public void sharesToQqAndWechatEndNotInstalledAndTheLinkCountsClicks() throws Exception {
        RunApp app = signIn(register("boy"));
        String me = uid();
        app.step("main_home", "home_invite");
        InviteActivity invite = (InviteActivity) app.top();
        TextView link = invite.findViewById(R.id.c_link);
        // The invite link carries the user's uid as inviter once the page has loaded it.
        assertTrue(app.until(() -> link.getText().toString().contains("inviter=" + me)));
        app.step("btn_copy");
        assertTrue(ShadowToast.showedToast("复制成功"));
        ClipboardManager clip = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be exactly the link shown.
        assertEquals(link.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        // QQ's stand-in answers "not installed", which the app's listener takes without a word
        app.step("share_qq", "share_qzone");
        // Toasts count over the whole test, so this proves the QQ shares showed no WeChat toast
        // before share_weixin is tapped.
        assertFalse(ShadowToast.showedToast("您还未安装微信客户端"));
        app.step("share_weixin");
        assertTrue(ShadowToast.showedToast("您还未安装微信客户端"));
        // A failed share leaves the invite screen on top.
        assertEquals(InviteActivity.class, app.top().getClass());

        // a friend opens the copied link twice: the visits tab and ClickActivity list them
        for (int i = 0; i < 2; i++) {
            // Each fetch of the link counts as one visit; the page it returns still names the
            // inviter.
            try (InputStream in = new URL(link.getText().toString()).openStream()) {
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains("inviter=" + me));
            }
        }
        app.step("link=brilatra://com.brilatra.ClickActivity");
        Activity clicks = app.top();
        assertEquals(ClickActivity.class, clicks.getClass());
        // Two visits show the word twice, and two occurrences inside the text split it into three
        // pieces.
        assertTrue(app.until(() -> RunApp.texts(clicks.getWindow().getDecorView()).split("访客").length == 3));
    }

    @Test
    public void redPacketIsCheckedThenAddedOnceADayAfterTheWechatShare() throws Exception {
        RunApp app = signIn(register("boy"));
        app.step("link=brilatra://com.brilatra.Pay3Activity", "get");
        // The get button opens the share dialog rather than adding coins at once.
        assertTrue(RunApp.dialog() instanceof ShareDialog);
        assertTrue(dialogSays(app, "分享领5金币红包"));
        // ShareAction keeps the pending share in static fields, which the following checks read.
        assertEquals("coin", ShareAction.action);
        app.step("share_pyq");
        // ShareActivity fetched share/get.jsp, then found no WeChat app
        assertTrue(app.until(() -> ShadowToast.showedToast("您还未安装微信客户端")));
        assertEquals("pyq", ShareAction.pf);
        assertEquals("5", ShareAction.amount);
        // t_lock is in epoch seconds and must lie in the future.
        assertTrue(Long.parseLong(ShareAction.t_lock) > System.currentTimeMillis() / 1000);

        // WeChat's answer to a share, as its app hands it to WXEntryActivity
        for (String text : new String[]{"5金币红包将在核实后发放", "今天的红包已经领过了"}) {
            // Opens WXEntryActivity as WeChat's app would, so onResp can be called on the real
            // instance.
            app.open(new Intent(app.top(), WXEntryActivity.class), -1);
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            // errCode 0 is a successful share; the first answer promises the packet, the second
            // says today's is already taken.
            resp.errCode = 0;
            ((WXEntryActivity) app.top()).onResp(resp);
            assertTrue(text, dialogSays(app, text));
            app.step("ok");
        }
        app.step("get");
        // After one share today, get itself refuses.
        assertTrue(dialogSays(app, "今天的红包已领过"));
    }

    @Test
    public void aUserAppliesThroughAllPagesAfterTheSelfCheck() throws Exception {
        RunApp app = signIn(register("girl"));
        app.step("main_home", "home_angel");
        // For this user the home button opens the application screen directly, with no server
        // check first.
        assertEquals(ApplyActivity.class, app.top().getClass());
        ApplyActivity apply = (ApplyActivity) app.top();
        assertTrue(app.until(() -> ((TextView) apply.findViewById(R.id.set_des)).getText().toString().contains("悬浮窗")));
        // the rules turned down keep the notes page; accepted, they open the profile page
        app.step("btn_next", "cancel");
        // Turning the rules down keeps the notes page.
        assertEquals(ApplyActivity.page_des, apply.page);
        app.step("btn_next", "ok");
        // Accepting opens the profile page; phone_state becomes "ok" once the phone check answers.
        assertTrue(app.until(() -> apply.page == ApplyActivity.page_file && apply.phone_state.equals("ok")));
        app.step("btn_next");
        assertEquals(ApplyActivity.page_set, apply.page);
        // the self-check refuses while the overlay permission is off
        app.step("btn_next");
        assertTrue(dialogSays(app, "悬浮窗权限未开启"));
        app.step("cancel");
        // Turns the overlay permission on under Robolectric, so the same self-check now passes.
        ShadowSettings.setCanDrawOverlays(true);
        app.step("btn_next");
        assertTrue(dialogSays(app, "提交成功"));
        // Submission sets the role cookie to angel.
        assertTrue(app.until(() -> "angel".equals(new tools.User(apply).getCookie("role"))));
    }

    @Test
    public void anUnfinishedApplicationIsRemindedAtTheNextStart() throws Exception {
        RunApp app = signIn(register("girl"));
        app.step("main_home", "home_angel", "btn_next", "ok");
        ApplyActivity apply = (ApplyActivity) app.top();
        // Waits for nick_state to be filled, so the page has loaded before the user leaves it
        // unfinished.
        assertTrue(app.until(() -> apply.page == ApplyActivity.page_file && !apply.nick_state.isEmpty()));
        app.step("back");
        // Restarts the app, which must find the unsubmitted application and remind about it.
        app.start();
        assertTrue(dialogSays(app, "聊客认证还没有提交"));
        app.step("ok");
        // ok opens a new ApplyActivity, not the one left behind.
        assertTrue(app.until(() -> app.top() instanceof ApplyActivity && app.top() != apply));
    }

    @Test
    public void aManAsksTheServerFirst() throws Exception {
        RunApp app = signIn(register("boy"));
        app.step("main_home");
        // Sets the gender HomeFragment checks, so tapping home_angel takes the path that asks the
        // server first.
        HomeFragment.HomeFragment.gender = "boy";
        app.step("home_angel");
        assertTrue(app.until(() -> app.top() instanceof ApplyActivity));
    }

    @Test
    public void aManWhoIsAHostGetsTheServersWordInstead() throws Exception {
        // A seeded account that already is a host.
        RunApp host = signIn("13800002006");
        host.step("main_home");
        HomeFragment.HomeFragment.gender = "boy";
        host.step("home_angel");
        assertTrue(dialogSays(host, "您已经是认证聊客了"));
        // The server's answer is shown and the main screen stays on top.
        assertEquals(MainTabs.class, host.top().getClass());
    }

    @Test
    public void aRoleIsAddedSwitchedToAndDeletedButNotTheMainOne() throws Exception {
        RunApp app = signIn(register("girl"));
        String main = uid();
        String nick = "角" + random.nextInt(100000), nick2 = "色" + random.nextInt(100000);
        // An empty form is refused first for the nickname, then for the gender.
        app.step("main_home", "home_role", "title_button", "submit");
        assertTrue(dialogSays(app, "请输入昵称"));
        app.step("c_nick=" + nick, "submit");
        assertTrue(dialogSays(app, "请选择性别"));
        app.step("radio_girl", "submit");
        assertTrue(dialogSays(app, "创建成功"));
        // the pop-up closes the screen
        assertTrue(app.until(() -> app.top() instanceof RoleActivity));
        app.step("title_button", "c_nick=" + nick2, "radio_boy", "submit");
        assertTrue(dialogSays(app, "创建成功"));
        assertTrue(app.until(() -> app.top() instanceof RoleActivity));
        Activity roles = app.top();
        assertTrue(app.until(() -> RunApp.texts(roles.getWindow().getDecorView()).contains(nick2)));

        // Row one is the main role, which cannot be deleted.
        app.step("btn_del#1");
        assertTrue(dialogSays(app, "主角色不能删除"));
        // Row three is the second role created; ok confirms its deletion.
        app.step("ok", "btn_del#3", "ok");
        assertFalse(RunApp.texts(roles.getWindow().getDecorView()).contains(nick2));

        // Row two is the first role created; logging in as it changes the signed-in uid.
        app.step("btn_login#2", "ok");
        assertTrue(app.until(() -> app.top() instanceof MainTabs && !uid().equals(main)));
        // The last started intent asks MainTabs for its home page.
        assertEquals("home", app.intents.get(app.intents.size() - 1).getStringExtra("page"));
        // signed in as the role, it sees the same roles (the deleted one gone), the main one first
        app.step("main_home", "home_role");
        Activity roles2 = app.top();
        assertTrue(app.until(() -> RunApp.texts(roles2.getWindow().getDecorView()).contains(nick)));
        String rows = RunApp.texts(roles2.getWindow().getDecorView());
        // The deleted role stays gone for the other role too.
        assertFalse(rows.contains(nick2));
        // and switches back to the main account
        app.step("btn_login#1", "ok");
        // Row one is the main account again, so switching back restores its uid.
        assertTrue(app.until(() -> app.top() instanceof MainTabs && uid().equals(main)));
    }
}
