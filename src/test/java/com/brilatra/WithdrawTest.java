package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.my.MyEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * The income and withdraw job: 我的's 收入 row opens the income page (IncomeActivity), whose 提现 opens WithdrawActivity,
 * its 账户 the withdraw account (AccountActivity), and 提现记录 the withdrawals (WithdrawsActivity). A withdrawal takes
 * the whole income the screen was opened with. Each test takes a host of its own; income comes from the seeded calls
 * and gifts, or is written to the stand-in's shared income records as the calls and gifts jobs write it.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
    static final String SERVER = "http://127.0.0.1:8080/";
    RunApp app;

    /** Signed in through the app's own screen, then 我的 and its 收入 row: the income page. */
    void openIncome(String uid) throws Exception {
        app = new RunApp();
        app.waitMs = 300;
        // Seeded users sign in by uid, unlike the new hosts of VisitorsTest.
        app.signIn(uid);
        app.step("main_home", "home_income");
        assertTrue(app.until(() -> app.top() instanceof IncomeActivity));
    }

    String screen() {
        return RunApp.texts(app.top().getWindow().getDecorView());
    }

    /** The dialog that shows this text now, if one does (a loading dialog may have come after it). */
    static Dialog showing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && RunApp.texts(d.getWindow().getDecorView()).contains(text)) return d;
        }
        return null;
    }

    /** Waits for the dialog with this text and taps its right-hand button. */
    void answer(String text) throws Exception {
        assertTrue(text, app.until(() -> showing(text) != null));
        showing(text).findViewById(R.id.ok).performClick();
        assertTrue(app.until(() -> showing(text) == null));
    }

    String field(int id) {
        return ((MyEditText) app.top().findViewById(id)).getText();
    }

    /** The income page's 提现: a new WithdrawActivity, once withdraw/pre.jsp has filled it. */
    String openWithdraw() throws Exception {
        app.step("title_more");
        // c_income is empty until withdraw/pre.jsp answers. The value read is the amount a submit
        // on this screen withdraws.
        assertTrue(app.until(() -> app.top() instanceof WithdrawActivity && !field(R.id.c_income).isEmpty()));
        return field(R.id.c_income);
    }

    /** A GET as a seeded user, with the session myURL would add (the first of a repeated key wins). */
    static String as(String uid, String path, String... kv) throws Exception {
        JSONObject login = new JSONObject(tools.myURL.get(SERVER + "login/login.do.jsp?phone=1380000" + uid + "&password=123456"));
        // The sid goes both as mysid and as sid, for pages that read either key.
        StringBuilder url = new StringBuilder(SERVER + path + "?myuid=" + uid + "&mysid=" + login.getString("sid") + "&sid=" + login.getString("sid"));
        for (int i = 0; i + 1 < kv.length; i += 2) url.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return tools.myURL.get(url.toString());
    }

    /**
     * The host earns from 北风 (2007) as the calls and gifts jobs write it: a record of the shared income list
     * (Store.lists) of the stand-in, made by the test's own call to it.
     */
    static void earn(String host, int sum, String note) throws Exception {
        backend.Backend.start();
        Field f = backend.Backend.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(null);
        Method record = store.getClass().getDeclaredMethod("record", String.class, String[].class);
        record.setAccessible(true);
        // Locks the store like every other writer. No time is given, so record sets its own.
        synchronized (store) {
            record.invoke(store, "income", new String[]{"uid", host, "sum", String.valueOf(sum), "from", "2007", "note", note, "remark", ""});
        }
    }

    @Test
    public void incomeIsListedAndWithdrawnToTheAccountSet() throws Exception {
        openIncome("2002");
        // the seeded calls and gifts, newest first, each with the balance after it
        assertTrue(app.until(() -> screen().contains("蛋糕 x3") && screen().contains("通话10分钟")));
        assertTrue(screen().indexOf("蛋糕 x3") < screen().indexOf("通话10分钟"));
        String income = openWithdraw();
        assertTrue(Double.parseDouble(income) >= 53);

        // no account yet: the code sends the host to set one
        app.step("submit");
        answer("对不起，您还未完善提现账号信息");
        assertTrue(app.until(() -> app.top() instanceof AccountActivity));
        app.step("c_account=13912345678", "c_name=王晴", "c_identity_card=330106199603031234", "submit");
        answer("实名认证通过（王晴），提现账户已保存");

        // read back when the account screen is opened again (WithdrawActivity's 账户)
        app.step("back");
        assertTrue(app.until(() -> app.top() instanceof WithdrawActivity));
        app.step("title_button");
        assertTrue(app.until(() -> app.top() instanceof AccountActivity && field(R.id.c_account).equals("13912345678")));
        assertEquals("王晴", field(R.id.c_name));
        assertEquals("330106199603031234", field(R.id.c_identity_card));
        app.step("back", "back");
        assertTrue(app.until(() -> app.top() instanceof IncomeActivity));

        // Same amount as before the account detour: nothing has been withdrawn yet.
        assertEquals(income, openWithdraw());
        assertEquals("支付宝", field(R.id.c_pay));
        assertEquals("13912345678", field(R.id.c_account));
        assertEquals("王晴", field(R.id.c_name));
        app.step("submit");
        answer("提现申请已提交，" + income + "元将转入您的支付宝账户（13912345678）");
        app.step("back");

        // earned again, withdrawn again: only what came since
        earn("2002", 3, "语音通话");
        // After the whole income was withdrawn, the new 3 is all there is.
        assertEquals("3", openWithdraw());
        app.step("submit");
        answer("提现申请已提交，3元");
        app.step("c_detail");
        // Balances after each row: +3 takes 0 to 3, then -3 takes it back to 0. The first
        // withdrawal had also ended at 0.
        assertTrue(app.until(() -> app.top() instanceof IncomeActivity && screen().contains("\"-3\" \"余额:0\"")
                && screen().contains("\"+3\" \"余额:3\"") && screen().contains("\"-" + income + "\" \"余额:0\"")));
        // The withdrawal row carries the pay method and account, above the older earnings.
        assertTrue(screen().indexOf("支付宝 13912345678") < screen().indexOf("蛋糕 x3"));
        app.step("radio_withdraws");
        assertTrue(app.until(() -> app.top() instanceof WithdrawsActivity && screen().matches(".*\"3元\" \"等待付款\" .*\"" + income
                + "元\" \"等待付款\" \"提现方式:支付宝\" \"13912345678\" \"开户名:王晴\".*")));
        // and back to the income segment
        app.step("radio_income");
        assertTrue(app.until(() -> app.top() instanceof IncomeActivity && screen().contains("\"-3\" \"余额:0\"")));
    }

    @Test
    public void moreThanTheIncomeIsRefusedAndAScreenWithdrawsOnlyOnce() throws Exception {
        earn("2004", 5, "礼物");
        as("2004", "file/account.set.jsp", "pay", "支付宝", "account", "13700001111", "name", "月亮", "identity_card", "110101199001011234");
        openIncome("2004");
        String income = openWithdraw();
        // Kept so the test can later submit the amount this first screen was opened with, after it
        // has already been withdrawn elsewhere.
        final WithdrawActivity stale = (WithdrawActivity) app.top();

        // the same income withdrawn from a second screen (收入明细, then 提现 again)
        app.step("c_detail");
        assertTrue(app.until(() -> app.top() instanceof IncomeActivity));
        assertEquals(income, openWithdraw());
        app.step("submit");
        answer("提现申请已提交，" + income + "元");

        // a second submit on the screen that withdrew sends 0: nothing left to withdraw
        app.step("submit");
        answer("暂无可提现的收入");
        app.step("back", "back");

        // the first screen still offers the old income, more than there is now: the stand-in refuses it
        assertTrue(app.until(() -> app.top() == stale));
        assertEquals(income, field(R.id.c_income));
        app.step("submit");
        // The refusal names both the old amount and the 0 left.
        answer("提现失败：提现金额" + income + "元超过了您的可提现收入0元");
        app.step("c_detail", "radio_withdraws");
        assertTrue(app.until(() -> app.top() instanceof WithdrawsActivity && screen().contains("等待付款")));
        // The -1 limit keeps trailing empty parts, so length - 1 counts every occurrence: exactly
        // one withdrawal is pending.
        assertEquals(1, screen().split("等待付款", -1).length - 1);
    }

    @Test
    public void theAccountIsCheckedBeforeItIsSaved() throws Exception {
        openIncome("2006");
        openWithdraw();
        app.step("title_button");
        // 2006 has no account yet, so the identity card field starts empty.
        assertTrue(app.until(() -> app.top() instanceof AccountActivity && field(R.id.c_identity_card).isEmpty()));
        AccountActivity account = (AccountActivity) app.top();

        // the client's own checks, in the order the fields stand
        app.step("submit");
        answer("请填写提现账号");
        app.step("c_account=abc", "submit");
        answer("请填写真实姓名");
        app.step("c_name=阿杰", "submit");
        answer("请填写身份证号码");
        app.step("c_identity_card=4403", "submit");
        // The account format is checked only after all three fields are filled.
        answer("请输入正确支付宝账号");

        // the stand-in's check, shown as the code shows it, then the account saved
        app.step("c_account=jie@example.com", "submit");
        // A mail-style account passes the client. The short identity card is refused by the
        // backend instead.
        answer("身份证号码格式不正确");
        app.step("c_identity_card=440305199201011234", "submit");
        answer("实名认证通过（阿杰），提现账户已保存");
        // the same person with another account: saved without checking the person again
        app.step("c_account=13611112222", "submit");
        answer("保存成功");
        assertTrue(app.until(() -> field(R.id.c_account).equals("13611112222")));

        // WeChat: its fields open the WeChat sign-in (state pay), which no WeChat app here completes
        app.step("radio2");
        // pay is a static field, read directly from the class.
        assertEquals("微信", AccountActivity.pay);
        assertEquals(android.view.View.GONE, account.findViewById(R.id.c_account).getVisibility());
        answer("需要使用微信登录自动获取提现账户");
        assertTrue(app.until(() -> app.top() instanceof com.brilatra.wxapi.WXRedirectActivity));
        assertEquals("pay", com.brilatra.wxapi.WXLogin.state);
        app.step("back");
        // Back returns to the same AccountActivity instance, not a new one.
        assertTrue(app.until(() -> app.top() == account));
        // back to Alipay: the saved account is there again
        app.step("radio1");
        assertEquals("支付宝", AccountActivity.pay);
        assertEquals(android.view.View.VISIBLE, account.findViewById(R.id.c_account).getVisibility());
        // Switching back to Alipay shows the account saved before the WeChat detour.
        assertEquals("13611112222", field(R.id.c_account));
    }
}
