package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Letters (私信) and notices: a conversation opened as from a user's page, the 私信 list, a letter from the
 * other user over the broker, voice, and the notices. Each test signs in its own seeded users.
 */
@RunWith(RobolectricTestRunner.class)
public class LettersTest {
    /**
     * Base URL of the backend; http(), online() and kept() build their requests on it.
     */
    static final String SERVER = "http://127.0.0.1:8080/";
    RunApp app = new RunApp();

    {
        // Longer than the other test classes' 300, since these steps wait on the broker and voice
        // recording.
        app.waitMs = 600;
    }

    /**
     * Each test starts the app as a new process would: the app's singletons that an earlier test in this JVM left
     * (the MQTT client subscribed for its user, the cookie store and the pop-up bound to its application) go first.
     */
    /** Opens the conversation with uid2 as UserActivity's letter button does (its extra uid2), by link. */
    void openLetters(String uid2) throws Exception {
        // Passes uid2 as the extra the letter button of a user page would.
        app.step("link=brilatra://com.brilatra.LetterActivity?uid2=" + uid2);
        // The title starts as 私信 and changes to the other user's nickname once loaded, which shows
        // the conversation is ready.
        assertTrue(app.until(() -> app.top() instanceof LetterActivity && !views(R.id.title_text).isEmpty()
                && !texts(R.id.title_text).get(0).equals("私信")));
    }

    /** The visible views of that id in the dialog on top, else in the screen on top. */
    List<View> views(int id) {
        List<View> found = new ArrayList<>();
        // A dialog on top is searched first; the screen is searched only when the dialog has no
        // view with that id.
        if (RunApp.dialog() != null) RunApp.find(RunApp.dialog().getWindow().getDecorView(), id, found);
        if (found.isEmpty()) RunApp.find(app.top().getWindow().getDecorView(), id, found);
        return found;
    }

