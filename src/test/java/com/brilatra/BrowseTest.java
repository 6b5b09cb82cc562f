package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Browsing users: the hall's three segments, search, a user's page and what a visitor does there, a closed account. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Each test is a new start of the app, but this JVM keeps the app's singletons of earlier tests, bound to an
     * Application and preferences that are gone: drop the ones this job goes through, as a new process would.
     */
    /** Starts the app and signs the seeded user in through its own screen. */
    static RunApp signIn(String uid) throws Exception {
        // Each call starts the app afresh, so a test's state begins with this sign-in.
        final RunApp app = new RunApp();
        app.waitMs = 300;
        app.signIn(uid);
        return app;
    }

    /** The rows of the list (com.list.ListView) that shows on the screen on top, once it has any. */
    static List<JSONObject> rows(final RunApp app) throws Exception {
        final List<JSONObject> rows = new ArrayList<>();
        // until() repeats this check. The rows are cleared on each pass so only the last pass
        // counts, and it ends once any list has rows.
        app.until(() -> {
            rows.clear();
            List<View> lists = new ArrayList<>();
            // Every view with this id is searched, since several tab pages may each hold one.
            RunApp.find(app.top().getWindow().getDecorView(), R.id.listview, lists);
            for (View v : lists) {
                if (!(v instanceof ListView)) continue;
                // The list has header or footer views, so its adapter is the wrapper; the
                // MyAdapter inside holds the JSON rows.
                MyAdapter a = (MyAdapter) ((HeaderViewListAdapter) ((ListView) v).getAdapter()).getWrappedAdapter();
                if (a.getArray() != null) for (Object o : a.getArray()) rows.add((JSONObject) o);
            }
            return !rows.isEmpty();
        });
        return rows;
    }

    static ListView visibleList(RunApp app) {
        List<View> lists = new ArrayList<>();
        RunApp.find(app.top().getWindow().getDecorView(), ListView.class, lists);
        // Gives the first ListView in tree order, and throws if the screen has none.
        return (ListView) lists.get(0);
    }

    static List<String> nicks(List<JSONObject> rows) throws Exception {
        List<String> nicks = new ArrayList<>();
        for (JSONObject o : rows) nicks.add(o.getString("nick"));
        return nicks;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, as RunApp prints it (the app's own toasts are views of their own). */
    static String lastToast() {
        List<android.widget.Toast> shown = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Empty when no toast has shown, so assertEquals fails on the text instead of throwing.
        if (shown.isEmpty()) return "";
        View v = shown.get(shown.size() - 1).getView();
        // Quotes are removed so the text compares with a plain string.
        return v == null ? String.valueOf(ShadowToast.getTextOfLatestToast()) : RunApp.texts(v).replace("\"", "").trim();
    }

    @Test
    public void hallSegmentsListUsersAndARowOpensThatUsersPage() throws Exception {
        final RunApp app = signIn("2007");
        List<String> hall = nicks(rows(app));
        assertTrue(hall.contains("小雨") && !hall.contains("小鹿")); // the hosts only

        app.step("top");
        app.until(() -> app.top().findViewById(R.id.top_day) != null);
        List<JSONObject> top = rows(app);
        assertTrue(nicks(top).contains("小雨") && !nicks(top).contains("小鹿")); // the hosts, ranked
        // num is the rank, 1, 2, 3 … in row order.
        for (int i = 0; i < top.size(); i++) assertEquals(i + 1, top.get(i).getInt("num"));
        assertTrue(top.get(0).getString("remark").startsWith("本月"));
        app.step("top_day"); // the ranking of the day
        // The month's rows may still be shown right after the tap, so the test waits for the day's
        // rows.
        app.until(() -> rows(app).get(0).getString("remark").startsWith("今日"));
        assertTrue(rows(app).get(0).getString("remark").startsWith("今日"));

        app.step("fresh"); // every open account, newest first, the caller (北风) left out
        assertTrue(app.until(() -> nicks(rows(app)).contains("小鹿")));
        List<String> fresh = nicks(rows(app));
        assertTrue(fresh.indexOf("小鹿") < fresh.indexOf("小雨") && !fresh.contains("北风"));

        app.step("hall");
        // The test waits for the hall's own rows first; otherwise the index would come from the
        // fresh list.
        app.until(() -> !nicks(rows(app)).contains("小鹿"));
        final int at = nicks(rows(app)).indexOf("月亮"); // online hosts come first
        final ListView hallList = visibleList(app);
        hallList.setSelection(at); // scrolled to her row
        // nick#1 is the first visible row, so her row must be at the top before the tap.
        app.until(() -> hallList.getFirstVisiblePosition() == at);
        app.step("nick#1");
        assertTrue(app.until(() -> app.top() instanceof UserActivity && text(app.top(), R.id.title_text).equals("月亮")));
        final Activity page = app.top();
        assertTrue(app.until(() -> ((GridView) page.findViewById(R.id.gridview)).getCount() == 3)); // 月亮's three photos
        assertEquals("3元/分钟", text(page, R.id.c_price));
        assertEquals(View.VISIBLE, page.findViewById(R.id.c_voice).getVisibility()); // her voice introduction
        assertTrue(app.until(() -> page.findViewById(R.id.c_visitor_div).getVisibility() == View.VISIBLE
                && ((GridView) page.findViewById(R.id.gridview_visitor)).getCount() >= 1)); // this visit is kept and shown

        app.step("file");
        assertTrue(app.until(() -> app.top() instanceof UserFileActivity && text(app.top(), R.id.file_nick).equals("月亮")));
        assertEquals("女", text(app.top(), R.id.file_gender));
        assertEquals("2004", text(app.top(), R.id.file_uid));
    }

    @Test
    public void searchFindsByUidAndByNickAndSaysWhenThereIsNothingToSearch() throws Exception {
        final RunApp app = signIn("2007");
        app.step("title_search", "text#3");
        assertTrue(app.until(() -> app.top() instanceof SearchActivity));
        final Activity search = app.top();

        app.step("search");
        assertEquals("请输入ID或者昵称", lastToast());
        assertTrue(app.top() == search);

        app.step("s_key=2003", "search");
        assertTrue(app.until(() -> app.top() instanceof SearchResult));
        assertEquals(List.of("安安"), nicks(rows(app)));
        app.step("nick#1");
        assertTrue(app.until(() -> app.top() instanceof UserActivity && text(app.top(), R.id.title_text).equals("安安")));
        // One back leaves the user page and the second leaves the result list.
        app.step("back", "back");
        app.until(() -> app.top() == search);

        app.step("s_key=月", "search");
        assertTrue(app.until(() -> app.top() instanceof SearchResult));
        assertEquals(List.of("月亮"), nicks(rows(app)));
        app.step("back");
        app.until(() -> app.top() == search);

        app.step("s_key=9999", "search"); // no such uid: the result list stays empty
        assertTrue(app.until(() -> app.top() instanceof SearchResult));
        final ListView list = app.top().findViewById(R.id.listview);
        // The test counts only after the footer is gone, so 0 is the final result and not a list
        // still being filled.
        app.until(() -> list.getFooterViewsCount() == 0);
        assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void likeBlockAndReportReachTheStandInAndThePageSaysSo() throws Exception {
        final RunApp app = signIn("2007");
        app.step("link=brilatra://com.brilatra.UserActivity?uid=2002");
        assertTrue(app.until(() -> app.top() instanceof UserActivity && text(app.top(), R.id.title_text).equals("晴天")));

        app.step("title_more", "text#3"); // 喜欢
        assertTrue(app.until(() -> dialogSays("已喜欢"))); // 拉黑 is SettingsTest's, with the blacklist that shows it

        app.step("btn_report");
        assertTrue(app.until(() -> app.top() instanceof ReportActivity && app.top().findViewById(R.id.layout) != null
                && ((android.view.ViewGroup) app.top().findViewById(R.id.layout)).getChildCount() == 5)); // the reasons of report/conf.jsp
        final Activity report = app.top();
        // The form starts with the signed-in user's own phone.
        assertEquals("13800002007", ((com.my.MyEditText) report.findViewById(R.id.c_phone)).getText());
        app.step("submit");
        // The reason is checked before the picture, so each missing part gets its own message in
        // turn.
        assertEquals("请选择举报原因", lastToast());
        app.step("c_text#2", "report_remark=总是半夜打电话骚扰", "submit");
        assertEquals("请上传证据截图", lastToast());

        app.step("img", "allow"); // the picture library, once allowed
        assertTrue(app.until(() -> app.top() instanceof PhotosActivity && app.top().findViewById(R.id.photo) != null));
        app.step("photo#1", "title_submit");
        assertTrue(app.until(() -> app.top() == report && ((GridView) report.findViewById(R.id.gridview)).getCount() == 2));
        app.step("submit"); // the picture goes to the OSS stand-in, then the report
        assertTrue(app.until(() -> dialogSays("举报成功，我们会尽快核实处理，结果将通知 13800002007")));
        app.step("ok");
        assertTrue(app.until(() -> app.top() instanceof UserActivity));
    }

    @Test
    public void aClosedAccountShowsOnlyANoticeAndItsOwnerSeesTheBlockScreen() throws Exception {
        final RunApp app = signIn("2008");
        // The ban is set before try, and finally lifts both bans so other tests sharing the store
        // find these accounts open.
        backend.Browse.ban("2006", "发布违规广告"); // the stand-in's store of this sandbox, which serves when all test classes share one
        try {
            app.step("link=brilatra://com.brilatra.UserActivity?uid=2006");
            assertTrue(app.until(() -> app.top() instanceof UserActivity
                    && app.top().findViewById(R.id.c_leave).getVisibility() == View.VISIBLE));
            assertTrue(text(app.top(), R.id.c_leave).contains("阿杰"));
            app.step("back");
            app.until(() -> app.top() instanceof MainTabs);

            backend.Browse.ban("2008", "多次骚扰他人");
            final Activity tabs = app.top();
            app.step("main_hall"); // the block check of a tab closes the session
            // The tab closes itself once its block check finds the ban.
            assertTrue(app.until(() -> tabs.isFinishing()));
            Context ctx = RuntimeEnvironment.getApplication();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            app.open(launch, -1); // the next start
            assertTrue(app.until(() -> app.top() instanceof BlockActivity
                    && text(app.top(), R.id.c_res).equals("此账号已被封禁，原因：多次骚扰他人")));
            assertTrue(dialogSays("多次骚扰他人"));
        } finally {
            // A null reason lifts the ban.
            backend.Browse.ban("2006", null);
            backend.Browse.ban("2008", null);
        }
    }

    static boolean dialogSays(String text) {
        android.app.Dialog d = RunApp.dialog();
        return d != null && RunApp.texts(d.getWindow().getDecorView()).contains(text);
    }
}
