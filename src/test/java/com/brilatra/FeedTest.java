/*
 * Tests posting, listing and deleting feed entries by driving the app under Robolectric. Each test
 * signs in a different seeded uid through the real login screen, then steps through screens with
 * RunApp and waits on conditions with until. Helpers read rows straight from the adapter of the
 * top screen's list. Some tests post or read through the server pages with myURL, either to set up
 * state quickly or to check it without the UI.
 */
package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.almefen.MyPlayer;
import com.list.ListView;
import com.list.MyAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.App;
import tools.myURL;

/**
 * The feed: says, picture and voice posts from the ＋发布 button and a brilatra:// link, the 动态 tab and one
 * user's feed, delete, and the checks a post passes (empty text, banned words, the day's limit).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /** how many posts of their own the stand-in lets a user make in a day */
    static final int LIMIT = 5;

    /**
     * Accepts the opening dialog, opens the home tab to reach the login screen, then signs in with
     * the seeded password and the agreement box ticked.
     */
    static RunApp signIn(String uid) throws Exception {
        RunApp app = new RunApp();
        // The voice steps below raise this to 1500 only around a held record press and then set it
        // back to 500.
        app.waitMs = 500;
        app.start();
        app.step("ok");
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        app.step("main_home");
        assertTrue(app.until(() -> app.top() instanceof LoginActivity));
        // The phone is "1380000" plus the uid, so uid "2003" signs in as 13800002003.
        app.step("title_button", "c_phone=1380000" + uid, "c_password=123456", "c_agree", "btn_login");
        // Waits for both the stored uid and the phone cookie, so later steps never run against a
        // half-finished sign-in.
        boolean in = app.until(() -> app.top() instanceof MainTabs && uid.equals(new tools.User(app.top()).getUID2())
                && new tools.User(app.top()).getCookie("phone") != null); // letter/new.jsp has told the bound phone
        tools.User u = new tools.User(app.top());
        // The failure message shows the top screen, stored uid, phone and stack size, to show
        // where sign-in stopped.
        assertTrue("signed in: " + app.top() + " " + u.getUID2() + " " + u.getCookie("phone") + " " + app.stack.size(), in);
        return app;
    }

    /** The visible list of the screen on top (the tabs keep the hall's list, hidden, beside the feed's). */
    static ListView list(Activity a) {
        List<android.view.View> found = new ArrayList<>();
        RunApp.find(a.getWindow().getDecorView(), R.id.listview, found);
        // Returns the first view found with that id, or null when the screen has none.
        return found.isEmpty() ? null : (ListView) found.get(0);
    }

    /** The rows the list of the screen on top holds. */
    static List<JSONObject> rows(Activity a) {
        ListView list = list(a);
        // Without a list or adapter the result is empty, so waiting conditions stay false instead
        // of throwing.
        if (list == null || list.getAdapter() == null) return new ArrayList<>();
        MyAdapter adapter = (MyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Copying the array gives the test a snapshot that later adapter changes cannot alter.
        return new ArrayList<JSONObject>(adapter.getArray());
    }

    static List<JSONObject> rowsOf(Activity a, String uid) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        // Rows are filtered by their uid field, since the 动态 tab also holds other users' posts.
        for (JSONObject j : rows(a)) if (j.getString("uid").equals(uid)) mine.add(j);
        return mine;
    }

    static String decoded(JSONObject row, String key) throws Exception {
        // Content and title come back URL-encoded, so assertions compare the decoded text.
        return URLDecoder.decode(row.getString(key), "UTF-8");
    }

    static String dialogText() {
        Dialog d = RunApp.dialog();
        // Returns an empty string while no dialog shows, so contains checks fail until one
        // appears.
        return d == null ? "" : RunApp.texts(d.getWindow().getDecorView());
    }

    /** A post of the signed-in user, with the very fields a composer sends (sid: App.getSID()). */
    static String post(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Values are read as key-value pairs; an odd trailing value is dropped, so
        // ("item","say","x") sets only item.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        // The id is the current Unix time in seconds.
        m.put("id", System.currentTimeMillis() / 1000 + "");
        return myURL.post(App.getServer() + "feed/add.jsp", m);
    }

    static JSONArray feedOf(String uid) throws Exception {
        // Fetches page 1 of every item type for one user, used to count a user's posts without the
        // UI.
        return new JSONArray(myURL.get(App.getServer() + "feed/get.jsp?item=all&uid=" + uid + "&page=1"));
    }

    @Test
    public void postsSayPictureAndVoiceThenDeletesOne() throws Exception {
        final RunApp app = signIn("2003");
        app.step("main_add", "say", "say_content=今天天气不错 去海边走走", "submit");
        assertTrue("the say posted, then my feed", app.until(() -> app.top() instanceof UserFeed && rows(app.top()).size() == 1));
        assertEquals("今天天气不错 去海边走走", decoded(rows(app.top()).get(0), "content"));

        // a picture from the phone's gallery (device.Gallery): album, pick, next, text, send
        app.step("back", "main_add", "photo", "allow", "name#1", "photo#1", "title_more", "c_content=海边的下午", "submit");
        assertTrue("the picture posted", app.until(() -> app.top() instanceof UserFeed && rows(app.top()).size() == 2));
        JSONObject photo = rows(app.top()).get(0);
        assertEquals("photo", photo.getString("item"));
        assertEquals("海边的下午", decoded(photo, "title"));
        // A picture's content decodes to a JSON array of images; the first url points at the small
        // copy.
        String url = new JSONArray(decoded(photo, "content")).getJSONObject(0).getString("url");
        // Swapping "small" for "mid" fetches the mid-size copy; a body over 100 bytes is taken as
        // a real uploaded image.
        assertTrue("the picture was uploaded: " + url, myURL.get(App.getServerImg() + url.replace("small", "mid")).length() > 100);

        // a voice: the first press asks for the microphone, the second records
        app.step("back", "link=brilatra://com.brilatra.VoiceAddActivity");
        assertTrue(app.until(() -> app.top() instanceof VoiceAddActivity));
        app.step("hold:voice_record", "allow", "back");
        // The longer wait while holding makes the recording last at least a second, which the
        // second >= 1 check below relies on.
        app.waitMs = 1500;
        app.step("hold:voice_record");
        app.waitMs = 500;
        app.step("voice_title=晚安电台", "submit");
        assertTrue("the voice posted", app.until(() -> dialogText().contains("发布成功")));
        // The success dialog must close before back is pressed, or back would go to the dialog.
        assertTrue(app.until(() -> RunApp.dialog() == null));

        app.step("back", "main_feed");
        // Three own posts are expected (say, picture and voice) among whatever others the tab
        // shows.
        assertTrue("the feed tab", app.until(() -> rowsOf(app.top(), "2003").size() == 3));
        List<JSONObject> mine = rowsOf(app.top(), "2003");
        assertEquals("voice", mine.get(0).getString("item"));
        assertEquals("晚安电台", decoded(mine.get(0), "title"));
        JSONObject voice = new JSONObject(decoded(mine.get(0), "content"));
        assertTrue(voice.getString("url").endsWith(".amr") && voice.getInt("second") >= 1);
        // The voice is the newest post of all, so it heads the whole tab, not just this user's
        // rows.
        assertEquals(rows(app.top()).get(0).getString("id"), mine.get(0).getString("id"));

        app.step("voice#1");
        // Tapping the first voice row sets MyPlayer to index 0 with its voice playing.
        assertTrue("the voice plays", app.until(() -> MyPlayer.index == 0 && MyPlayer.voice != null && MyPlayer.voice.playing));

        // The later check that no photo remains shows the second row's menu belongs to the
        // picture.
        app.step("more#2");
        assertTrue(dialogText().contains("删除"));
        app.step("text#1");
        assertTrue("gone from the tab", app.until(() -> rowsOf(app.top(), "2003").size() == 2));
        // pulled down, the tab loads the list again: the picture stays gone
        list(app.top()).ReLoad();
        assertTrue(app.until(() -> rowsOf(app.top(), "2003").size() == 2));
        for (JSONObject j : rowsOf(app.top(), "2003")) assertFalse(j.getString("item").equals("photo"));

        app.step("btn_my");
        // The user's own feed must agree with the tab after the delete.
        assertTrue("and from my feed", app.until(() -> app.top() instanceof UserFeed && rows(app.top()).size() == 2));
        assertEquals("voice", rows(app.top()).get(0).getString("item"));
        // Newest first: the voice, then the say posted at the start.
        assertEquals("say", rows(app.top()).get(1).getString("item"));
    }

    @Test
    public void emptyOrBannedSaysAreNotPosted() throws Exception {
        final RunApp app = signIn("2005");
        // Submits with the text box still empty.
        app.step("main_add", "say", "submit");
        assertTrue("empty", app.until(() -> dialogText().contains("内容不能空")));
        // The composer stays open after a rejected post.
        assertTrue(app.top() instanceof SayAddActivity);

        app.step("say_content=周末一起去赌博吗", "submit");
        assertTrue("banned word", app.until(() -> dialogText().contains("发布失败，内容中含有违禁词")));
        assertTrue(app.top() instanceof SayAddActivity);
        // The server holds nothing for 2005, so neither rejected say was stored.
        assertEquals(0, feedOf("2005").length());

        // leaving with text asks first
        app.step("back", "back");
        assertTrue(dialogText().contains("您的说说还没有保存，确定退出吗？"));
    }

    @Test
    public void dayLimitStopsSayAndVoice() throws Exception {
        final RunApp app = signIn("2008");
        // Counts the posts 2008 already has, so only the missing ones are added; with 2 existing,
        // i runs 2, 3, 4 and adds three.
        int before = feedOf("2008").length();
        // Posting through the server page fills the day's quota without the UI, and each post must
        // answer "ok".
        for (int i = before; i < LIMIT; i++) assertEquals("ok", post("sid", App.getSID(), "item", "say", "title", "", "content", "第" + i + "条", "latest", "第" + i + "条?item=say"));

        app.step("main_add", "say", "say_content=还能发吗", "submit");
        assertTrue(app.until(() -> dialogText().contains("每天最多发布" + LIMIT + "条动态")));
        assertTrue(app.top() instanceof SayAddActivity);

        app.step("back", "link=brilatra://com.brilatra.VoiceAddActivity");
        assertTrue(app.until(() -> app.top() instanceof VoiceAddActivity));
        app.step("hold:voice_record", "allow", "back");
        app.waitMs = 1500;
        app.step("hold:voice_record");
        app.waitMs = 500;
        // The voice is submitted without a title; the limit message must still come back.
        app.step("submit");
        assertTrue(app.until(() -> dialogText().contains("每天最多发布" + LIMIT + "条动态")));
        // The count is still exactly LIMIT, so neither the say nor the voice went in.
        assertEquals(LIMIT, feedOf("2008").length());
    }

    @Test
    public void listsOfOneUserByItemAndByPost() throws Exception {
        final RunApp app = signIn("2004");
        // Return values go unchecked here; the list assertions below confirm which posts exist.
        post("sid", App.getSID(), "item", "say", "title", "", "content", "早上好", "latest", "早上好?item=say");
        post("sid", App.getSID(), "item", "photo", "title", "新头像", "content", "[{'url':'upload/small/photo_2004_x.jpg'}]", "latest", "upload/small/photo_2004_x.jpg?item=photo");
        // This post is sent with uid 2002 instead of a sid, and the content names 2004 (月亮) as the
        // giver, so the gift shows in 2002's feed.
        post("uid", "2002", "item", "gift", "title", "送你一朵花", "content", "{'name':'玫瑰','uid':'2004','nick':'月亮','url':'','way':'public'}", "latest", "?item=gift");

        app.step("link=brilatra://com.brilatra.SayActivity");
        // Exactly one row is expected, so the photo and gift posts stay out of the say list.
        assertTrue(app.until(() -> app.top() instanceof SayActivity && rows(app.top()).size() == 1));
        JSONObject say = rows(app.top()).get(0);
        assertEquals("早上好", decoded(say, "content"));
        app.step("back", "link=brilatra://com.brilatra.PhotoActivity");
        assertTrue(app.until(() -> app.top() instanceof PhotoActivity && rows(app.top()).size() == 1));
        assertEquals("新头像", decoded(rows(app.top()).get(0), "title"));

        // one post, as a letter's remark opens it: the id names the poster, the post and the nick
        Bundle b = new Bundle();
        b.putString("uid", "2004");
        // The bundle has no nick key, so the 月亮 in the title asserted below must come from this
        // packed string.
        b.putString("id", "uid=2004&id=" + say.getString("id") + "&nick=月亮");
        app.open(new Intent(app.top(), UserFeed.class).putExtras(b), -1);
        assertTrue(app.until(() -> app.top() instanceof UserFeed && rows(app.top()).size() == 1));
        assertEquals(say.getString("id"), rows(app.top()).get(0).getString("id"));
        assertEquals("月亮的动态", ((TextView) app.top().findViewById(R.id.title_text)).getText().toString());

        // the gifts someone received, as their profile opens them; another's post offers 举报, not 删除
        b = new Bundle();
        b.putString("uid", "2002");
        b.putString("nick", "晴天");
        b.putString("item", "gift");
        app.open(new Intent(app.top(), UserFeed.class).putExtras(b), -1);
        assertTrue(app.until(() -> app.top() instanceof UserFeed && rows(app.top()).size() >= 1));
        assertEquals("晴天收到的礼物", ((TextView) app.top().findViewById(R.id.title_text)).getText().toString());
        assertEquals("gift", rows(app.top()).get(0).getString("item"));
        // The row title is built from the gift name in the content, so 玫瑰 gives "收到一个礼物:玫瑰", while
        // the posted title shows as the row's text.
        assertTrue(app.until(() -> texts(app.top(), "title").equals("收到一个礼物:玫瑰")));
        assertEquals("送你一朵花", texts(app.top(), "text"));
        app.step("more#1");
        assertTrue(dialogText().contains("举报") && !dialogText().contains("删除"));
    }

    /** The text of the first row's view of that id. */
    static String texts(Activity a, String id) {
        List<android.view.View> found = new ArrayList<>();
        // Resolves the id name through resources and searches only inside the list; returns an
        // empty string when nothing matches.
        RunApp.find(list(a), a.getResources().getIdentifier(id, "id", a.getPackageName()), found);
        return found.isEmpty() ? "" : ((TextView) found.get(0)).getText().toString();
    }
}
