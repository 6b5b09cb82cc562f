package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.dialog.DataDialog;
import com.dialog.RewardDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The talk job: topics posted through TalkPriceActivity (a brilatra:// link), the 话题 tab and 我的, a topic's
 * messages, replies, praise and rewards, the poster's actions, and the news of answers and replies.
 * Other seeded users take part through the same endpoints, as themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen, so a topic's head and all its answers are laid out at once
public class TalkTest {
    /**
     * Base of every direct GET: as() and the list and news reads build their URLs on it.
     */
    static final String SERVER = "http://127.0.0.1:8080/";
    /** keeps titles apart from those of earlier tests in this JVM */
    final String tag = String.format("%05d", System.nanoTime() % 100000);

    /**
     * Set by signIn; screen, post and openNewest read it, so signIn must come first in any test
     * that uses them.
     */
    RunApp app;

    /** The app started and signed in through its own screen. */
    void signIn(String uid) throws Exception {
        app = new RunApp();
        app.waitMs = 300;
        app.signIn(uid);
    }

    /** Posts a topic as a server page does: the link to TalkPriceActivity, then 发布 at the default 10元 and 确定. */
    void post(String title, String content) throws Exception {
        // Title and content are appended to the link without URL encoding, so they must not hold &
        // or =. At the default price the server's add freezes 10 coins through pay before
        // recording the topic.
        app.step("link=brilatra://com.brilatra.TalkPriceActivity?anon=no&nick=北风&gender=boy&head=img/head/2007.png"
                + "&address=南京&age=30&title=" + title + "&content=" + content, "title_button", "ok");
        // A priced post answers "发布成功，已冻结10元聊币", which still contains the awaited text.
        assertTrue(app.until(() -> dialogText().contains("发布成功")));
        // One back closes the success dialog and one closes the posting screen.
        app.step("back", "back");
    }

    String screen() {
        // Covers only the top activity's window; dialogs have their own window, which is why
        // dialogText exists.
        return RunApp.texts(app.top().getWindow().getDecorView());
    }

    static String dialogText() {
        // An absent dialog yields "" so contains checks just fail and until keeps polling instead
        // of throwing.
        Dialog d = RunApp.dialog();
        return d == null ? "" : RunApp.texts(d.getWindow().getDecorView());
    }

    /** Opens the newest topic from the 话题 tab (the first row of 全部). */
    void openNewest(String title) throws Exception {
        // "title#1" is the first title view, which is the newest topic because the server's list
        // inserts each topic at index 0.
        app.step("main_talk");
        assertTrue(app.until(() -> screen().contains(title)));
        app.step("title#1");
        // Both the class and the title are checked because the activity can be on top before its
        // info has loaded.
        assertTrue(app.until(() -> app.top() instanceof TalkMsgActivity && screen().contains(title)));
    }

    /** A GET as another seeded user, with the session myURL would add (the first of a repeated key wins). */
    static String as(String uid, String path, String... kv) throws Exception {
        // Phone is "1380000" plus the uid, so 2004 logs in as 13800002004; the returned sid is
        // then sent as both mysid and sid.
        JSONObject login = new JSONObject(tools.myURL.get(SERVER + "login/login.do.jsp?phone=1380000" + uid + "&password=123456"));
        StringBuilder url = new StringBuilder(SERVER + path + "?myuid=" + uid + "&mysid=" + login.getString("sid") + "&sid=" + login.getString("sid"));
        // Reads kv as key, value pairs; a trailing unpaired key is dropped by the i + 1 bound, and
        // only values are URL-encoded.
        for (int i = 0; i + 1 < kv.length; i += 2) url.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        String got = tools.myURL.get(url.toString());
        // Each request and reply goes to stdout so a failed assertion can be traced to the
        // server's answer.
        System.out.println("as " + uid + " " + url + " -> " + got);
        return got;
    }

    /** A user's coins as the stand-in keeps them (Store.users, field coin). */
    @SuppressWarnings("unchecked")
    static int coin(String uid) throws Exception {
        // Reads the private static store, then its users map; a uid with no record throws a
        // NullPointerException, and a missing coin throws NumberFormatException.
        java.lang.reflect.Field f = backend.Backend.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(null);
        java.lang.reflect.Field users = store.getClass().getDeclaredField("users");
        users.setAccessible(true);
        return Integer.parseInt(((Map<String, Map<String, String>>) users.get(store)).get(uid).get("coin"));
    }

    @Test
    public void postedTopicsShowInTheTabAndInMine() throws Exception {
        signIn("2007");
        post("周末去哪玩" + tag, "求推荐南京周边");
        post("哪家面馆好吃" + tag, "新街口附近");
        app.step("main_talk");
        assertTrue("全部 lists both", app.until(() -> screen().contains("周末去哪玩" + tag) && screen().contains("哪家面馆好吃" + tag)));
        // priceText gives "悬赏N元" only when price > 0, so this shows that a priced topic is listed.
        assertTrue(screen().contains("悬赏10元"));
        // Walks MainTabs' fragments into TalkFragment's children to find the TalkFragment2 whose
        // item is "my" (the second tab key from item.jsp); its view must exist before its text can
        // be read.
        assertTrue("the tab's 我的 page lists them", app.until(() -> ((MainTabs) app.top()).getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof TalkFragment).flatMap(f -> f.getChildFragmentManager().getFragments().stream())
                .anyMatch(f -> f instanceof TalkFragment2 && ((TalkFragment2) f).item.equals("my") && f.getView() != null
                        && RunApp.texts(f.getView()).contains("周末去哪玩" + tag))));
        app.step("my");
        // After "my", TalkFragmentMy must be visible and list both titles; the earlier check
        // looked only for the first.
        assertTrue("我的 lists both", app.until(() -> ((MainTabs) app.top()).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof TalkFragmentMy && f.isVisible() && RunApp.texts(f.getView()).contains("周末去哪玩" + tag)
                        && RunApp.texts(f.getView()).contains("哪家面馆好吃" + tag))));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTopicForOnePersonIsPostedForOne() throws Exception {
        signIn("2007");
        // No price chip is tapped here, so the default price applies and the only change is the
        // number of people.
        app.step("link=brilatra://com.brilatra.TalkPriceActivity?anon=no&nick=北风&gender=boy&head=img/head/2007.png"
                + "&address=南京&age=30&title=一人" + tag + "&content=只找一位");
        ((ViewGroup) app.top().findViewById(R.id.layout2)).getChildAt(0).performClick(); // 一人
        app.step("title_button", "ok");
        assertTrue(app.until(() -> dialogText().contains("发布成功")));
        // Store.list is private, so it is invoked by reflection; add stores num exactly as sent,
        // so "1" proves the choice reached the server.
        Field f = backend.Backend.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(null);
        java.lang.reflect.Method list = store.getClass().getDeclaredMethod("list", String.class);
        list.setAccessible(true);
        assertTrue(((java.util.List<Map<String, String>>) list.invoke(store, "talks")).stream()
                .anyMatch(t -> t.get("title").equals("一人" + tag) && t.get("num").equals("1")));
    }

    @Test
    public void messagesAndRepliesArePostedShownAndDeleted() throws Exception {
        signIn("2007");
        post("问个问题" + tag, "大家好");
        openNewest("问个问题" + tag);
        final TalkMsgActivity talk = (TalkMsgActivity) app.top();

        // an empty answer is refused before anything is sent
        app.step("btn_reply2");
        // The server's own empty-answer text differs ("回答内容不能为空"), so this toast together with
        // 0条回答 shows the request was never sent.
        assertEquals("回复内容不能空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("0条回答", ((TextView) talk.findViewById(R.id.c_reply)).getText().toString());

        app.step("c_input=我先来" + tag, "btn_reply2");
        assertTrue(app.until(() -> screen().contains("我先来" + tag)));
        // The count follows the size of the topic's messages, which info reports as "N条回答".
        assertEquals("1条回答", ((TextView) talk.findViewById(R.id.c_reply)).getText().toString());

        // 月亮 answers through the same endpoint; the topic shows it when opened again
        assertTrue(as("2004", "talk/msg.add.jsp", "talk_id", talk.talk_id, "uid2", "2007", "content", "我也来" + tag).contains("time"));
        app.step("back");
        openNewest("问个问题" + tag);
        boolean ok = app.until(() -> screen().contains("我也来" + tag) && screen().contains("月亮") && screen().contains("2条回答"));
        // The screen text is the failure message so a miss shows what was laid out.
        assertTrue(screen(), ok);

        // a reply to 月亮's answer (the newest row, the only one with 回复). Robolectric has no soft keyboard, so
        // InputCheck closes the reply box at once: the text goes in and 发送 is pressed as on the open box.
        app.step("reply#1");
        TalkMsgActivity again = (TalkMsgActivity) app.top();
        ((EditText) again.findViewById(R.id.c_input)).setText("谢谢" + tag);
        again.findViewById(R.id.btn_reply2).performClick();
        // The app prefixes "回复月亮:"; replyAdd strips such a prefix before its empty check, so the
        // prefix alone would be refused.
        assertTrue(app.until(() -> screen().contains("回复月亮:谢谢" + tag)));

        // opened again, the replies are loaded when asked for
        app.step("back");
        openNewest("问个问题" + tag);
        // Rows loaded without msg_id come back with state "ok" and no data, so replies stay hidden
        // until expanded.
        assertTrue(app.until(() -> screen().contains("展开回复")));
        assertFalse(screen().contains("回复月亮:谢谢" + tag));
        app.step("reply_text#1");
        assertTrue(app.until(() -> screen().contains("回复月亮:谢谢" + tag) && screen().contains("收起")));

        // deleted: first the reply (its 删除 comes first, inside 月亮's row), then the own answer
        app.step("del#1", "ok");
        assertTrue(app.until(() -> !screen().contains("回复月亮:谢谢" + tag)));
        // msgDel also removes every reply under the deleted message.
        app.step("del#1", "ok");
        assertTrue(app.until(() -> !screen().contains("我先来" + tag) && screen().contains("1条回答")));
        app.step("back");
        // Reopening refetches from the server, proving the deletes were stored and not only drawn.
        openNewest("问个问题" + tag);
        assertTrue(app.until(() -> screen().contains("我也来" + tag)));
        assertFalse(screen().contains("我先来" + tag));
        assertFalse(screen().contains("谢谢" + tag));
    }

    @Test
    public void praiseAndRewardShowOnTheTopicAndInTheLists() throws Exception {
        // A price of 0 freezes nothing, and list with uid 2006 returns this topic first as the
        // newest of 2006's own.
        assertTrue(new JSONObject(as("2006", "talk/add.jsp", "uid", "2006", "title", "晚安" + tag, "content", "睡不着",
                "price", "0", "num", "9", "anon", "no")).getString("res").equals("ok"));
        String talk_id = new JSONArray(tools.myURL.get(SERVER + "talk/list.jsp?uid=2006&page=1")).getJSONObject(0).getString("id");
        as("2005", "talk/msg.add.jsp", "talk_id", talk_id, "uid2", "2006", "content", "数羊" + tag);
        // Read before signing in, so the later check measures only the reward.
        int coins = coin("2007");
        signIn("2007");
        openNewest("晚安" + tag);
        final TalkMsgActivity talk = (TalkMsgActivity) app.top();
        assertTrue(app.until(() -> screen().contains("数羊" + tag)));

        // the topic's praise (in its head), then the answer's
        app.step("praise_div#1");
        assertTrue(app.until(() -> ((TextView) talk.findViewById(R.id.praise_num)).getText().toString().equals("1")));
        app.step("praise_div#2");
        assertTrue(app.until(() -> ((TextView) talk.findViewById(R.id.praise_text)).getText().toString().equals("1")));

        // a reward from one's coins: 5元, the third chip
        app.step("reward_div#1");
        Dialog reward = RunApp.dialog();
        assertTrue(reward instanceof RewardDialog);
        ((ViewGroup) reward.findViewById(R.id.layout)).getChildAt(2).performClick();
        app.step("ok");
        assertTrue(app.until(() -> dialogText().contains("打赏成功")));
        // 2007 did not post this topic, so the reward takes the guest path and pay deducts from
        // coins.
        assertEquals(coins - 5, coin("2007"));
        app.step("ok");
        // reward answers with code "ok" plus the message's reward count, here "ok1", which the
        // count label shows.
        assertTrue(app.until(() -> ((TextView) talk.findViewById(R.id.reward_text)).getText().toString().equals("1")));

        // the lists name who gave them
        app.step("praise_text#1");
        // praise_text belongs to the answer; praiseInfo lists the praisers of that msg_id, newest
        // first.
        assertTrue(app.until(() -> RunApp.dialog() instanceof DataDialog && dialogText().contains("赞列表") && dialogText().contains("北风")));
        app.step("back", "reward_text#1");
        assertTrue(app.until(() -> RunApp.dialog() instanceof DataDialog && dialogText().contains("打赏列表") && dialogText().contains("北风")));

        // praise taken back
        app.step("back", "praise_div#1");
        // A repeat tap sends an act other than add, which only removes the mark, so the count
        // falls back to 0.
        assertTrue(app.until(() -> ((TextView) talk.findViewById(R.id.praise_num)).getText().toString().equals("0")));
    }

    @Test
    public void rewardWithoutEnoughCoinsGetsTheMessage() throws Exception {
        // 2006 answers its own topic so that 2008 rewards someone else and the self-reward refusal
        // does not apply.
        as("2006", "talk/add.jsp", "uid", "2006", "title", "早安" + tag, "content", "起床了", "price", "0", "num", "9", "anon", "no");
        String talk_id = new JSONArray(tools.myURL.get(SERVER + "talk/list.jsp?uid=2006&page=1")).getJSONObject(0).getString("id");
        as("2006", "talk/msg.add.jsp", "talk_id", talk_id, "uid2", "2006", "content", "我先起" + tag);
        int coins = coin("2008");
        signIn("2008");
        openNewest("早安" + tag);
        assertTrue(app.until(() -> screen().contains("我先起" + tag)));
        app.step("reward_div#1");
        ((ViewGroup) RunApp.dialog().findViewById(R.id.layout)).getChildAt(9).performClick(); // 100元
        app.step("ok");
        // The guest branch returns code less before pay runs, so coins and the reward label stay
        // untouched.
        assertTrue(app.until(() -> dialogText().contains("对不起，您的聊币不足")));
        assertEquals(coins, coin("2008"));
        assertEquals(View.INVISIBLE, app.top().findViewById(R.id.reward_text).getVisibility());
    }

    @Test
    public void thePosterRewardsFromTheBountyRaisesStopsRefundsAndDeletes() throws Exception {
        signIn("2007");
        int coins = coin("2007");
        post("求助" + tag, "电脑坏了");
        // The default 10 is frozen at posting.
        assertEquals(coins - 10, coin("2007"));
        openNewest("求助" + tag);
        final TalkMsgActivity talk = (TalkMsgActivity) app.top();
        as("2006", "talk/msg.add.jsp", "talk_id", talk.talk_id, "uid2", "2007", "content", "重启试试" + tag);
        app.step("back");
        openNewest("求助" + tag);
        final TalkMsgActivity open = (TalkMsgActivity) app.top();
        assertTrue(app.until(() -> screen().contains("重启试试" + tag)));

        // the poster's reward comes out of the bounty (the picker's first value, 1元), not from coins
        app.step("reward_div#1", "ok");
        assertTrue(app.until(() -> dialogText().contains("打赏成功")));
        assertEquals(coins - 10, coin("2007"));
        app.step("ok");
        // max_price is 10 − 1 = 9, what is left of the bounty.
        assertTrue(app.until(() -> open.max_price == 9));

        app.step("btn_increase", "ok");
        assertTrue(app.until(() -> dialogText().contains("悬赏已提高1元")));
        app.step("ok");
        assertTrue(app.until(() -> ((TextView) open.findViewById(R.id.c_price)).getText().toString().equals("悬赏11元")));
        // increase adds 1 to price and takes it from coins: 10 + 1 = 11 spent.
        assertEquals(coins - 11, coin("2007"));

        app.step("btn_stop");
        assertTrue(app.until(() -> ((TextView) open.findViewById(R.id.state)).getText().toString().equals("已停止")));

        app.step("btn_refund");
        assertTrue(dialogText().contains("还剩余10元奖金没有发放"));
        app.step("ok");
        assertTrue(app.until(() -> dialogText().contains("10元已经退款到您的账户")));
        // refund returns price − price2 = 11 − 1 = 10 through a negative pay, so the net cost is
        // 1; price2 is set equal to price, so a second refund returns nothing.
        assertEquals(coins - 1, coin("2007"));
        app.step("ok");
        assertTrue(app.until(() -> open.findViewById(R.id.btn_refund).getVisibility() == View.GONE));

        // del sets state del, and list skips such topics.
        app.step("btn_del", "ok");
        assertTrue(app.until(() -> dialogText().contains("删除成功")));
        app.step("ok", "back");
        JSONArray mine = new JSONArray(tools.myURL.get(SERVER + "talk/list.jsp?uid=2007&page=1"));
        // Only the first page of 10 is checked, which covers the newest topics of 2007.
        for (int i = 0; i < mine.length(); i++) assertFalse(mine.getJSONObject(i).getString("title").contains(tag));
    }

    @Test
    public void newsListsAnswersAndRepliesToOwnTopics() throws Exception {
        signIn("2007");
        post("新闻" + tag, "有人吗");
        openNewest("新闻" + tag);
        String talk_id = ((TalkMsgActivity) app.top()).talk_id;
        JSONObject answer = new JSONObject(as("2006", "talk/msg.add.jsp", "talk_id", talk_id, "uid2", "2007", "content", "有" + tag));
        // 2005 replies to 2006's answer: replyAdd tells poster 2007 "回复了你的问题" and also tells 2006,
        // who is not the poster; its reply is "[row]", hence the bracket check.
        String reply = as("2005", "talk/reply.add.jsp", "msg_id", answer.getString("msg_id"), "uid2", "2006", "content", "回复阿杰:我也在" + tag);
        assertTrue(reply.startsWith("["));
        app.step("back", "link=brilatra://com.brilatra.TalkNewsActivity");
        assertTrue(app.until(() -> app.top() instanceof TalkNewsActivity && screen().contains("有" + tag) && screen().contains("回复阿杰:我也在" + tag)));
        assertTrue(screen().contains("阿杰") && screen().contains("一一"));

        // the newest news (the reply) opens the topic at its answer, the replies shown
        app.step("content#1");
        assertTrue(app.until(() -> app.top() instanceof TalkMsgActivity && screen().contains("回复阿杰:我也在" + tag)));
        JSONArray news = new JSONArray(tools.myURL.get(SERVER + "talk/news.jsp?uid=2007&page=1"));
        // Opening the reply's news marks it read; the answer's news, index 1, stays new. newsAct
        // never lets new_talk drop below 0.
        assertEquals("read", news.getJSONObject(0).getString("state"));
        assertEquals("new", news.getJSONObject(1).getString("state"));
    }

    @Test
    public void topicWithoutEnoughCoinsOffersTopUpAndAFreeOneIsPosted() throws Exception {
        signIn("2008");
        String link = "link=brilatra://com.brilatra.TalkPriceActivity?anon=no&nick=小鹿&gender=girl&head=img/head/2008.png&address=武汉&age=20";
        app.step(link + "&title=悬赏" + tag + "&content=有偿", "title_button", "ok");
        // add returns less before pay when coins are below the price, and the app offers a top-up.
        assertTrue(app.until(() -> dialogText().contains("对不起，您的聊币不足") && dialogText().contains("去充值")));
        app.step("cancel", "back");

        app.step(link + "&title=免费" + tag + "&content=无偿");
        ((ViewGroup) app.top().findViewById(R.id.layout)).getChildAt(0).performClick(); // 0元: no confirmation
        app.step("title_button");
        assertTrue(app.until(() -> dialogText().contains("发布成功")));
        app.step("ok", "back", "main_talk");
        assertTrue(app.until(() -> screen().contains("免费" + tag)));
        // The refused topic was never recorded, so only the free one is listed.
        assertFalse(screen().contains("悬赏" + tag));
    }
}
