/*
 * End-to-end tests of paid voice calls, driven through the app's screens by RunApp while Phone
 * objects play the other side over the broker and the room server. Each test signs in a user,
 * drives one call path (outgoing, incoming, refused, cancelled, answered, moderated or listed),
 * then checks both the screen and the server's record that Calls.kept returns for the call id.
 * Shared helpers reach a user's call dialog, wait for ChatService to build its room client, and
 * read the calling screen's status line and the calls list. After every test the phones are
 * closed, a running ChatService is destroyed and its static state is reset. Billing checks are
 * made against users created for the test, so seeded balances do not drift between runs.
 */
package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chat.ChatActivity;
import com.chat.ChatFinishActivity;
import com.chat.ChatService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.Calls;

/**
 * Paid voice calls, from a user's page and from an invite: the invite over the broker, the other side (its {@link Phone},
 * over the broker and the room server), cancel, refuse, answer, talk, hang up, the bill, the finish screen's rating and
 * report, the calls list. WebRTC's native layer is the device stand-in device.WebRtc.
 * Calls that are billed are made between users the tests make, so the seeded users' coins stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Base URL of the local server, used to build the expected page URLs and for direct HTTP calls
     * that bypass the app.
     */
    static final String SERVER = "http://127.0.0.1:8080/";
    /**
     * JUnit builds a new instance for every test method, so each test gets its own RunApp and its
     * own list of phones.
     */
    RunApp app = new RunApp();

    {
        // Instance initializer: it runs for every new instance, before any test step uses this
        // app.
        app.waitMs = 500;
    }

    /**
     * Runs after every test, even a failed one, so that no phone, call service or call state
     * carries into the next test.
     */
    @After
    public void hangUpWhatIsLeft() throws Exception {
        for (Phone p : app.phones) p.close();
        // remove() returns the service controller, so the map no longer holds a destroyed service
        // once destroy() has run.
        if (app.services.containsKey(ChatService.class.getName())) app.services.remove(ChatService.class.getName()).destroy();
        // The state is a static field; the tests expect it to read "init" when no call is running,
        // for example after a refused or unaffordable call.
        ChatService.state = "init";
    }

    /**
     * Reads the whole response body as UTF-8. URL.openStream throws IOException on an HTTP error
     * status, so a failing page fails the test.
     */
    static String http(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs in through the app's own screen with this phone and the password 123456. */
    void signIn(String phone, String uid) throws Exception {
        // signInWith returns the uid the app ends up signed in as, so a wrong phone or a failed
        // login fails here.
        assertEquals(uid, app.signInWith(phone));
    }

    /** A host that the tests make: online through its own phone, at this price. */
    Phone host(String nick, String price) throws Exception {
        // The new user's uid becomes the Phone's identity. The phone puts that user online, so the
        // app sees a callable host charging price coins per minute.
        return new Phone(app, Calls.user("nick", nick, "gender", "girl", "age", "25", "address", "无锡", "role", "angel", "price_voice", price));
    }

    /**
     * Creates a caller with a coin balance but no Phone, so this user is not online. The caller
     * returns only the uid, for the app to sign in as.
     */
    String caller(String nick, String coin) {
        return Calls.user("nick", nick, "gender", "boy", "age", "28", "address", "苏州", "coin", coin);
    }

    /** Opens uid's page and takes the call button, then 语音通话 (the microphone allowed once). */
    void call(String uid) throws Exception {
        // If a UserActivity is already on top, the link is skipped. A refused call returns to that
        // page, and a second call can start from it.
        if (!(app.top() instanceof UserActivity)) {
            app.step("link=brilatra://com.brilatra.UserActivity?uid=" + uid);
            // Waits until the call button is visible, because it stays invisible for users who
            // take no calls.
            assertTrue(app.until(() -> app.top() instanceof UserActivity && app.top().findViewById(R.id.call).getVisibility() == View.VISIBLE));
        }
        app.step("call");
        // The dialog offers call_voice only when it says 对方在线; for an offline host it says 对方不在线
        // and has no such button.
        assertTrue(app.until(() -> dialogSays("对方在线")));
        app.step("call_voice");
        // The permission prompt appears only while the microphone is not yet granted, so later
        // calls in the same test skip the allow step.
        if (shadowOf(app.top()).getLastRequestedPermission() != null) app.step("allow");
    }

    ChatService service() {
        return (ChatService) app.services.get(ChatService.class.getName()).get();
    }

    /** The calling screen, once ChatService has built its room client and peer connection. */
    void calling() throws Exception {
        // Waiting only for ChatActivity is not enough. Steps on the calling screen need
        // ChatService to exist and to hold both its room client and its peer connection.
        assertTrue(app.until(() -> app.top() instanceof ChatActivity && app.services.containsKey(ChatService.class.getName())
                && service().appRtcClient != null && service().peerConnectionClient != null));
    }

    String state() {
        Activity top = app.top();
        // Any other screen yields "" rather than throwing, so until() predicates such as
        // state().equals(...) stay false until the calling screen shows.
        return top instanceof ChatActivity ? ((TextView) top.findViewById(R.id.c_time)).getText().toString() : "";
    }

    boolean shows(int id) {
        View v = app.top().findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    static boolean dialogSays(String text) {
        android.app.Dialog d = RunApp.dialog();
        // RunApp.dialog() may return null when no dialog is showing; that counts as "not said".
        return d != null && RunApp.texts(d.getWindow().getDecorView()).contains(text);
    }

    static String lastToast() {
        return BrowseTest.lastToast();
    }

    /** The rows of the calls list on top: nick and result. */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        List<View> nicks = new ArrayList<>(), res = new ArrayList<>();
        RunApp.find(app.top().getWindow().getDecorView(), R.id.nick, nicks);
        RunApp.find(app.top().getWindow().getDecorView(), R.id.res, res);
        // Pairs the two lists by index, so it relies on each row holding exactly one nick view and
        // one res view.
        for (int i = 0; i < nicks.size(); i++) out.add(((TextView) nicks.get(i)).getText() + " " + ((TextView) res.get(i)).getText());
        return out;
    }

    void openCalls() throws Exception {
        // One back step is expected to reach the tabs, for example from a UserActivity or a finish
        // screen.
        if (!(app.top() instanceof MainTabs)) app.step("back");
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        app.step("main_home", "home_calls");
        // The list view is checked as well as the screen, since rows() needs the list to exist
        // before it can read anything.
        assertTrue(app.until(() -> app.top() instanceof CallsActivity && app.top().findViewById(R.id.listview) != null));
    }

    @Test
    public void callingAHostSendsTheInviteAndCancellingEndsItAndListsIt() throws Exception {
        // A seeded host whose phone is online but never answers, so the call can only ring and
        // then be cancelled.
        Phone host = new Phone(app, "2003"); // 安安's phone rings, and she does not answer
        app.signIn("2007");
        // The balance before the call; a cancelled call must leave it unchanged.
        String coins = Calls.field("2007", "coin");
        call("2003");
        calling();
        assertEquals("安安", ((TextView) app.top().findViewById(R.id.c_nick)).getText().toString());
        assertTrue(shows(R.id.btn_cancel));

        // The host's phone receives the invite only after the caller has made its offer, so
        // first() waits for it. The invite carries the caller's uid, nick, callid and room_id.
        JSONObject invite = new JSONObject(host.first("{'type':'call'")); // sent once the offer is made
        assertEquals("2007", invite.getString("uid"));
        assertEquals("北风", invite.getString("nick"));
        String callid = invite.getString("callid");
        assertEquals("calling", Calls.kept(callid).get("state"));
        // The status line changes to 对方响铃 once the callee's side reports ringing.
        assertTrue(app.until(() -> state().equals("对方响铃")));

        app.step("btn_cancel");
        assertNotNull(host.first("call-cancel"));
        // The cancel goes both as a call-cancel message and as a cancel for the same room_id, so
        // the other side can tear down that exact room.
        assertEquals(invite.getString("room_id"), new JSONObject(host.first("{'type':'cancel'")).getString("room_id"));
        assertTrue(app.until(() -> app.top() instanceof UserActivity));
        // Billing runs after the call ends, so this waits for the record's billed flag before it
        // reads sum and the balance.
        assertTrue("the bill of the call", app.until(() -> "yes".equals(Calls.kept(callid).get("billed"))));
        assertEquals("cancel", Calls.kept(callid).get("state"));
        assertEquals("0", Calls.kept(callid).get("sum"));
        assertEquals(coins, Calls.field("2007", "coin"));

        openCalls();
        assertTrue(app.until(() -> !rows().isEmpty()));
        // The newest call is listed first, and a caller-cancelled call reads 已取消.
        assertEquals("安安 已取消", rows().get(0));
    }

    @Test
    public void anInviteRingsAndIsRefusedOrCancelledByTheCaller() throws Exception {
        app.signIn("2002");
        Phone caller = new Phone(app, "2006"); // 阿杰's phone calls
        // A one-element array, because the lambda below can only write through an effectively
        // final variable.
        String[] callid = {""};
        // caller.call returns "" while the callee's client is not yet connected to the broker, so
        // until() keeps retrying until a callid comes back.
        assertTrue(app.until(() -> !(callid[0] = caller.call("2002")).isEmpty())); // once 晴天's client is on the broker

        assertTrue(app.until(() -> app.top() instanceof ChatActivity && state().equals("邀请您语音通话")));
        assertEquals("阿杰", ((TextView) app.top().findViewById(R.id.c_nick)).getText().toString());
        // An incoming call shows accept and refuse but no cancel button.
        assertTrue(shows(R.id.btn_accept) && shows(R.id.btn_refuse) && !shows(R.id.btn_cancel));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertFalse("the call's notification", shadowOf(nm).getAllNotifications().isEmpty());
        // While unanswered, the callee keeps sending call-ring and call-pop; at least three of
        // each show that it repeats.
        assertTrue(app.until(() -> caller.count("call-ring") >= 3 && caller.count("call-pop") >= 3));
        assertEquals("ring", Calls.kept(callid[0]).get("state"));

        app.step("btn_refuse");
        assertNotNull(caller.first("call-refuse"));
        assertTrue(app.until(() -> !(app.top() instanceof ChatActivity)));
        assertTrue(app.until(() -> "refuse".equals(Calls.kept(callid[0]).get("state"))));
        // The pause from ChatService.ActCall: the service takes a new call only 5 s after the last
        // one ended, and without it the second invite would be turned away.
        app.settle(5000); // the callee's service takes a new call 5 s after the last ended (ChatService.ActCall)

        // a second invite, which the caller gives up while it rings
        caller.call("2002");
        assertTrue(app.until(() -> app.top() instanceof ChatActivity && state().equals("邀请您语音通话")));
        // The caller gives up while it rings, which must close the incoming screen and return
        // ChatService to "init".
        caller.send("2002", "call-cancel");
        assertTrue(app.until(() -> !(app.top() instanceof ChatActivity) && ChatService.state.equals("init")));

        openCalls();
        assertTrue(app.until(() -> rows().size() >= 2));
        // Newest first: the call cancelled while ringing is listed as missed (未接来电), the earlier
        // one as refused (已拒接).
        assertEquals(List.of("阿杰 未接来电", "阿杰 已拒接"), rows().subList(0, 2));
    }

    @Test
    public void anAnsweredInviteIsTalkedAndBillsTheCaller() throws Exception {
        // A fresh host at 3 coins per minute, signed in below as the callee; its phone is the
        // fixed prefix followed by its uid.
        String me = Calls.user("nick", "小秋", "gender", "girl", "age", "24", "address", "嘉兴", "role", "angel", "price_voice", "3");
        signIn("1390000" + me, me);
        Phone caller = new Phone(app, caller("老孙", "20"));
        String[] callid = {""};
        assertTrue(app.until(() -> !(callid[0] = caller.call(me)).isEmpty()));
        assertTrue(app.until(() -> app.top() instanceof ChatActivity && state().equals("邀请您语音通话")));

        // Accepting may trigger the microphone prompt, handled on the next line only when it
        // actually appeared.
        app.step("btn_accept"); // joins the caller's room and answers the offer waiting there
        if (shadowOf(app.top()).getLastRequestedPermission() != null) app.step("allow");
        // The timer must have started (00:01 to 00:09) and the hang-up button must show before the
        // call counts as talking.
        assertTrue(app.until(() -> state().matches("00:0[1-9]") && shows(R.id.btn_hangup)));
        assertTrue(caller.answered);
        assertEquals("chat", Calls.kept(callid[0]).get("state"));
        // The result is not asserted; this only lets the talk run a few seconds before hanging up.
        app.until(() -> ChatService.chat_second >= 3);

        // ask_hangup confirms the hang-up dialog that btn_hangup opens.
        app.step("btn_hangup", "ask_hangup");
        assertTrue(app.until(() -> app.top() instanceof ChatFinishActivity));
        assertTrue("the caller's bill", app.until(() -> "yes".equals(Calls.kept(callid[0]).get("billed"))));
        assertEquals("3", Calls.kept(callid[0]).get("sum")); // one begun minute at 3
        // Worked bill: any begun minute is charged in full, so a talk of a few seconds at 3 per
        // minute costs 3, and 20 − 3 leaves 17.
        assertEquals("17", Calls.field(caller.uid, "coin"));
    }

    @Test
    public void aSecondCallerWhileOneRingsIsRefusedAndTheFirstRingsOn() throws Exception {
        String me = Calls.user("nick", "小夏", "gender", "girl", "age", "22", "address", "湖州", "role", "angel", "price_voice", "2");
        signIn("1390000" + me, me);
        Phone first = new Phone(app, caller("老王", "20"));
        String[] callid = {""};
        assertTrue(app.until(() -> !(callid[0] = first.call(me)).isEmpty()));
        // The callee must be on the incoming screen and the server must record the first call as
        // ringing before the second caller tries.
        assertTrue(app.until(() -> app.top() instanceof ChatActivity && "ring".equals(Calls.kept(callid[0]).get("state"))));

        Phone second = new Phone(app, caller("老李", "20"));
        // The second call is placed (it gets a callid) but is refused at once because the callee
        // is busy.
        assertFalse(second.call(me).isEmpty());
        assertNotNull(second.first("call-refuse"));
        // A fixed pause instead of until(): the check is that nothing changes, which no condition
        // can wait for.
        app.settle(2000);
        assertTrue(app.top() instanceof ChatActivity && state().equals("邀请您语音通话"));
        assertEquals("老王", ((TextView) app.top().findViewById(R.id.c_nick)).getText().toString());
        assertEquals("ring", Calls.kept(callid[0]).get("state"));
    }

    @Test
    public void noCallWithoutAMinutesCoinsOrToAHostOffTheBrokerOrToAUser() throws Exception {
        new Phone(app, "2005");
        // This caller has no coins, so the price check must stop the call before any screen or
        // service state changes.
        app.signIn("2008"); // 0 coins
        call("2005");
        assertTrue(app.until(() -> dialogSays("对不起，您的聊币不足通话一分钟")));
        assertTrue(dialogSays("充值"));
        assertFalse(app.top() instanceof ChatActivity);
        assertEquals("init", ChatService.state);
        // The first back closes the dialog, the second closes the user page.
        app.step("back", "back");

        // The phone of this seeded user was never created in this test, so the user is offline.
        app.step("link=brilatra://com.brilatra.UserActivity?uid=2006"); // 阿杰's client is not on the broker
        assertTrue(app.until(() -> app.top() instanceof UserActivity && app.top().findViewById(R.id.call).getVisibility() == View.VISIBLE));
        app.step("call");
        assertTrue(app.until(() -> dialogSays("对方不在线")));
        List<View> voice = new ArrayList<>();
        RunApp.find(RunApp.dialog().getWindow().getDecorView(), R.id.call_voice, voice);
        assertTrue("no 语音通话 to tap", voice.isEmpty());
        // Tapping the status line asks for the call anyway, which brings up the 无法接通 dialog.
        app.step("c_res"); // the status line asks anyway
        assertTrue(app.until(() -> dialogSays("对方不在线，无法接通")));
        app.step("call_no");
        assertTrue(app.until(() -> app.top() instanceof Web));
        String page = shadowOf((android.webkit.WebView) app.top().findViewById(R.id.webview)).getLastLoadedUrl();
        // The help page gets the signed-in caller's uid, not the callee's.
        assertTrue(page, page.startsWith(SERVER + "doc/call.no.jsp?uid=2008"));
        // The page is fetched directly to check that the server fills in the caller's current
        // balance.
        assertTrue(http(page).contains("您现在有0聊币"));
        app.step("back", "back");

        app.step("link=brilatra://com.brilatra.UserActivity?uid=2007"); // not a host: takes no calls
        // The page has loaded once the title shows the user's nick; only then is the call button's
        // visibility meaningful.
        assertTrue(app.until(() -> app.top() instanceof UserActivity && ((TextView) app.top().findViewById(R.id.title_text)).getText().toString().equals("北风")));
        // The button is INVISIBLE, not GONE, so it still keeps its space in the layout.
        assertEquals(View.INVISIBLE, app.top().findViewById(R.id.call).getVisibility());
    }

    @Test
    public void aRefusedCallThenATalkThatIsBilledRatedAndReported() throws Exception {
        Phone host = host("小林", "2");
        String me = caller("老周", "50");
        signIn("1390000" + me, me);
        call(host.uid);
        calling();
        // The first call's id, kept so the refused record can be checked at the end.
        String first = new JSONObject(host.first("{'type':'call'")).getString("callid");
        host.send(me, "call-refuse");
        assertTrue(app.until(() -> app.top() instanceof UserActivity));
        // A refused call returns the caller to the user page with this toast.
        assertEquals("对方不方便接听电话", lastToast());

        // Clearing the received messages makes first() below find the second call's invite, not
        // the first one.
        host.got.clear();
        host.accepts = true; // she answers the next call
        call(host.uid);
        calling();
        String callid = new JSONObject(host.first("{'type':'call'")).getString("callid");
        assertTrue(app.until(() -> state().matches("00:0[1-9]") && shows(R.id.btn_hangup)));
        assertEquals("chat", Calls.kept(callid).get("state"));
        // The host's chat flag is yes while talking and must go back to no after the bill (checked
        // below).
        assertEquals("yes", Calls.field(host.uid, "chat"));
        assertTrue(app.until(() -> ((TextView) ((android.widget.TextSwitcher) app.top().findViewById(R.id.c_tips)).getCurrentView()).getText().toString().equals("本次通话2聊币/分钟")));
        app.until(() -> ChatService.chat_second >= 3);

        app.step("btn_hangup", "ask_hangup");
        // Hanging up on this side tells the host's phone with chat-hangup.
        assertNotNull(host.first("chat-hangup"));
        assertTrue(app.until(() -> app.top() instanceof ChatFinishActivity && !rates().isEmpty()));
        assertTrue(((TextView) app.top().findViewById(R.id.c_res)).getText().toString().startsWith("通话结束 时长 00:0"));
        // A caller rating a host gets these five praise tags, in this order.
        assertEquals(List.of("声音好听", "很有耐心", "聊得开心", "温柔体贴", "幽默风趣"), rates()); // the caller's praise for a host

        app.step("submit"); // no tag picked
        assertTrue(dialogSays("请选择评价标签"));
        app.step("ok");
        List<View> radios = new ArrayList<>();
        // Index 1 among the finish screen's radio buttons is the report choice; picking it swaps
        // the tags for report reasons.
        RunApp.find(app.top().getWindow().getDecorView(), RadioButton.class, radios);
        radios.get(1).performClick(); // 举报
        assertEquals("色情低俗", rates().get(0));
        // c_text#2 picks one report reason by position. The reason text, the remark and the
        // blacklist box are then submitted together.
        app.step("c_text#2", "c_remark=一直骂人", "c_black", "submit");
        assertTrue(app.until(() -> dialogSays("举报成功，工作人员将会尽快处理")));
        assertEquals("bad", Calls.kept(callid).get("rate"));
        assertEquals("骚扰辱骂", Calls.kept(callid).get("reason"));
        assertEquals("一直骂人", Calls.kept(callid).get("remark"));

        assertTrue("the bill", app.until(() -> "yes".equals(Calls.kept(callid).get("billed"))));
        // One begun minute at 2 coins: 50 − 2 leaves 48.
        assertEquals("2", Calls.kept(callid).get("sum")); // one begun minute at 2
        assertEquals("48", Calls.field(me, "coin"));
        assertEquals("no", Calls.field(host.uid, "chat"));
        app.step("ok", "back");
        openCalls();
        assertTrue(app.until(() -> rows().size() == 2));
        // The seconds come from the server record. The expected row assumes a talk under ten
        // seconds, so its duration reads 00:0 followed by one digit.
        int s = Integer.parseInt(Calls.kept(callid).get("seconds"));
        // Two rows, newest first: the talk with its cost, then the earlier refused call.
        assertEquals(List.of("小林 通话00:0" + s + "，花费2聊币", "小林 对方已拒接"), rows());
        assertEquals("refuse", Calls.kept(first).get("state"));
    }

    /** The tags of the finish screen. */
    List<String> rates() {
        List<View> tags = new ArrayList<>();
        // Collects every c_text view in layout order, which is the order the tags are shown.
        RunApp.find(app.top().getWindow().getDecorView(), R.id.c_text, tags);
        List<String> out = new ArrayList<>();
        for (View t : tags) out.add(((TextView) t).getText().toString());
        return out;
    }

    @Test
    public void aVoiceCheckHangsUpTheTalkAndTheFinishScreenAppeals() throws Exception {
        Phone host = host("小吴", "1");
        host.accepts = true;
        String me = caller("老陈", "30");
        signIn("1390000" + me, me);
        call(host.uid);
        calling();
        String callid = new JSONObject(host.first("{'type':'call'")).getString("callid");
        assertTrue(app.until(() -> state().matches("00:0[1-9]")));

        // the moderation's verdict on this side's voice, pushed to the caller as the server does
        host.send(me, "{'type':'voice-check','act':'hangup','id':'call_voice/review.jsp?id=" + callid + "','msg':'检测到违规内容，通话已挂断',"
                + "'msg2':'对方出现违规内容，通话已挂断','label':'abuse'}");
        // The app forwards msg2 to the other party as a voice-check2 message and then hangs up.
        JSONObject told = new JSONObject(host.first("{\"type\":\"voice-check2\""));
        assertEquals("对方出现违规内容，通话已挂断", told.getString("msg"));
        assertNotNull(host.first("chat-hangup"));
        assertTrue(app.until(() -> app.top() instanceof ChatFinishActivity));
        assertEquals("检测到违规内容，通话已挂断", ((TextView) app.top().findViewById(R.id.c_msg)).getText().toString());
        // After a moderation hangup the finish screen hides the report section and turns the title
        // button into an appeal.
        assertFalse(shows(R.id.report_div));
        assertEquals("申诉", ((TextView) app.top().findViewById(R.id.title_button)).getText().toString());

        // with no server to reach, the appeal's loading dialog closes and says so
        String server = tools.App.getServer();
        // An unreachable local port makes the appeal request fail at once.
        tools.App.setServer("http://127.0.0.1:9/");
        app.step("title_button");
        assertTrue(app.until(() -> org.robolectric.shadows.ShadowToast.showedToast("网络无法连接")));
        // The loading dialog must be dismissed on failure, not left spinning.
        assertFalse(RunApp.dialog() instanceof com.dialog.LoadDialog);
        // The previous server is restored before the second tap, so the appeal can go through.
        tools.App.setServer(server);
        app.step("title_button");
        // The confirmation quotes the call id the appeal was filed for.
        assertTrue(app.until(() -> dialogSays("申诉已提交（" + callid + "），工作人员将在24小时内复核")));
    }

    @Test
    public void theCallsListShowsThisWeeksCallsAndDeletesOneOnItsOwnSide() throws Exception {
        Phone host = host("小赵", "1");
        String me = caller("老钱", "10");
        // Logs in over HTTP to get a session id, so calls can be created server-side without going
        // through the app.
        JSONObject login = new JSONObject(http(SERVER + "login/login.do.jsp?phone=1390000" + me + "&password=123456"));
        String q = "&myuid=" + me + "&mysid=" + login.getString("sid");
        for (int i = 0; i < 2; i++) { // two calls the caller's app made and gave up
            // check.jsp opens a call record and returns its callid; reply.jsp then ends it as a
            // caller cancel, so the record reads as 已取消.
            String callid = new JSONObject(http(SERVER + "call/check.jsp?uid=" + me + "&uid2=" + host.uid + "&voice=true" + q)).getString("callid");
            http(SERVER + "call_voice/reply.jsp?callid=" + callid + "&role=caller&action=hangup-reason:user-cancel" + q);
        }
        signIn("1390000" + me, me);
        openCalls();
        assertTrue(app.until(() -> rows().size() == 2));
        // A long press on a row's nick opens the delete dialog, and text#1 picks the delete
        // choice.
        app.step("long:nick#1");
        assertTrue(dialogSays("删除该记录"));
        app.step("text#1");
        assertEquals(List.of("小赵 已取消"), rows());

        app.step("back");
        openCalls();
        // Reopening the list reloads it from the server, which shows the deletion was stored and
        // not just removed from the screen.
        assertTrue(app.until(() -> rows().size() == 1));
        JSONObject other = new JSONObject(http(SERVER + "login/login.do.jsp?phone=1390000" + host.uid + "&password=123456"));
        JSONArray theirs = new JSONArray(http(SERVER + "home/calls.jsp?sid=" + other.getString("sid") + "&page=1&myuid=" + host.uid + "&mysid=" + other.getString("sid")));
        // Deleting hides the record only for the user who deleted it; the host's list still has
        // both calls.
        assertEquals("the other side keeps both", 2, theirs.length());

        app.step("link=brilatra://com.brilatra.CallsActivity?type=week");
        assertTrue(app.until(() -> app.top() instanceof CallsActivity && rows().size() == 1));
        assertEquals("本周通话记录", ((TextView) app.top().findViewById(R.id.title_text)).getText().toString());
        app.step("back", "link=brilatra://com.brilatra.CallsActivity?type=last");
        assertTrue(app.until(() -> app.top() instanceof CallsActivity
                && ((TextView) app.top().findViewById(R.id.title_text)).getText().toString().equals("上周通话记录")));
        // A fixed wait, because an empty list already matches before the page has loaded; only
        // after loading is emptiness meaningful.
        app.settle(1500);
        assertTrue(rows().isEmpty());
    }
}