    List<String> texts(int id) {
        List<String> out = new ArrayList<>();
        // Views that are not TextViews are skipped, and the order follows the search.
        for (View v : views(id)) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    static String http(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** As the hall shows it: uid's client is on the broker. */
    static boolean online(String uid) throws Exception {
        // The hall list is used because it reports each host's online state; a uid not listed
        // counts as offline.
        JSONArray rows = new JSONArray(http(SERVER + "hall/get.jsp?type=angel&uid=0"));
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("uid").equals(uid)) return rows.getJSONObject(i).getString("online").equals("yes");
        }
        return false;
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The conversation with uid2 as the stand-in keeps it for the app's signed-in user: contents, newest first. */
    static List<String> kept(String uid2) throws Exception {
        // Uses the app's own uid and session, so the server answers as for the signed-in user.
        String q = "letter/get.jsp?sid=" + tools.App.getSID() + "&uid2=" + uid2 + "&page=1&myuid=" + tools.App.getUID() + "&mysid=" + tools.App.getSID();
        // data arrives as a JSON string inside the object and is parsed a second time.
        JSONArray data = new JSONArray(new JSONObject(http(SERVER + q)).getString("data"));
        List<String> out = new ArrayList<>();
        // Contents are stored URL-encoded and decoded here for comparison.
        for (int i = 0; i < data.length(); i++) out.add(java.net.URLDecoder.decode(data.getJSONObject(i).getString("content"), "UTF-8"));
        return out;
    }

    @Test
    public void conversationGetsTwoTextsAndAPictureAndTheListShowsTheLast() throws Exception {
        app.signIn("2005");
        app.step("link=brilatra://com.brilatra.UserActivity?uid=2006"); // 阿杰's page, and its letter button
        assertTrue(app.until(() -> app.top() instanceof UserActivity && texts(R.id.title_text).contains("阿杰")));
        app.step("letter");
        assertTrue(app.until(() -> app.top() instanceof LetterActivity && texts(R.id.title_text).contains("阿杰")));

        // With the field empty nothing is sent; the count of three below proves it.
        app.step("letter_button"); // nothing typed: not sent
        app.step("letter_text=你好", "letter_button", "letter_text=在吗？", "letter_button");
        // The third face in the panel is sent as the code asserted below and drawn as a picture.
        app.step("letter_face", "letter_face_image#3", "letter_button"); // a face picture from the face panel
        app.step("back"); // closes the face panel, not the screen
        // The face panel's pager is gone while LetterActivity stays on top.
        assertTrue(app.top() instanceof LetterActivity && views(R.id.viewpager).isEmpty());
        assertTrue(app.until(() -> kept("2006").size() == 3));
        // The server lists newest first, while the screen shows oldest first.
        assertEquals(List.of("[d_huaxin]", "在吗？", "你好"), kept("2006"));
        assertEquals(List.of("你好", "在吗？", "[d_huaxin]"), texts(R.id.item_content));
        TextView picture = (TextView) views(R.id.item_content).get(2);
        // The face code is drawn as a single ImageSpan, not as text.
        assertEquals(1, ((Spanned) picture.getText()).getSpans(0, picture.length(), ImageSpan.class).length);

        app.step("back", "back");
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        app.step("main_letter");
        assertTrue(app.until(() -> texts(R.id.nick).contains("阿杰")));
        // The same row index picks the last message of that conversation.
        int row = texts(R.id.nick).indexOf("阿杰");
        assertEquals("[d_huaxin]", texts(R.id.content).get(row));
        // Filters to TextViews so the index matches the one texts() used.
        TextView last = (TextView) views(R.id.content).stream().filter(v -> v instanceof TextView).toArray()[row];
        assertEquals(1, ((Spanned) last.getText()).getSpans(0, last.length(), ImageSpan.class).length);
    }

    @Test
    public void aTextWithTheWordSecondShowsAsText() throws Exception {
        // Voice letters carry a second field, as the voice test shows; this plain text containing
        // the word must still show as text.
        app.signIn("2006");
        openLetters("2004");
        app.step("letter_text=wait a second", "letter_button");
        assertTrue(app.until(() -> kept("2004").contains("wait a second")));
        assertTrue(texts(R.id.item_content).contains("wait a second"));
    }

    @Test
    public void deletingALetterAndAConversation() throws Exception {
        app.signIn("2004");
        openLetters("2001");
        app.step("letter_text=第一封", "letter_button", "letter_text=第二封", "letter_button");
        // No loading mark left means both letters finished sending.
        assertTrue("both sent", app.until(() -> views(R.id.item_loading).isEmpty()));
        app.step("long:item_content#1");
        // Long-pressing a letter opens a menu with report, copy and delete, in that order.
        assertEquals("[举报, 复制, 删除]", String.valueOf(texts(R.id.text)));
        app.step("text#3");
        // Delete removes only the first letter.
        assertEquals(List.of("第二封"), texts(R.id.item_content));
        app.step("back");
        // Reopening loads from the server, so the deletion must have been stored.
        openLetters("2001"); // loaded again
        assertTrue(app.until(() -> texts(R.id.item_content).equals(List.of("第二封"))));

        app.step("back");
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        app.step("main_letter");
        assertTrue(app.until(() -> texts(R.id.nick).contains("小雨")));
        // List positions count from 1, so the row's index is shifted by one.
        app.step("long:nick#" + (texts(R.id.nick).indexOf("小雨") + 1));
        assertEquals("[删除该聊天]", String.valueOf(texts(R.id.text)));
        app.step("text#1");
        assertFalse(texts(R.id.nick).contains("小雨"));
        openLetters("2001"); // loaded again: empty
        // Nothing is awaited, so a fixed pause lets the empty load finish first.
        app.settle(600);
        assertTrue(texts(R.id.item_content).isEmpty());
    }

    @Test
    public void letterFromTheOtherUserShowsInTheOpenConversationAndUnreadInTheList() throws Exception {
        app.signIn("2003");
        // The letter below is pushed over the broker, so the app must be subscribed before it goes
        // out.
        assertTrue("2003's client on the broker", app.until(() -> online("2003")));
        openLetters("2002");

        // 2002's client: letter/send.jsp under its own session, then the msg it publishes to l2003
        JSONObject login = new JSONObject(http(SERVER + "login/login.do.jsp?phone=13800002002&password=123456"));
        String sid = login.getString("sid"), me = "&myuid=2002&mysid=" + sid;
        // head1 is taken from the other user's own view of the conversation and sent as the avatar
        // in the message.
        String head1 = new JSONObject(http(SERVER + "letter/get.jsp?sid=" + sid + "&uid2=2003&page=1" + me)).getString("head1");
        String content = enc("晚上有空吗");
        // The send returns only digits on success.
        String t = http(SERVER + "letter/send.jsp?sid=" + sid + "&uid2=2003&content=" + content + "&item=home&id=0&remark=&aid=&version=1" + me);
        assertTrue(t.matches("\\d+"));
        // A timestamped client id keeps it from clashing with another connection.
        MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "id_2002_" + System.currentTimeMillis(), new MemoryPersistence());
        client.connect();
        // org.json accepts single quotes; content stays URL-encoded here and the app shows it
        // decoded; l2003 is the recipient's topic.
        String json = "{'type':'msg','uid':'2002','role':'in','head':'" + head1 + "','content':'" + content + "','time':'null'}";
        client.publish("l2003", new MqttMessage(json.getBytes(StandardCharsets.UTF_8)));
        client.disconnect();
        client.close();
        assertTrue(app.until(() -> texts(R.id.item_content).contains("晚上有空吗")));

        app.step("back");
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        app.step("main_letter");
        assertTrue(app.until(() -> texts(R.id.nick).contains("晴天")));
        int row = texts(R.id.nick).indexOf("晴天");
        assertEquals("晚上有空吗", texts(R.id.content).get(row));
        // The row counts one unread letter, and the letter tab's badge shows 1 as well.
        assertEquals("1", texts(R.id.num).get(row));
        // Reads the badge only when present, so polling does not throw on an empty list.
        assertTrue(app.until(() -> "1".equals(texts(R.id.main_letter_num).isEmpty() ? "" : texts(R.id.main_letter_num).get(0))));

        // opening it from the list marks it read
        app.step("nick#" + (row + 1));
        assertTrue(app.until(() -> app.top() instanceof LetterActivity));
        app.step("back");
        assertTrue(app.until(() -> app.top() instanceof MainTabs && texts(R.id.nick).contains("晴天")));
        // Opening the conversation marks it read, so its unread count disappears.
        assertTrue(app.until(() -> views(R.id.num).isEmpty()));
    }

