package com.brilatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.dialog.FirstDialog;
import com.list.MyAdapter;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** The start: launcher, agreement, block check, then MainTabs with the hall tab from the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void backend() throws Exception {
        backend.Backend.start();
    }

    private static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to MainActivity, so each test starts where a launcher
        // would; setup() then runs create, start and resume.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds or 10 s pass. */
    static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets callbacks that background threads posted run before the check; the
            // sleep gives those threads time. On timeout this returns false rather than throwing,
            // so callers wrap it in assertTrue.
            ShadowLooper.idleMainLooper();
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void newUserAcceptsAgreementAndSeesHall() throws Exception {
        final Activity main = launch();
        // With empty preferences, the first launch shows the agreement dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FirstDialog && dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();

        // peek leaves the intent queued, so getNextStartedActivity below can still take it and
        // build MainTabs from it.
        assertTrue("MainTabs after the block check", await(() -> shadowOf(main).peekNextStartedActivity() != null
                && MainTabs.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName())));
        final MainTabs tabs = Robolectric.buildActivity(MainTabs.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();

        final ListView list = tabs.findViewById(R.id.listview);
        assertTrue("hall filled", await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        // The list view wraps its adapter in a HeaderViewListAdapter, so the MyAdapter holding the
        // JSON rows is unwrapped from it.
        MyAdapter adapter = (MyAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A set counts each nick once, even if a host appears in more than one row.
        Set<String> nicks = new HashSet<>();
        for (Object row : adapter.getArray()) nicks.add(((JSONObject) row).getString("nick"));
        // the stand-in's six hosts, and not its two plain users
        assertEquals(6, nicks.size());
        assertTrue(nicks.contains("小雨") && nicks.contains("阿杰") && !nicks.contains("北风"));
    }

    @Test
    public void signedInUserGetsBrokerFromLetterNewAndConnects() throws Exception {
        JSONObject login = new JSONObject(tools.myURL.get("http://127.0.0.1:8080/login/login.do.jsp?phone=13800002001&password=123456"));
        // Storing first=ok with a fresh uid, sid and role from a real login makes the launch skip
        // the agreement dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("brilatra", 0).edit().putString("first", "ok")
                .putString("uid", login.getString("uid")).putString("sid", login.getString("sid")).putString("role", login.getString("role")).commit();
        // Checked before launch, so the later online result comes from this launch.
        assertFalse(online("2001"));
        final Activity main = launch();
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
        // Robolectric only records started intents, so MainTabs must be built from the intent to
        // run.
        Robolectric.buildActivity(MainTabs.class, shadowOf(main).getNextStartedActivity()).setup().visible();
        // seen in the hall: 2001 is online once its MQTT client is on the broker
        assertTrue("2001 online", await(() -> online("2001")));
    }

    private static boolean online(String uid) throws Exception {
        org.json.JSONArray rows = new org.json.JSONArray(tools.myURL.get("http://127.0.0.1:8080/hall/get.jsp?type=angel&uid=0"));
        for (int i = 0; i < rows.length(); i++) {
            // The first row with this uid decides; a uid that is not listed counts as offline.
            if (rows.getJSONObject(i).getString("uid").equals(uid)) return rows.getJSONObject(i).getString("online").equals("yes");
        }
        return false;
    }

    @Test
    public void declinedAgreementClosesTheApp() throws Exception {
        Activity main = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.cancel).performClick();
        // Idling lets the click's posted work run before the activity is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
