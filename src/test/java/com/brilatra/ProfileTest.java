/*
 * Drives the app through RunApp's steps, signing a seeded user in through the login screen and
 * then tapping, typing and waiting on the profile screens while asserting on the rows, dialogs and
 * toasts that follow. Every test starts with signIn, which builds a new RunApp in the app field;
 * go, text, row, dialog and toasts all read the screen on top or the toasts Robolectric has kept.
 * Results that arrive later are checked inside app.until, which lets the app run until the
 * condition holds or ten seconds pass, while effects that happen within the step are asserted
 * directly. Tests that change seeded data read elsewhere step it back before they end.
 */
package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.bramerel.Pic;
import com.my.MyMenu;
import com.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tools.App;

/**
 * One's own profile, signed in through the app's own screen: the 我的 tab, the file and its editors, head, covers,
 * photos, the voice introduction (through the OSS SDK) and the change of phone. Changes to seeded users that other
 * jobs read (nick, price, phone) are set back at the end of their test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * The app of the running test; each signIn replaces it, so every helper reads the screens of
     * the latest started app.
     */
    RunApp app;

    /** Starts the app, signs the seeded user in and opens the 我的 tab. */
    void signIn(String uid) throws Exception {
        app = new RunApp();
        // 150 ms per step instead of the default four seconds keeps the many steps short; anything
        // slower is waited for with until.
        app.waitMs = 150;
        app.start();
        // "ok" clears the launcher screen to reach MainTabs; tapping the home tab while signed out
        // then leads to LoginActivity.
        go("ok", MainTabs.class);
        go("main_home", LoginActivity.class);
        // uid is the seeded user's suffix, so "2005" types the phone 13800002005; the steps open
        // the form, fill phone and password, tick the agreement and submit.
        app.step("title_button", "c_phone=1380000" + uid, "c_password=123456", "c_agree", "btn_login");
        assertTrue(app.until(() -> app.top() instanceof MainTabs));
        app.step("main_home");
        // The nick turning non-empty marks that the tab has loaded the signed-in user's data.
        assertTrue(app.until(() -> !text(R.id.home_nick).isEmpty()));
    }

    /** Takes the step and waits for the screen it leads to. */
    void go(String step, Class<? extends Activity> screen) throws Exception {
        app.step(step);
        // The message names both the expected and the actual top screen, so a wrong turn shows
        // where the app went.
        assertTrue(step + " should lead to " + screen.getSimpleName() + ", not " + app.top().getClass().getSimpleName(),
                app.until(() -> screen.isInstance(app.top())));
    }

    String text(int id) {
        // Returns "" when the top screen lacks the id, so a condition such as !text(...).isEmpty()
        // stays false until the view appears instead of throwing.
        TextView v = app.top().findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    /** The value a row of the file (a MyMenu) shows. */
    String row(int id) {
        // The row must exist on the screen on top, or this throws; MyMenu keeps the shown value in
        // its text field.
        return ((MyMenu) app.top().findViewById(id)).text.getText().toString();
    }

    /** The texts of the dialog on top, or "". */
    static String dialog() {
        Dialog d = RunApp.dialog();
        // RunApp.dialog skips dialogs of screens that are not resumed, so contains checks fail
        // instead of throwing when none is in front.
        return d == null ? "" : RunApp.texts(d.getWindow().getDecorView());
    }

    /** The texts of every toast shown so far, each ended by "|". */
    static String toasts() {
        StringBuilder b = new StringBuilder();
        // Robolectric keeps every toast of the test, so the string only grows; callers use
        // contains, or endsWith to check the newest.
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = 0; i < shown.size(); i++) {
            Toast t = shown.get(i);
            // A toast with a view is read from it, without RunApp's quotes; a view-less one can
            // only be read when it is the latest, so earlier ones add an empty entry: two plain
            // toasts give "|second|".
            String text = t.getView() != null ? RunApp.texts(t.getView()).replace("\"", "").trim()
                    : i == shown.size() - 1 ? ShadowToast.getTextOfLatestToast() : "";
            b.append(text).append('|');
        }
        return b.toString();
    }

    @Test
    public void tabShowsOwnDataAndTheBasicFileIsSavedAndShownAgain() throws Exception {
        signIn("2005");
        assertEquals("一一", text(R.id.home_nick));
        assertEquals("晚安，好梦", text(R.id.home_say));
        // The coin count is the child with id text inside the home_coin container.
        assertEquals("100", ((TextView) app.top().findViewById(R.id.home_coin).findViewById(R.id.text)).getText().toString());

        go("home_file", FileActivity.class);
        go("file_basic", FileBasicActivity.class);
        // Waiting for the unset-height placeholder confirms the screen loaded before the picker is
        // used.
        assertTrue(app.until(() -> row(R.id.file_height).equals("点击设置")));
        app.step("file_height", "text#3", "file_degree", "text#7"); // 179, 本科: each saved after its picker
        assertEquals("179", row(R.id.file_height));
        // Leaving and reopening makes the screen load the values again, so the check below proves
        // they were saved, not just shown.
        go("back", FileActivity.class);
        go("file_basic", FileBasicActivity.class);
        assertTrue(app.until(() -> row(R.id.file_height).equals("179") && row(R.id.file_degree).equals("本科")));
    }

    @Test
    public void introductionIsSavedUnlessItHasABannedWordAndTagsAreAtMostSix() throws Exception {
        signIn("2003");
        go("home_file", FileActivity.class);
        go("file_introduce", IntroduceActivity.class);
        // title_more submits; the text with a banned word must be refused with a dialog.
        app.step("say_content=加我微信聊", "title_more");
        assertTrue(app.until(() -> dialog().contains("操作失败，内容中含有违禁词")));
        // "ok" closes the refusal before the clean text is typed and submitted.
        app.step("ok", "say_content=爱旅行，也爱摄影", "title_more");
        assertTrue("saved, the screen closes", app.until(() -> app.top() instanceof FileActivity));

        go("file_tag", TagActivity.class);
        app.step("add");
        // Read without until because the empty-tag dialog shows within the add step.
        assertTrue(dialog().contains("请输入标签内容"));
        // act looks in the dialog on top first, so the typing below must wait until this dialog is
        // gone.
        assertTrue(app.until(() -> RunApp.dialog() == null));
        for (String t : new String[]{"摄影", "旅行", "徒步", "咖啡", "猫"}) app.step("text=" + t, "add");
        // The final row asserted below holds five tags after one deletion, so six were held when
        // 电影 was refused: the five typed above and 温柔.
        app.step("tag_add#1", "text=电影", "add");
        assertTrue(dialog().contains("不能超过6个标签"));
        app.step("tag_del#2", "title_more"); // 旅行 is taken off again
        assertTrue(app.until(() -> app.top() instanceof FileActivity));

        // Going back to the tab and forward again reloads FileActivity, so the rows below show
        // saved values.
        go("back", MainTabs.class);
        go("home_file", FileActivity.class);
        assertTrue(app.until(() -> row(R.id.file_introduce).equals("爱旅行，也爱摄影")));
        assertEquals("摄影,徒步,咖啡,猫,温柔", row(R.id.file_tag));
        go("file_page", UserActivity.class); // and on the user's own page
        assertTrue(app.until(() -> text(R.id.c_introduce).equals("爱旅行，也爱摄影")));
    }

    @Test
    public void nicknameIsSavedAndAnEmptyOrLongOneRefused() throws Exception {
        signIn("2008");
        go("home_file", FileActivity.class);
        go("file_basic", FileBasicActivity.class);
        assertTrue(app.until(() -> row(R.id.file_nick).equals("小鹿")));
        app.step("file_nick", "edit=", "ok"); // the text dialog sends it; the stand-in keeps the nick it had
        // The row updates within the ok step, so it is read without until.
        app.step("file_nick", "edit=小鹿同学", "ok");
        assertEquals("小鹿同学", row(R.id.file_nick));
        go("back", FileActivity.class);
        go("file_page", UserActivity.class); // the user's own page shows it
        assertTrue(app.until(() -> text(R.id.title_text).equals("小鹿同学")));
        go("back", FileActivity.class);
        go("file_basic", FileBasicActivity.class);
        assertTrue(app.until(() -> row(R.id.file_nick).equals("小鹿同学")));

        // InputActivity is the nickname screen of the host application (ApplyActivity)
        app.step("link=brilatra://com.brilatra.InputActivity?item=nick&content=小鹿同学");
        assertTrue(app.until(() -> app.top() instanceof InputActivity));
        app.step("text=", "title_button");
        assertTrue(toasts().contains("昵称不能为空"));
        // Eleven characters, one more than the ten the toast allows.
        app.step("text=一二三四五六七八九十一", "title_button");
        assertTrue(toasts().contains("昵称不能超过10个字符"));
        app.step("text=小鹿", "title_button"); // set back
        // A valid nick closes InputActivity and returns to FileBasicActivity; reopening below
        // confirms it was saved.
        assertTrue(app.until(() -> app.top() instanceof FileBasicActivity));
        go("back", FileActivity.class);
        go("file_basic", FileBasicActivity.class);
        assertTrue(app.until(() -> row(R.id.file_nick).equals("小鹿")));
    }

    @Test
    public void aLevelledHostKeepsTheNickAndSetsAPriceInTheLevelsRange() throws Exception {
        signIn("2002"); // rank 2: 0.5 to 3 元/分钟
        go("home_file", FileActivity.class);
        go("file_basic", FileBasicActivity.class);
        assertTrue(app.until(() -> row(R.id.file_nick).equals("晴天")));
        app.step("file_nick");
        // Asserted right after the tap: the refusal dialog shows within the step.
        assertTrue(dialog().contains("对不起 聊客不能修改昵称"));
        assertTrue(app.until(() -> RunApp.dialog() == null));
        go("back", FileActivity.class);

        go("file_price", PriceActivity.class);
        assertTrue(app.until(() -> row(R.id.menu_price).equals("2元/分钟")));
        // 3元/分钟 is the top of rank 2's range, so it must be accepted.
        price("3元/分钟");
        assertTrue(app.until(() -> dialog().contains("保存成功，通话价格为3元/分钟")));
        app.step("ok", "back");
        assertTrue(app.until(() -> app.top() instanceof FileActivity));
        go("file_page", UserActivity.class); // the user's own page shows it
        assertTrue(app.until(() -> text(R.id.c_price).equals("3元/分钟")));
        go("back", FileActivity.class);
        go("back", MainTabs.class);
        // On the tab the price sits in the MyMenu's num field, not its text.
        assertTrue(app.until(() -> ((MyMenu) app.top().findViewById(R.id.home_price)).num.getText().toString().equals("3元/分钟")));
        go("home_price", PriceActivity.class);
        assertTrue(app.until(() -> row(R.id.menu_price).equals("3元/分钟")));
        price("2元/分钟"); // set back
        assertTrue(app.until(() -> dialog().contains("通话价格为2元/分钟")));
    }

    /** Turns the price wheel to the entry, as a swipe does, and confirms. */
    void price(String entry) throws Exception {
        // menu_price opens the dialog whose wheel c1 lists the prices.
        app.step("menu_price");
        WheelView wheel = RunApp.dialog().findViewById(R.id.c1);
        // The loop ends only by finding the entry, so the entry must be one of the wheel's items.
        for (int i = 0; ; i++) {
            if (wheel.getItem(i).toString().equals(entry)) {
                // Setting the index replaces the swipe; the ok step then confirms whatever the
                // wheel holds.
                wheel.setCurrentIndex(i);
                break;
            }
        }
        app.step("ok");
    }

    @Test
    public void headIsCroppedUploadedAndShownAndSilentTurnedOnAndOff() throws Exception {
        signIn("2007");
        // The upload hint shows while the user has no head.
        assertEquals("点击上传", text(R.id.home_head_state));
        go("home_head", PhotoViewActivity.class);
        // "button" opens the picker and "allow" grants the permission it asks for.
        app.step("button", "allow");
        assertTrue(app.until(() -> app.top() instanceof PhotosActivity && app.top().findViewById(R.id.photo) != null));
        go("photo#1", CropActivity.class);
        // Cropping is only possible once the chosen picture has loaded into the crop view.
        assertTrue(app.until(() -> ((android.widget.ImageView) app.top().findViewById(R.id.clipSquareIV)).getDrawable() != null));
        app.step("btn_crop");
        assertTrue(app.until(() -> app.top() instanceof PhotoViewActivity && toasts().contains("上传成功")));
        go("back", MainTabs.class);
        assertTrue(app.until(() -> app.top().findViewById(R.id.home_head_state).getVisibility() != android.view.View.VISIBLE));
        go("home_file", FileActivity.class);
        // The saved head cookie must hold the uploaded path, with the uid in the file name.
        assertTrue(app.until(() -> new tools.User(app.top()).getCookie2("head").contains("upload/small/head_2007_")));
        go("back", MainTabs.class);

        // 免打扰 from the tab, on and off again
        assertEquals("空闲", text(R.id.home_state));
        // Each tap toggles the state; the menu's title switches to the cancel label while silent
        // is on.
        app.step("home_silent");
        assertTrue(app.until(() -> text(R.id.home_state).equals("免打扰中")));
        assertEquals("取消免打扰", ((MyMenu) app.top().findViewById(R.id.home_silent)).title.getText().toString());
        app.step("home_silent");
        assertTrue(app.until(() -> text(R.id.home_state).equals("空闲")));
    }

    @Test
    public void aCoverIsAddedFromThePhoneAndDeleted() throws Exception {
        signIn("2004");
        go("home_file", FileActivity.class);
        go("file_page", UserActivity.class);
        // The first menu entry picks a local photo; "allow" grants the permission it asks for.
        app.step("btn_cover", "text#1", "allow"); // 本地照片
        assertTrue(app.until(() -> app.top() instanceof AddAlbumActivity && app.top().findViewById(R.id.name) != null));
        app.step("name#1", "photo#1");
        // CoverActivity starts an intent for a result that no app here handles, which RunApp keeps
        // in external for "pick".
        assertTrue(app.until(() -> app.top() instanceof CoverActivity && app.external != null));
        app.step("pick"); // the system's cropper hands back the picture
        assertTrue(app.until(() -> app.top() instanceof UserActivity));

        app.step("btn_cover", "text#2"); // 我的封面
        assertTrue(app.until(() -> app.top() instanceof CoversActivity && ((CoversActivity) app.top()).array.size() > 0));
        // The count before deleting; the checks below expect exactly one fewer.
        int covers = ((CoversActivity) app.top()).array.size();
        app.step("long:item_pic#1", "text#1"); // 删除
        // Read directly: the long-press menu's delete removes the item from array within the step.
        assertEquals(covers - 1, ((CoversActivity) app.top()).array.size());
        go("back", UserActivity.class);
        app.step("btn_cover", "text#2");
        // Reopening waits for the loading view to hide, so the second count comes from a fresh
        // load and shows the deletion was kept.
        assertTrue(app.until(() -> app.top() instanceof CoversActivity && app.top().findViewById(R.id.loading).getVisibility() != android.view.View.VISIBLE));
        assertEquals(covers - 1, ((CoversActivity) app.top()).array.size());
    }

    @Test
    public void twoPhotosAreAddedAndOneDeleted() throws Exception {
        signIn("2006");
        app.step("main_add", "photo", "allow");
        assertTrue(app.until(() -> app.top() instanceof AddAlbumActivity && app.top().findViewById(R.id.name) != null));
        go("name#1", AddPhotoActivity.class);
        app.step("title_more");
        // Submitting with no photo picked must be refused with a toast.
        assertTrue(toasts().contains("至少选择一张照片"));
        app.step("photo#1", "photo#2");
        go("title_more", AddPhotoSubActivity.class);
        // Kept because sub.urls is read after the upload, when sub may no longer be on top.
        AddPhotoSubActivity sub = (AddPhotoSubActivity) app.top();
        app.step("c_content=两张新照片", "submit");
        // urls gets one path per uploaded photo, so two photos give a size of 2.
        assertTrue(app.until(() -> sub.urls.size() == 2 && dialog().contains("发布成功")));

        // the user's page shows them in a row that opens the viewer so (UserPhotoAdapter)
        List<Pic> pics = new ArrayList<>();
        // Each full URL is the image server's base plus the uploaded path.
        for (String url : sub.urls) pics.add(new Pic(App.getServerImg() + url));
        PhotoViewActivity viewer = viewPhotos(pics);
        // jsons has one entry per photo given.
        assertEquals(2, viewer.jsons.length());
        // "button" deletes the photo shown, the first, since viewPhotos opens at index "0".
        app.step("button");
        assertTrue(dialog().contains("确定删除吗？"));
        app.step("ok");
        assertTrue(toasts().contains("删除成功"));
        app.step("back");
        // The deleted photo was at index 0, so dropping it leaves the list the server should still
        // hold.
        pics.remove(0);
        assertEquals(1, viewPhotos(pics).jsons.length());
    }

    /**
     * Opens the viewer directly with the extras the user's page passes: the pics, the start index
     * "0" as text and the type; request -1 means no result is awaited. Returns once jsons is
     * filled.
     */
    PhotoViewActivity viewPhotos(List<Pic> pics) throws Exception {
        Bundle b = new Bundle();
        b.putSerializable("pics", (Serializable) pics);
        b.putString("cur", "0");
        b.putString("type", "photo");
        app.open(new Intent(app.top(), PhotoViewActivity.class).putExtras(b), -1);
        PhotoViewActivity viewer = (PhotoViewActivity) app.top();
        assertTrue(app.until(() -> viewer.jsons != null));
        return viewer;
    }

    @Test
    public void aVoiceIntroductionIsRecordedUploadedThroughOssAndKept() throws Exception {
        signIn("2001");
        go("home_file", FileActivity.class);
        go("file_voice", VoiceActivity.class);
        app.step("btn_start", "allow");
        // The stop button showing marks that recording has begun.
        assertTrue(app.until(() -> app.top().findViewById(R.id.btn_stop).isShown()));
        app.step("btn_stop");
        // Stopping at once makes the recording too short, which a toast refuses.
        assertTrue(toasts().contains("录音时间太短 请重新录制"));

        VoiceActivity voice = (VoiceActivity) app.top();
        app.step("btn_start");
        // second2 counts the recording's seconds; past 5 the second recording is long enough to
        // keep.
        assertTrue(app.until(() -> voice.second2 > 5));
        // btn_next uploads the recording through the SDK and publishes it.
        app.step("btn_stop", "btn_next");
        assertTrue(app.until(() -> dialog().contains("发布成功")));
        // the object the SDK put is served back where the app plays voices from
        byte[] kept;
        try (InputStream in = new URL(App.getServerVoice() + "/" + voice.oss_key).openStream()) {
            kept = in.readAllBytes();
        }
        // The object served back must have as many bytes as the recorded WAV file on disk.
        assertEquals(new File(voice.path_wav).length(), kept.length);
    }

    @Test
    public void thePhoneIsChangedWithTheCodeSentToIt() throws Exception {
        signIn("2008");
        go("home_file", FileActivity.class);
        assertTrue(app.until(() -> row(R.id.file_phone).equals("13800002008")));
        go("file_phone", PhoneActivity.class);
        app.step("c_phone=1390000", "btn_next");
        // Seven digits are refused with a toast, the newest one, checked with endsWith.
        assertTrue(toasts().endsWith("请输入11位手机号|"));
        app.step("c_phone=13800002001", "btn_next");
        // 13800002001 belongs to seeded user 2001, so binding it is refused.
        assertTrue(app.until(() -> dialog().contains("对不起此手机号已经被其他账号绑定")));
        app.step("ok");
        String code = codeFor("13900002008");
        // Whichever of 0000 and 1111 differs from the real code, so this guess is always wrong.
        typeCode(code.equals("0000") ? "1111" : "0000");
        assertTrue(app.until(() -> toasts().endsWith("验证码不正确|")));
        typeCode(code);
        assertTrue(app.until(() -> dialog().contains("手机绑定成功")));
        assertTrue(app.until(() -> app.top() instanceof FileActivity && !app.top().isFinishing()));
        assertTrue(app.until(() -> row(R.id.file_phone).equals("13900002008")));
        // set back, a minute later, when the app sends a code again
        new tools.User(app.top()).setCookie("last_send_second", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        go("file_phone", PhoneActivity.class);
        // Typing the code for the old number binds it back, restoring the seeded phone.
        typeCode(codeFor("13800002008"));
        assertTrue(app.until(() -> app.top() instanceof FileActivity && !app.top().isFinishing()));
        assertTrue(app.until(() -> row(R.id.file_phone).equals("13800002008")));
    }

    /** From PhoneActivity: the number, then RegistCodeActivity and the code the SMS brought. */
    String codeFor(String phone) throws Exception {
        // PhoneActivity must be on top; the number is typed, and btn_next must lead to the code
        // screen.
        app.step("c_phone=" + phone);
        go("btn_next", RegistCodeActivity.class);
        RegistCodeActivity code = (RegistCodeActivity) app.top();
        // code.code is filled when the SMS arrives, so waiting until it is non-empty waits for the
        // message.
        assertTrue(app.until(() -> !code.code.isEmpty())); // the SMS
        return code.code;
    }

    void typeCode(String digits) throws Exception {
        // Each digit goes into its own box, c_code_1 to c_code_4, so digits must hold at least
        // four characters.
        for (int i = 0; i < 4; i++) app.step("c_code_" + (i + 1) + "=" + digits.charAt(i));
    }
}