    @Test
    public void voiceLetterIsUploadedAndSent() throws Exception {
        app.signIn("2001");
        openLetters("2006");
        // Granted before the voice button is used, so recording can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.step("letter_voice");
        View audio = views(R.id.letter_audio).get(0);
        long down = SystemClock.uptimeMillis();
        // Holding the button for about 3.2 seconds gives three timer ticks, recorded as three
        // seconds.
        audio.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        app.settle(3200); // held for three ticks of the dialog's timer (device.Microphone records silence meanwhile)
        audio.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // The file recorded under the cache directory, compared below with what the server stored.
        byte[] sound = Files.readAllBytes(new File(new tools.User(app.top()).CacheDir(), "local_record.amr").toPath());

        // A voice letter is sent as JSON, so the newest stored content must start with a brace.
        assertTrue(app.until(() -> !kept("2006").isEmpty() && kept("2006").get(0).startsWith("{")));
        JSONObject voice = new JSONObject(kept("2006").get(0));
        assertEquals("3", voice.getString("second"));
        assertTrue(voice.getString("url").startsWith("upload/voice/2001_"));
        try (InputStream in = new URL(SERVER + voice.getString("url")).openStream()) {
            // ISO-8859-1 maps each byte to one character, so equal strings mean identical bytes.
            assertEquals(new String(sound, StandardCharsets.ISO_8859_1), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        // Exactly one voice row shows in the conversation.
        assertEquals(1, views(R.id.voice).size());
    }

    @Test
    public void noticeBarClosesAndTheNoticesListOpensANoticeAndMarksItViewed() throws Exception {
        app.signIn("2007");
        app.step("main_hall");
        assertTrue(app.until(() -> texts(R.id.text).contains("新功能：私信可以发表情了")));
        // Closing the notice bar hides that notice at once.
        app.step("close");
        assertFalse(texts(R.id.text).contains("新功能：私信可以发表情了"));
        String q = "letter/new.jsp?uid=2007&myuid=2007&mysid=" + tools.App.getSID();
        // The server then reports no title for the notice bar, so the close was stored.
        assertTrue(app.until(() -> new JSONObject(http(SERVER + q)).getString("title_notice").isEmpty()));

        app.step("main_home", "btn_notice");
        assertTrue(app.until(() -> app.top() instanceof NoticeListActivity && texts(R.id.c_title).size() >= 2));
        assertEquals("新功能：私信可以发表情了", texts(R.id.c_title).get(0));
        // Row two opens the second notice in the list.
        app.step("c_btn#2");
        assertTrue(app.until(() -> app.top() instanceof NoticeActivity && texts(R.id.c_title).contains("欢迎来到这里")));
        // Back then row two again opens the same notice a second time.
        app.step("back", "c_btn#2");
        // opened again: it counts the view the first opening added
        assertTrue(app.until(() -> app.top() instanceof NoticeActivity && !views(R.id.c_view).isEmpty()));
        // The view count ends with 人看过 (people have seen it).
        assertTrue(texts(R.id.c_view).get(0).endsWith("人看过"));
        app.step("c_view");
        // Tapping the count lists who viewed the notice, including the signed-in user.
        assertTrue(app.until(() -> app.top() instanceof NoticeViewActivity && texts(R.id.nick).contains("北风")));
    }
}
