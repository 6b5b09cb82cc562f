package com.brilatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the host does: the manifest's launcher activity, or a brilatra:// deep link after it
 * (-Dlink=...), then the user's steps (-Dclick=a,b,...): a click by id, "id=text" typed into a field, "id#n" the
 * n-th view of that id (a list's row), "long:id#n" a long press, "back". After each step it prints the toasts
 * and dialogs that appeared and the screen on top; at the end the visible view tree, and a PNG under target/.
 * Not a test: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false. The job tests take the same steps
 * through an instance of it (start, step, until, top).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /** The screens as the task holds them, the last on top, each with the intent and request code it came with. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Intent> intents = new ArrayList<>();
    final List<Integer> requests = new ArrayList<>();
    final Map<Dialog, String> seen = new HashMap<>();
    int toasts;

    /** How long each step lets the app run, in ms (-Dwait seconds, default 4). */
    long waitMs = 1000L * Integer.getInteger("wait", 4);

    @Test
    public void run() throws Exception {
        start();
        String link = System.getProperty("link", "");
        String click = System.getProperty("click", "");
        List<String> steps = new ArrayList<>(List.of(click.isEmpty() ? new String[0] : click.split(",")));
        if (!link.isEmpty() && !steps.contains("link")) steps.add(0, "link");
        for (String step : steps) {
            step(step.equals("link") ? "link=" + link : step);
        }
        Activity top = top();
        System.out.println("screen: " + top.getClass().getName());
        print(top.getWindow().getDecorView(), "");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog: " + dialog.getClass().getName());
            print(dialog.getWindow().getDecorView(), "");
        }
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/RunApp.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Starts the stand-in backend and broker, then the manifest's launcher activity, as in a new process: the app's
     * singletons that an earlier test of this JVM left (bound to its context and user) are dropped first.
     */
    void start() throws Exception {
        backend.Backend.start();
        // a connect still under way would post its success after the close below, onto the next app's looper
        java.lang.reflect.Field client = com.calnozo.MqttNew.class.getDeclaredField("client");
        client.setAccessible(true);
        for (long end = System.currentTimeMillis() + 6000; client.get(null) != null
                && !((org.eclipse.paho.client.mqttv3.MqttClient) client.get(null)).isConnected() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(); // and the subscribe its success posts
        for (Class<?> c : new Class<?>[]{com.calnozo.Mqtt.class, com.calnozo.MqttUtils.class, com.calnozo.MqttOld.class,
                tools.Refresh.class, tools.Cookie.class, com.dialog.Pop.class, com.renmetix.Power.class, com.dialog.LoadDialog.class,
                com.dialog.SayDialog.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) instanceof com.calnozo.Mqtt) ((com.calnozo.Mqtt) f.get(null)).close();
            f.set(null, null);
        }
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle(waitMs);
        report("start");
    }

    /** Starts the app and signs in the seeded user uid through the app's own screen; the hall is on top after it. */
    void signIn(String uid) throws Exception {
        start();
        step("ok");
        org.junit.Assert.assertTrue(until(() -> top() instanceof MainTabs));
        step("main_home");
        org.junit.Assert.assertTrue(until(() -> top() instanceof LoginActivity));
        step("title_button", "c_phone=1380000" + uid, "c_password=123456", "c_agree", "btn_login");
        org.junit.Assert.assertTrue(until(() -> top() instanceof MainTabs && uid.equals(tools.App.getUID())));
    }

    /** Takes the user's steps one by one (see the class comment; "link=brilatra://..." opens that link). */
    void step(String... steps) throws Exception {
        for (String step : steps) {
            if (step.isEmpty()) continue;
            if (step.startsWith("link=")) {
                android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(step.substring(5))).setPackage(app.getPackageName());
                android.content.pm.ActivityInfo to = app.getPackageManager().resolveActivity(view, 0).activityInfo;
                view.setComponent(new android.content.ComponentName(to.packageName, to.name));
                System.out.println("link " + step.substring(5) + " -> " + view.getComponent().getClassName());
                open(view, -1);
            } else if (step.equals("back")) {
                back();
            } else {
                act(step);
            }
            settle(waitMs);
            report(step);
        }
    }

    /** Lets the app run, as a step does, until the condition holds; false after 10 s. */
    boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            settle(100);
            if (condition.call()) return true;
        }
        return false;
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The latest dialog that still shows, if any. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** A click, a typed text, the n-th view of an id, or a long press, on the dialog on top or else the screen. */
    void act(String step) {
        boolean hold = step.startsWith("long:");
        String name = hold ? step.substring(5) : step;
        String text = null;
        int n = 1;
        if (name.contains("=")) {
            text = name.substring(name.indexOf('=') + 1);
            name = name.substring(0, name.indexOf('='));
        } else if (name.contains("#")) {
            n = Integer.parseInt(name.substring(name.indexOf('#') + 1));
            name = name.substring(0, name.indexOf('#'));
        }
        Activity top = top();
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) find(dialog.getWindow().getDecorView(), id, found);
        if (found.isEmpty()) find(top.getWindow().getDecorView(), id, found);
        if (id == 0 || found.size() < n) {
            System.out.println(step + ": not found (" + found.size() + " views of that id)");
            return;
        }
        View v = found.get(n - 1);
        if (text != null) {
            System.out.println("type " + name + " \"" + text + "\"");
            if (!(v instanceof TextView)) { // a field wrapped in a layout of its own, such as MyEditText
                List<View> fields = new ArrayList<>();
                find(v, android.widget.EditText.class, fields);
                v = fields.get(0);
            }
            v.requestFocus();
            ((TextView) v).setText(text);
            return;
        }
        System.out.println((hold ? "long press " : "click ") + name + (n > 1 ? " #" + n : ""));
        // a tap goes to the first view from v up that handles it, or else to the list whose row holds v
        if (!hold && v instanceof android.widget.Checkable && !v.hasOnClickListeners()) { // a check box ticks itself
            v.performClick();
            return;
        }
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (hold ? x.isLongClickable() && x.performLongClick() : x.hasOnClickListeners() && x.performClick()) return;
            if (x.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int pos = list.getPositionForView(x);
                if (!hold) list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
                else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, x, pos, list.getItemIdAtPosition(pos));
                }
                return;
            }
        }
        System.out.println("  (nothing takes that tap)");
    }

    /** The visible views below v, in drawing order, whose id is the Integer, or that are of the Class. */
    static void find(View v, Object what, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (what instanceof Integer ? v.getId() == (Integer) what : ((Class<?>) what).isInstance(v)) into.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), what, into);
        }
    }

    /** The back key, to the dialog on top or else the screen. */
    void back() {
        System.out.println("back");
        Dialog dialog = dialog();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) dialog.dispatchKeyEvent(key);
            else top().dispatchKeyEvent(key);
        }
    }

    /** Prints the toasts and dialogs that appeared since the last step, and the screen on top. */
    void report(String step) {
        List<Toast> shown = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toasts; i < shown.size(); i++) {
            View v = shown.get(i).getView();
            System.out.println("  toast: " + (v == null ? ShadowToast.getTextOfLatestToast() : texts(v)));
        }
        toasts = shown.size();
        dialogs();
        System.out.println("  screen after " + step + ": " + top().getClass().getName());
    }

    /** Prints each dialog that shows now with texts other than when it was last printed (some are reused). */
    void dialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            String text = d.isShowing() ? texts(d.getWindow().getDecorView()) : null;
            if (text != null && !text.equals(seen.get(d))) System.out.println("  dialog " + d.getClass().getSimpleName() + ": " + text);
            seen.put(d, text);
        }
    }

    /** The texts of the visible TextViews below v, joined. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().length() == 0 ? "" : "\"" + ((TextView) v).getText() + "\" ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Starts a screen on top of the task, as the system does for an intent the app sent. */
    void open(Intent intent, int request) throws ClassNotFoundException {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        intents.add(intent);
        requests.add(request);
        c.setup().visible();
        if (stack.size() > 1 && !stack.get(stack.size() - 2).get().isFinishing()) stack.get(stack.size() - 2).stop();
    }

    /**
     * Lets the app's threads and main looper run for ms: opens the screens it starts,
     * closes those it finishes, hands their results back and resumes the one below.
     */
    void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); // the app's delayed posts fall due in step with the clock
            dialogs();
            List<org.robolectric.shadows.ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                started.add(0, next); // the newest comes first
            }
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next : started) {
                Intent i = next.intent;
                if (i.getComponent() == null) {
                    android.content.pm.ResolveInfo r = top().getPackageManager().resolveActivity(i, 0);
                    if (r == null || !r.activityInfo.packageName.equals(top().getPackageName())) {
                        System.out.println("  (no app here handles " + i + ")");
                        continue;
                    }
                    i.setComponent(new android.content.ComponentName(r.activityInfo.packageName, r.activityInfo.name));
                }
                open(i, next.requestCode);
            }
            boolean closed = false;
            for (int k = stack.size() - 1; k >= 0 && stack.size() > 1; k--) {
                Activity a = stack.get(k).get();
                if (!a.isFinishing()) continue;
                boolean wasTop = k == stack.size() - 1;
                ActivityController<? extends Activity> c = stack.remove(k);
                Intent i = intents.remove(k);
                int request = requests.remove(k);
                if (wasTop) c.pause();
                c.stop().destroy();
                if (request >= 0 && k > 0) {
                    try {
                        shadowOf(stack.get(k - 1).get()).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    } catch (RuntimeException e) {
                        // started through another context: nobody waits for its result
                    }
                }
                closed |= wasTop;
            }
            if (closed) stack.get(stack.size() - 1).restart().resume();
            Thread.sleep(50);
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
