/*
 * Tests for the app's remaining surfaces: links that open screens from web pages or notices, video
 * playback, the keep-alive paths that reconnect MQTT, the background services and receivers, crash
 * logs and their upload, and a few standalone screens. Each test starts the app through start(),
 * which accepts the agreement and either stays a guest or signs in through the login screen and
 * waits for MQTT. The MQTT client, the server-check timer and the static player outlive a single
 * app start, so freshProcess stops them before and after every test. Small helpers build an
 * uncompressed AVI byte by byte in RIFF form and upload it, so playback can be tested against a
 * known duration.
 */
package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almefen.MyVoice;
import com.calnozo.KeepAliveJobService;
import com.calnozo.Mqtt;
import com.chat.ChatService;
import com.like.im.ChatTimeService;
import com.like.im.ImService;
import com.like.im.MyService;
import com.like.im.Server;
import com.like.im.ServiceUtils;
import com.my.MySwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Web pages and brilatra:// links, the background services and receivers, the crash log and the remaining screens. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Base URL of the local server, for expected URLs, uploads and direct downloads.
     */
    static final String BASE = "http://127.0.0.1:8080/";

    /**
     * Each test is a fresh start of the app's process (RunApp.start lets go of the app's singletons); the MQTT client,
     * the server-check timer and the player hold on besides, so they stop here, after the test too.
     */
    @Before
    @After
    public void freshProcess() {
        // The MQTT and Server singletons hold a connection and a timer beyond one app start;
        // closing them here keeps one test's connection from satisfying the next test's checks.
        Mqtt.getInstance(RuntimeEnvironment.getApplication()).close();
        Server.getInstance(RuntimeEnvironment.getApplication()).StopTime();
        // Clears MyPlayer's static player so the next test builds a new one.
        ReflectionHelpers.setStaticField(com.almefen.MyPlayer.class, "player", null);
    }

    /** Starts the app, accepts the agreement and signs in through the app's own screen (phone null: stays a guest). */
    static RunApp start(String phone) throws Exception {
        RunApp app = new RunApp();
        app.waitMs = 300;
        app.start();
        // "ok" accepts the agreement dialog shown on first start.
        app.step("ok");
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        if (phone == null) return app;
        app.step("main_home", "title_button", "c_phone=" + phone, "c_password=123456", "c_agree", "btn_login");
        // Signed in only counts once MQTT is connected too, because later steps rely on that
        // connection.
        assertTrue(app.until(() -> app.top() instanceof MainTabs && Mqtt.getInstance(app.top()).isConnected()));
        // The uid is the phone without its first seven characters, for example 13800001000 gives
        // 1000.
        assertEquals(phone.substring(7), tools.App.getUID());
        return app;
    }

    @Test
    public void linkInWebPageOpensItsScreenWithParametersAndPlaysTheVideo() throws Exception {
        RunApp app = start("13800001000");
        // Fifteen frames at 5 fps: 3 s of video.
        byte[] video = avi(15, 5);
        String path = upload(video, "1000");

        open(app, "com.brilatra.Web?url=" + BASE + "doc/tools.jsp", Web.class);
        String loaded = shadowOf((android.webkit.WebView) app.top().findViewById(R.id.webview)).getLastLoadedUrl();
        // The app appends the signed-in uid and further profile parameters to the page URL.
        assertTrue(loaded, loaded.startsWith(BASE + "doc/tools.jsp?uid=1000&gender="));

        app.step("href#2"); // 播放: brilatra://com.brilatra.PlayActivity?url=<the video>
        assertTrue(app.until(() -> app.top() instanceof PlayActivity));
        assertEquals(BASE + path, app.top().getIntent().getStringExtra("url"));

        // Robolectric's player decodes nothing: it plays for the duration it is given, here the one in the served file's header
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(BASE + path).build()).execute().body().bytes();
        ByteBuffer avih = ByteBuffer.wrap(served).order(ByteOrder.LITTLE_ENDIAN);
        // The header offsets assume the served file is the uploaded AVI. At offset 32 begins avih,
        // whose first int is microseconds per frame (1000000/5 = 200000), and at 48 is its frame
        // count (15). So 200000/1000 × 15 gives 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + path), new ShadowMediaPlayer.MediaInfo(avih.getInt(32) / 1000 * avih.getInt(48), 0));
        final MyVoice voice = app.top().findViewById(R.id.c_voice);
        assertEquals("100''", voice.text.getText().toString());
        app.step("c_voice");
        assertTrue(voice.playing);
        // The shadow player reaches its end after the 3000 ms registered above, which clears
        // playing.
        assertTrue("played to its end", app.until(() -> !voice.playing));
        // After playing, the label shows the real length, 3 seconds.
        assertEquals("3''", voice.text.getText().toString());
    }

    @Test
    public void keepAlivePartsReconnectMqttAndMyServiceChecksTheServer() throws Exception {
        final RunApp app = start("13800001000");
        final Application ctx = RuntimeEnvironment.getApplication();
        final Mqtt mqtt = Mqtt.getInstance(ctx);
        // Time of the last successful connect, updated by reconnected() and read by drop() to wait
        // out the reconnect throttle.
        long[] connected = {System.currentTimeMillis()};

        drop(app, mqtt, connected);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue("boot broadcast", reconnected(app, mqtt, connected));

        drop(app, mqtt, connected);
        ServiceUtils.getInstance(ctx).StartAngelService();
        // StartAngelService starts ImService and then MyService; they are taken from the queue in
        // that order.
        Intent im = shadowOf(ctx).getNextStartedService(), my = shadowOf(ctx).getNextStartedService();
        assertEquals(ImService.class.getName(), im.getComponent().getClassName());
        assertEquals(MyService.class.getName(), my.getComponent().getClassName());
        ServiceController<ImService> imService = Robolectric.buildService(ImService.class, im).create().startCommand(0, 1);
        assertTrue("ImService", reconnected(app, mqtt, connected));

        drop(app, mqtt, connected);
        KeepAliveJobService.startJob(ctx);
        JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 10 is the keep-alive job; it must survive reboots and require charging.
        JobInfo job = jobs.getPendingJob(10);
        assertTrue(job.isPersisted() && job.isRequireCharging());
        jobs.cancel(10); // the system takes a one-shot job off the list as it runs it
        JobService run = (JobService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(android.app.Service.class)).create().get();
        // onStartJob returning false means the work finished inside the call and no pending work
        // remains.
        assertFalse(run.onStartJob(null));
        assertTrue("job", reconnected(app, mqtt, connected));
        // After running, the job schedules itself again under the same id.
        assertNotNull("scheduled again", jobs.getPendingJob(10));

        // WorkManager is set up by the manifest's startup provider when the process starts (Robolectric creates no providers)
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.brilatra.androidx-startup");
        drop(app, mqtt, connected);
        // Only created here: creation with uid 1000 signed in starts MyWorker's reconnect, while
        // startCommand below starts the server check.
        ServiceController<MyService> myService = Robolectric.buildService(MyService.class, my).create(); // uid 1000: MyWorker and the server check
        try {
            assertTrue("MyWorker", reconnected(app, mqtt, connected));
            myService.startCommand(0, 1);
            final Server server = Server.getInstance(ctx);
            // The server check is done once it has stored a time and reports state "ok".
            assertTrue("server check", app.until(() -> !server.time.isEmpty() && server.state.equals("ok")));
        } finally {
            Server.getInstance(ctx).StopTime();
            // Turns the keep flag off so that the destroyed services are not restarted.
            ServiceUtils.getInstance(ctx).setKeep(false);
            myService.destroy();
            imService.destroy();
        }
    }

    /** Closes the client once its last connect is 10 s old: MqttNew starts no new connect within 10 s of the one before. */
    static void drop(RunApp app, Mqtt mqtt, long[] connected) throws Exception {
        // Waits until 10.5 s after the last connect, so the next reconnect is not throttled. A
        // connect made 3 s ago gives a 7.5 s wait, and one older than 10.5 s gives none.
        app.settle(Math.max(0, connected[0] + 10500 - System.currentTimeMillis()));
        mqtt.close();
        assertFalse(mqtt.isConnected());
    }

    static boolean reconnected(RunApp app, Mqtt mqtt, long[] connected) throws Exception {
        boolean ok = app.until(mqtt::isConnected);
        // The time is recorded even when the reconnect failed, so the next drop still waits out a
        // full period.
        connected[0] = System.currentTimeMillis();
        return ok;
    }

    @Test
    public void servicesAndReceiversStartedByTheirIntentsDoTheirWork() throws Exception {
        RunApp app = start(null);
        Application ctx = RuntimeEnvironment.getApplication();

        // NewsService reads letter/read.jsp (served by the letters job) and says so
        Robolectric.buildService(NewsService.class, new Intent(ctx, NewsService.class)).create().startCommand(0, 1);
        assertTrue(app.until(() -> "ok".equals(ShadowToast.getTextOfLatestToast())));

        // ChatTimeService: the call's notification, as ServiceUtils starts it
        while (shadowOf(ctx).getNextStartedService() != null) ;
        ServiceUtils.getInstance(ctx).StartChatTimeService("与小雨通话中", "00:15", "img/head/2001.png");
        ServiceController<ChatTimeService> time = Robolectric.buildService(ChatTimeService.class, shadowOf(ctx).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(time.get()).getLastForegroundNotification();
        assertEquals("与小雨通话中", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("00:15", n.extras.getString(Notification.EXTRA_TEXT));
        ServiceUtils.getInstance(ctx).StopChatTimeService();
        assertEquals(ChatTimeService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        time.destroy();
        // Once stopped and destroyed, the service must not have queued a restart of itself.
        assertNull("not restarted once stopped", shadowOf(ctx).getNextStartedService());

        // FloatService: the call bubble, driven by ChatService's state intents
        ChatService.state = "chat";
        try {
            ServiceController<tools.FloatService> bubble = Robolectric.buildService(tools.FloatService.class, bubble("call", "")).create();
            org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(bubble.get().getSystemService(Context.WINDOW_SERVICE));
            // The bubble's view is the last one added to the window manager.
            View view = wm.getViews().get(wm.getViews().size() - 1);
            TextView second = view.findViewById(R.id.c_second);
            // Each state intent goes in with a rising startId, as the system would deliver
            // repeated starts.
            bubble.withIntent(bubble("call", "")).startCommand(0, 1);
            assertEquals("正在呼叫", second.getText().toString());
            bubble.withIntent(bubble("chat", "01:05")).startCommand(0, 2);
            assertEquals("01:05", second.getText().toString());
            bubble.withIntent(bubble("hide", "")).startCommand(0, 3);
            assertEquals(View.GONE, view.getVisibility());
            bubble.withIntent(bubble("finish", "")).startCommand(0, 4);
            assertTrue(shadowOf(bubble.get()).isStoppedBySelf());
            // The "finish" state stops the service and removes its view from the window.
            assertFalse(wm.getViews().contains(view));
        } finally {
            ChatService.state = "init";
        }

        // SetService opens the settings screen it is given; where none answers and there is no second one, it says so
        String settings = "com.android.settings.Settings$AppNotificationSettingsActivity";
        Robolectric.buildService(com.like.im.SetService.class, set(settings, "")).create().startCommand(0, 1);
        Intent opened = shadowOf(ctx).getNextStartedActivity();
        assertEquals(settings, opened.getComponent().getClassName());
        // The settings screen is opened for this app's package URI and needs NEW_TASK because it
        // is started from a service.
        assertEquals("package:com.brilatra", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // From now on Robolectric throws ActivityNotFoundException for intents no activity
        // resolves, so the same start fails. With pkg2 empty there is no fallback, and the error
        // toast follows.
        shadowOf(ctx).checkActivities(true);
        Robolectric.buildService(com.like.im.SetService.class, set(settings, "")).create().startCommand(0, 1);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("操作错误-1:"));

        while (shadowOf(app.top()).getNextStartedActivityForResult() != null) ; // other apps' screens: none here

        // AppRegister, on WeChat's refresh broadcast, registers the app with WeChat (not installed here, so it is refused)
        ctx.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        app.settle(200);
        boolean tried = false;
        // The registration attempt is seen only through its failure log, since the receiving app
        // is not installed.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) tried |= l.msg.startsWith("register app failed");
        assertTrue(tried);
    }

    static Intent bubble(String state, String second) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), tools.FloatService.class);
        i.putExtra("state", state);
        i.putExtra("second", second);
        return i;
    }

    /**
     * pkg2 and cls2 name a second screen to try if the first cannot open; the test passes pkg2
     * empty.
     */
    static Intent set(String cls, String pkg2) {
        Bundle b = new Bundle();
        b.putString("act", "set");
        b.putString("pkg", "com.android.settings");
        b.putString("cls", cls);
        b.putString("pkg2", pkg2);
        b.putString("cls2", "");
        return new Intent(RuntimeEnvironment.getApplication(), com.like.im.SetService.class).putExtras(b);
    }

    @Test
    public void crashIsListedInLogActivityReadInLogReadActivityAndUploaded() throws Exception {
        final RunApp app = start(null);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // An uncaught exception on a named thread; the crash log tags the entry with that
                // name.
                throw new IllegalStateException("崩溃测试");
            }
        }, "PagesTest-crash");
        t.start();
        // join() returns after the thread has died, by which point its uncaught-exception handling
        // has run and the log file is expected to exist.
        t.join();
        // One crash file per day, named by the local date, under the cache's mqtt folder.
        final String name = "crash-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";
        final File log = new File(app.top().getCacheDir(), "mqtt/" + name);
        assertTrue(log.exists());

        open(app, "com.brilatra.LogActivity", LogActivity.class);
        LinearLayout list = app.top().findViewById(R.id.c_list);
        Button row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // LogActivity lists each log file as a Button titled with its file name.
            if (((Button) list.getChildAt(i)).getText().toString().equals(name)) row = (Button) list.getChildAt(i);
        }
        assertNotNull(name + " listed", row);
        row.performClick();
        assertTrue(app.until(() -> app.top() instanceof LogReadActivity));
        String text = ((TextView) app.top().findViewById(R.id.c_log)).getText().toString();
        assertTrue(text, text.contains("tag=crash-PagesTest-crash") && text.contains("IllegalStateException: 崩溃测试"));

        // back on the tabs, MqttLog uploads the day's logs to mqtt/log.jsp and deletes each the server took
        app.step("back", "back");
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        // MqttLog deletes a file only after the server accepted it, so deletion is the sign of a
        // successful upload.
        assertTrue("uploaded", app.until(() -> !log.exists()));
    }

    @Test
    public void remainingScreensDoWhatTheirCodeDoes() throws Exception {
        final RunApp app = start(null);

        open(app, "com.brilatra.DirectActivity", DirectActivity.class);
        // The switch starts off on a fresh install.
        assertFalse(((MySwitch) app.top().findViewById(R.id.switch_phone)).getChecked());
        app.step("track", "back");
        open(app, "com.brilatra.DirectActivity", DirectActivity.class);
        // The choice made by "track" must be stored, so a newly opened screen shows it on.
        assertTrue("kept on reopening", ((MySwitch) app.top().findViewById(R.id.switch_phone)).getChecked());

        open(app, "com.brilatra.CarActivity", CarActivity.class);
        app.step("title_button");
        assertEquals("25929", text(app, R.id.c_gouzhishui));
        assertTrue(dialogText().contains("327479"));
        app.step("back", "c_car=150000", "title_button");
        assertEquals("13274", text(app, R.id.c_gouzhishui));
        assertTrue(dialogText().contains("171824"));
        // An emptied field counts as 0, so the same total shows as before.
        app.step("back", "c_shuangbao=", "title_button"); // an emptied field counts as 0
        assertTrue(dialogText().contains("171824"));
        app.step("back", "link=brilatra://NoSuchScreen"); // a link to no screen opens none
        // The failed link leaves the current screen on top rather than opening anything.
        assertTrue(app.top() instanceof CarActivity);

        app.step("back");
        open(app, "com.brilatra.TestActivity", TestActivity.class);
        java.util.List<View> probe = new java.util.ArrayList<>();
        RunApp.find(app.top().getWindow().getDecorView(), Button.class, probe);
        // The first button is the permission check, whose result comes back as a toast.
        probe.get(0).performClick(); // 检测权限
        app.settle(100);
        assertEquals("POPUP_BACKGROUND_WINDOW:no,popupback:-99", ShadowToast.getTextOfLatestToast());

        // the cookie round: ten values written, read back as 1111111111 by Temp2Activity, then round again
        app.step("back");
        open(app, "com.brilatra.TempActivity", TempActivity.class);
        assertTrue(app.until(() -> app.top() instanceof Temp2Activity));
        assertEquals("1111111111", text(app, R.id.c_num));
        Activity checked = app.top();
        // Temp2Activity finishes itself and returns to TempActivity, ready for the next round.
        assertTrue(app.until(() -> app.top() instanceof TempActivity));
        assertTrue(checked.isFinishing()); // each round leaves no Temp2Activity behind
        // a value changed before the check: Temp2Activity reports the error
        app.step("btn_change");
        assertTrue(app.until(() -> app.top() instanceof Temp2Activity));
        // A value changed before the check makes the read-back count 0 and shows the error dialog.
        assertEquals("0", text(app, R.id.c_num));
        assertTrue(dialogText().contains("出现错误"));
    }

    /** Opens a screen through its brilatra:// link, as a server page or a notice does. */
    static void open(final RunApp app, String link, final Class<?> screen) throws Exception {
        app.step("link=brilatra://" + link);
        // The link doubles as the failure message, so a timeout names the screen that did not
        // open.
        assertTrue(link, app.until(() -> screen.isInstance(app.top())));
    }

    static String text(RunApp app, int id) {
        View v = app.top().findViewById(id);
        // Some fields are layouts wrapping a text; for those the text is read from their c_text
        // child.
        if (!(v instanceof TextView)) v = v.findViewById(R.id.c_text);
        return ((TextView) v).getText().toString();
    }

    static String dialogText() {
        return RunApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** An uncompressed AVI of that many 16x16 frames at fps, each a solid colour: a small video made for the run. */
    static byte[] avi(int frames, int fps) {
        // Each frame is 16 × 16 pixels of 3 bytes, 768 bytes.
        int w = 16, h = 16, size = w * h * 3;
        ByteArrayOutputStream movi = new ByteArrayOutputStream(), idx = new ByteArrayOutputStream();
        for (int f = 0; f < frames; f++) {
            byte[] px = new byte[size];
            // Sets one colour byte per pixel, picked by f % 3, so successive frames cycle through
            // the three channels as solid colours.
            for (int i = 0; i < size; i += 3) px[i + f % 3] = (byte) 0xff;
            // Index entry per frame: chunk id, keyframe flag 0x10, offset and size. The offset
            // counts from the movi list's type field, hence 4 plus 776 bytes (8 header + 768 data)
            // per earlier frame.
            idx.writeBytes(le("00db", 0x10, 4 + f * (8 + size), size));
            movi.writeBytes(chunk("00db", px));
        }
        // Main header: microseconds per frame, bytes per second, padding, flags, total frames,
        // initial frames, one stream, buffer size, width, height and four reserved ints.
        byte[] avih = le(1000000 / fps, size * fps, 0, 0x10, frames, 0, 1, size, w, h, 0, 0, 0, 0);
        // Stream header for an uncompressed video stream at fps frames per second. The trailing
        // eight bytes are the frame rectangle as four 16-bit values, 0, 0, 16, 16.
        byte[] strh = cat(le("vids", "DIB ", 0, 0, 0, 1, fps, 0, frames, size, -1, 0), new byte[]{0, 0, 0, 0, 16, 0, 16, 0});
        // BITMAPINFOHEADER: 40 bytes, width, height, then one plane and 24 bits per pixel packed
        // into one int as two 16-bit fields, uncompressed, image size and four zero fields.
        byte[] strf = le(40, w, h, 1 | 24 << 16, 0, size, 0, 0, 0, 0);
        byte[] hdrl = list("hdrl", cat(chunk("avih", avih), list("strl", cat(chunk("strh", strh), chunk("strf", strf)))));
        return list("RIFF", "AVI ", cat(hdrl, list("movi", movi.toByteArray()), chunk("idx1", idx.toByteArray())));
    }

    static byte[] le(Object... v) {
        // Every value takes 4 bytes, so strings must be exactly four ASCII characters; a longer
        // one overflows the buffer.
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (Object o : v) {
            if (o instanceof String) b.put(((String) o).getBytes(StandardCharsets.US_ASCII));
            else b.putInt((Integer) o);
        }
        return b.array();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    static byte[] chunk(String id, byte[] data) {
        // A RIFF chunk: four-character id, little-endian data length, then the data.
        return cat(le(id, data.length), data);
    }

    static byte[] list(String type, byte[] data) {
        return list("LIST", type, data);
    }

    static byte[] list(String id, String type, byte[] data) {
        // The size covers the type field as well, hence data.length + 4.
        return cat(le(id, data.length + 4, type), data);
    }

    /** Puts the file on the stand-in as the app's voice upload does; its path there. */
    static String upload(byte[] file, String uid) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("uid", uid)
                .addFormDataPart("amr", "video.avi", RequestBody.create(MediaType.parse("video/avi"), file)).build();
        // The response body is the stored file's path relative to the server base.
        return new OkHttpClient().newCall(new Request.Builder().url(BASE + "tools/upload.voice.jsp").post(body).build()).execute().body().string();
    }
}
