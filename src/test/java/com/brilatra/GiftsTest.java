package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.my.MyEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gifts and coins: the gift shop reached from a user's page, gifts sent and received, too few coins, the top-up
 * screens (no WeChat or Alipay here, so every payment ends unpaid), the coin records and a refund request.
 * Coins are compared before and after, since other test classes spend them too.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftsTest {
    /**
     * Base URL of the backend; every http() call and the expected pay/fail address below are built
     * from it.
     */
    static final String SERVER = "http://127.0.0.1:8080/";
    /** keeps this run's gift messages apart from earlier ones in this JVM */
    final String tag = String.valueOf(System.nanoTime() % 100000);
    /**
     * JUnit 4 creates a new instance per test, so each test gets a fresh RunApp with no screens
     * left from another test.
     */
    RunApp app = new RunApp();

    {
        // Set in an instance initializer so it applies before any test body runs; InviteTest uses
        // the same 300 and LettersTest 600.
        app.waitMs = 300;
    }

    /** A seeded user's fields as the stand-in keeps them (Store.users). */
    @SuppressWarnings("unchecked")
    static Map<String, String> user(String uid) throws Exception {
        // store is a static field of backend.Backend, which is why get(null) works; the users map
        // inside it is keyed by uid and holds each user's fields as strings.
        java.lang.reflect.Field f = backend.Backend.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(null);
        java.lang.reflect.Field users = store.getClass().getDeclaredField("users");
        users.setAccessible(true);
        // Returns the very map the backend holds (null for an unknown uid), so a put here, as the
        // call tests do with chat, changes what the server sees at once.
        return ((Map<String, Map<String, String>>) users.get(store)).get(uid);
    }

    static int coin(String uid) throws Exception {
        // Parses the coin field on each call, so polling with until() sees the balance change as
        // soon as the server writes it.
        return Integer.parseInt(user(uid).get("coin"));
    }

    static String http(String url) throws Exception {
        // Reads the whole body as UTF-8 and closes the stream; an error status from the server
        // surfaces as an IOException and fails the test.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String screen() {
        // The assertions match several quoted texts next to each other, so they depend on the
        // order in which views appear on screen.
        return RunApp.texts(app.top().getWindow().getDecorView());
    }

    /** The dialog shown last that still shows, on any screen (SayDialog keeps the screen it was made on for a while). */
    static String dialogText() {
        List<Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Scans from the newest dialog back and skips dismissed ones; returns an empty string when
        // none shows, so contains() checks fail instead of throwing.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return RunApp.texts(shown.get(i).getWindow().getDecorView());
        return "";
    }

    /** The gift shop for uid2, opened with the gift button of uid2's page (the page opened by link, as server pages do). */
    void openShop(String uid2) throws Exception {
        app.step("link=brilatra://com.brilatra.UserActivity?uid=" + uid2);
        // The deep link only starts the activity, so this waits until UserActivity is really on
        // top before its gift button is tapped.
        assertTrue(app.until(() -> app.top() instanceof UserActivity));
        app.step("gift");
        // Waits for a non-empty adapter too, so give() never picks a cell before the gift list has
        // loaded.
        assertTrue(app.until(() -> app.top() instanceof GiftActivity && grid().getAdapter().getCount() > 0));
    }

    GridView grid() {
        return (GridView) app.top().findViewById(R.id.gridview);
    }

    /** Picks the n-th gift of the grid and gives it, with msg, in the gift dialog. */
    void give(int n, String msg) throws Exception {
        // Cells count from 1 in screen order: with 棒棒糖 first at 1 coin and 玫瑰 second at 5, give(2)
        // sends the rose and give(1) the lollipop.
        app.step("item_name#" + n);
        // Checked without until(), so the gift dialog must already be up when step returns.
        assertTrue(dialogText().contains("赠送"));
        app.step("c_msg=" + msg, "ok");
    }

    @Test
    public void twoGiftsLowerTheSendersCoinsAndShowInTheSentListAndRecords() throws Exception {
        app.signIn("2007");
        openShop("2003");
        assertEquals("送礼物给安安", ((TextView) app.top().findViewById(R.id.title_text)).getText().toString());
        // Only the gifts of the default tab, which is why exactly five cells are expected.
        assertEquals(5, grid().getAdapter().getCount()); // the 热门 tab
        assertTrue(screen().contains("\"棒棒糖\" \"1聊币\" \"玫瑰\" \"5聊币\""));

        // Taken after the shop opens, so only the two gifts below account for any change.
        int before = coin("2007");
        give(2, "玫瑰" + tag);
        // Waits for the first success dialog before the second gift, so the two sends do not
        // overlap.
        assertTrue(app.until(() -> dialogText().contains("赠送成功")));
        give(1, "糖" + tag);
        // A rose at 5 plus a lollipop at 1: the balance must drop by exactly 5 + 1 = 6.
        assertTrue(app.until(() -> coin("2007") == before - 6));
        // the feed entry GiftActivity adds after each: filed under the receiver
        assertTrue(app.until(() -> new JSONArray(http(SERVER + "feed/get.jsp?uid=2003&item=gift&page=1")).length() >= 2));

        // Waits for the success pop-up to close by itself; a back step taken while it shows would
        // close it rather than leave the shop.
        assertTrue(app.until(() -> RunApp.dialog() == null)); // the pop-up closes itself
        // Two backs leave the shop and the user page, then the home tab opens the gift lists.
        app.step("back", "back", "main_home", "home_gift");
        assertTrue(app.until(() -> app.top() instanceof GiftInActivity));
        app.step("out");
        assertTrue(app.until(() -> screen().contains("糖" + tag)));
        // Each sent row reads: the gift with count and price, the receiver's nickname, then the
        // message carrying this run's tag.
        assertTrue(screen().contains("\"送出 棒棒糖 x1（1聊币）\" \"安安\" \"糖" + tag + "\""));
        assertTrue(screen().contains("\"送出 玫瑰 x1（5聊币）\" \"安安\" \"玫瑰" + tag + "\""));
        app.step("back", "home_coin");
        assertTrue(app.until(() -> screen().contains("送给安安的棒棒糖")));
        // The balance shown must equal the backend's value at that moment, not a fixed number.
        assertTrue(screen().contains("\"送给安安的棒棒糖\" \"-1\"") && screen().contains("\"余额:" + coin("2007") + "\""));
        assertTrue(screen().contains("\"送给安安的玫瑰\" \"-5\""));
    }

    @Test
    public void giftsFromAnotherUserShowInTheReceivedList() throws Exception {
        // 2001's client sends two gifts to 2003 through gift/send.jsp, as GiftActivity does
        JSONObject login = new JSONObject(http(SERVER + "login/login.do.jsp?phone=13800002001&password=123456"));
        // The session id goes both as sid and as mysid, beside myuid, as the app's own requests
        // send it.
        String me = "myuid=2001&mysid=" + login.getString("sid") + "&sid=" + login.getString("sid");
        // Gift ids 3 and 6 come back in the received list as 咖啡 at 10 coins and 爱心 at 9; way
        // decides the public or private label on each row.
        assertEquals("ok", http(SERVER + "gift/send.jsp?" + me + "&uid2=2003&file=3&way=public&msg=" + URLEncoder.encode("咖啡" + tag, "UTF-8")));
        assertEquals("ok", http(SERVER + "gift/send.jsp?" + me + "&uid2=2003&file=6&way=private&msg=" + URLEncoder.encode("爱心" + tag, "UTF-8")));

        app.signIn("2003");
        app.step("main_home", "home_gift");
        assertTrue(app.until(() -> app.top() instanceof GiftInActivity && screen().contains("爱心" + tag)));
        assertTrue(screen().contains("\"收到 爱心 x1（9聊币）\" \"小雨\" \"爱心" + tag + "\" \"私下赠送\""));
        assertTrue(screen().contains("\"收到 咖啡 x1（10聊币）\" \"小雨\" \"咖啡" + tag + "\" \"公开赠送\""));
        // The private gift was sent second, so with newest first it must appear before the public
        // one.
        assertTrue(screen().indexOf("爱心" + tag) < screen().indexOf("咖啡" + tag)); // newest first
    }

    @Test
    public void aGiftBeyondTheCoinsLeadsToTopUpAndNothingIsSpent() throws Exception {
        app.signIn("2008");
        // A precondition on this seeded balance: the refusal asserted below needs it to stay under
        // 2000.
        assertTrue(coin("2008") < 2000);
        openShop("2004");
        app.step("radio3"); // 豪华
        assertTrue(app.until(() -> screen().contains("游艇")));
        // The luxury category holds three gifts, and give(3) below picks the last of them.
        assertEquals(3, grid().getAdapter().getCount());
        int before = coin("2008");
        give(3, "");
        assertTrue(app.until(() -> dialogText().contains("对不起，您的聊币不足")));
        // ok on the refusal dialog leads straight to the top-up screen.
        app.step("ok"); // 充值
        assertTrue(app.until(() -> app.top() instanceof PayActivity));
        assertEquals(before, coin("2008"));
        // Nothing was spent and no sent-gift row names the receiver, so the refusal happened
        // before any send reached the server.
        assertFalse(http(SERVER + "gift/get.jsp?uid=2008&type=out&page=1").contains("2004"));
    }

    @Test
    public void giftsRefusedBeforeOrAtSending() throws Exception {
        app.signIn("2006");
        int before = coin("2006");
        openShop("2001");
        // Without a picked gift the send button only shows a toast and opens no dialog.
        app.step("gift_send"); // none picked yet
        assertEquals("请选择礼物", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Flags the sender as in a call in the server's own map; the finally block clears it,
        // since later tests share this backend.
        user("2006").put("chat", "yes"); // in a call, as the call job marks it
        try {
            give(1, "");
            assertTrue(app.until(() -> dialogText().contains("通话中不能赠送礼物")));
        } finally {
            user("2006").put("chat", "no");
        }
        assertEquals(before, coin("2006"));

        // Closes the refusal dialog, then two backs leave the shop and the user page before the
        // user's own page opens.
        app.step("ok", "back", "back");
        openShop("2006"); // one's own page
        give(1, "");
        // Giving to oneself is refused with a toast as soon as the dialog is confirmed, and no
        // coins move.
        assertEquals("不能送给自己礼物", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(before, coin("2006"));
    }

    @Test
    public void aGiftPickedBeforeTheCategoryChangesIsNotSent() throws Exception {
        app.signIn("2008");
        openShop("2003");
        // Opening and cancelling the dialog leaves a gift picked; switching the category must drop
        // that pick, so the send below is refused.
        app.step("item_name#1", "cancel", "radio3"); // 棒棒糖 picked and not given, then 豪华
        assertTrue(app.until(() -> screen().contains("游艇")));
        app.step("gift_send");
        assertEquals("请选择礼物", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void topUpListsTheAmountsAndBothWaysEndUnpaid() throws Exception {
        app.signIn("2007");
        int before = coin("2007");
        app.step("main_home", "home_coin");
        assertTrue(app.until(() -> app.top() instanceof RecordActivity));
        app.step("title_more"); // 充值
        assertTrue(app.until(() -> app.top() instanceof PayActivity));
        // All ten amount choices in screen order; the tenth, for another amount, is the one the
        // next step taps.
        assertTrue(screen().contains("\"50元\" \"30元\" \"20元\" \"10元\" \"100元\" \"200元\" \"300元\" \"500元\" \"1000元\" \"其他金额\""));

        // With the other-amount choice and an empty field, submit is refused with a prompt.
        app.step("c_text#10", "submit"); // 其他金额, nothing typed
        assertTrue(dialogText().contains("请输入充值金额"));
        // ok closes that prompt, 30 is typed, and submit goes to the default way, which finds no
        // WeChat app.
        app.step("ok", "c_fee=30", "submit"); // WeChat is the default way
        assertTrue(app.until(() -> dialogText().contains("您还未安装微信")));
        app.step("alipay", "submit");
        assertTrue(app.until(() -> dialogText().contains("错误: 需要配置 APPID 和 RSA_PRIVATE")));
        // The Alipay screen is reached and reports its missing settings, so no payment is made.
        assertTrue(app.top() instanceof com.alipay.AlipayActivity);

        // the other top-up screen, which server pages open: its amounts, then the way for the one picked
        app.step("back", "back", "link=brilatra://com.brilatra.Pay3Activity");
        assertTrue(app.until(() -> app.top() instanceof Pay3Activity
                && ((TextView) app.top().findViewById(R.id.c_sum)).getText().toString().equals(String.valueOf(coin("2007")))));
        assertTrue(screen().contains("\"充值50元\" \"50聊币\" \"充值30元\" \"30聊币\""));
        // Row ten is the other-amount row; with nothing typed, submit asks for an amount.
        app.step("item#10", "submit"); // the row for another amount, nothing typed
        assertTrue(app.until(() -> dialogText().contains("请选择充值数量")));
        // Row two is the 30 yuan row, which opens the pay-way screen showing 30 yuan for 30 coins.
        app.step("item#2", "submit");
        assertTrue(app.until(() -> app.top() instanceof PayWayActivity));
        assertTrue(screen().contains("30元 / 30聊币"));
        app.step("submit");
        assertTrue(app.until(() -> dialogText().contains("您还未安装微信")));
        // Every way ended unpaid, so the balance is unchanged.
        assertEquals(before, coin("2007"));
    }

    @Test
    public void weChatOrderWithoutAPrepayIdOpensThePayFailPage() throws Exception {
        app.signIn("2005");
        int before = coin("2005");
        app.step("link=brilatra://com.brilatra.wxpay.PayWXActivity?fee=20&name=topup&remark=uid");
        List<String> opened = new ArrayList<>();
        assertTrue(app.until(() -> {
            // Drains the queue of started activities on each poll and keeps VIEW intents' data in
            // opened, so a URL seen in an earlier poll is not lost.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) opened.add(i.getDataString());
            }
            // The fail page names the way, the signed-in uid and the fee from the link: uid 2005
            // with fee 20.
            return opened.contains(SERVER + "pay/fail.jsp?way=wx&uid=2005&fee=20");
        }));
        assertFalse(app.top() instanceof PaySuccessActivity);
        assertEquals(before, coin("2005"));
    }

    @Test
    public void recordsShowATopUpAndARefundIsAskedOnce() throws Exception {
        // Writes a 50 coin top-up directly on the backend and gets its trade number, which the
        // records screen must show.
        String trade = backend.Gifts.topUp("2002", 50, "wx");
        app.signIn("2002");
        app.step("main_home", "home_coin");
        assertTrue(app.until(() -> screen().contains("\"微信充值\" \"+50\"")));
        assertTrue(screen().contains("订单号 " + trade));
        app.step("refund#1");
        assertTrue(app.until(() -> app.top() instanceof RefundActivity && screen().contains("充值50元")));
        MyEditText amount = (MyEditText) app.top().findViewById(R.id.c_refund);
        // The refund field starts filled with the whole paid amount, 50.
        assertEquals("50", amount.getText());

        // An emptied field is refused locally with a prompt.
        app.step("c_refund=", "title_button");
        assertTrue(dialogText().contains("请输入退款金额"));
        // 80 is more than the 50 paid, so the server refuses.
        app.step("ok", "c_refund=80", "title_button"); // more than was paid
        assertTrue(dialogText().contains("申请失败"));

        // A refusal while in a call does not count as a request, so the same top-up can be asked
        // for again afterwards.
        user("2002").put("chat", "yes"); // in a call: refused, may ask again
        try {
            app.step("ok", "c_refund=20", "title_button");
            assertTrue(app.until(() -> dialogText().contains("通话中不能申请退款")));
        } finally {
            user("2002").put("chat", "no");
        }
        // The field still holds 20 from the refused attempt, so this submit asks for 20.00.
        app.step("ok", "title_button");
        assertTrue(app.until(() -> dialogText().contains("已提交退款申请：20.00元")));
        // A second submit after the accepted one is told a refund was already requested.
        app.step("ok", "title_button");
        assertTrue(dialogText().contains("已经申请退款，请耐心等待，注意查收"));

        app.step("ok", "back");
        assertTrue(app.until(() -> app.top() instanceof RecordActivity));
        // Reopening the records screen reloads it from the server.
        app.step("back", "home_coin");
        assertTrue(app.until(() -> screen().contains("\"微信充值\" \"+50\"")));
        List<View> refund = new ArrayList<>();
        // Collects every view with the refund id; none may remain for a top-up that already has a
        // request.
        RunApp.find(app.top().getWindow().getDecorView(), R.id.refund, refund);
        assertTrue("no second request for that top-up", refund.isEmpty());
    }

    @Test
    public void aRefundInYuanAndFenAsksForThoseFen() throws Exception {
        backend.Gifts.topUp("2004", 30, "wx");
        app.signIn("2004");
        app.step("main_home", "home_coin");
        assertTrue(app.until(() -> screen().contains("\"微信充值\" \"+30\"")));
        app.step("refund#1");
        assertTrue(app.until(() -> app.top() instanceof RefundActivity && screen().contains("充值30元")));
        // The amount keeps its fen: 19.99 is confirmed as 19.99 yuan, not rounded to whole yuan.
        app.step("c_refund=19.99", "title_button");
        assertTrue(app.until(() -> dialogText().contains("已提交退款申请：19.99元")));
    }
}
