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
 * n-th view of that id (a list's row), "long:id#n" a long press, "hold:id" a press held for -Dwait seconds, "allow"
 * the system's permission prompt, "overlay" the user turning on the app's overlay permission (悬浮窗) in the system's
 * settings, "pick" the device's first picture in the other app that a screen opened for a
 * result (a cropper, the camera), "back", "href#n" a tap on the n-th link of the web page on top, "phone:uid" the
 * other phone of that user on, taking the app's calls, "phone-call:uid" that phone calling the signed-in user. Pictures in the
 * phone's gallery: {@link device.Gallery}. After each step it prints the toasts and dialogs that appeared and the
 * screen on top; at the end the visible view tree, and a PNG under target/.
 * Not a test: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false. The job tests take the same steps
 * through an instance of it (start, step, until, top).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /** The screens as the task holds them, the last on top, each with the intent and request code it came with. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * intents and requests run parallel to stack: index k of each belongs to the same screen, and
     * settle() removes all three together.
     */
    final List<Intent> intents = new ArrayList<>();
    final List<Integer> requests = new ArrayList<>();
    /**
     * The texts each dialog was last printed with, null while it was hidden.
     */
    final Map<Dialog, String> seen = new HashMap<>();
    /** The other phones of the runs' calls. */
    final List<Phone> phones = new ArrayList<>();
    /**
     * How many toasts report() has printed, so each is printed once.
     */
    int toasts;
    /** The last intent for a result that no app here handles (a system cropper, the camera), and who sent it. */
    org.robolectric.shadows.ShadowActivity.IntentForResult external;
    Activity externalFrom;
    /**
     * The services whose work the runs follow (the call's); Robolectric only notes the starts of the others, such as
     * the keep-alive services, and they do not run.
     */
    static final List<String> RUN_SERVICES = List.of("com.chat.ChatService");
    /** The app's services that run, by class name: the system creates one at its first start and destroys it when stopped. */
    final Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new HashMap<>();
    /**
     * Rises with every startCommand, as the system numbers a service's starts.
     */
    int startId;
    /** The starts and stops that services() has taken. */
    final java.util.Set<Intent> seenStarts = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The wall clock when the main looper's clock last moved with it. */
    long clock;
    /** How long each step lets the app run, in ms (-Dwait seconds, default 4). */
    long waitMs = 1000L * Integer.getInteger("wait", 4);

    @Test
    public void run() throws Exception {
        start();
        String link = System.getProperty("link", "");
        String click = System.getProperty("click", "");
        List<String> steps = new ArrayList<>(List.of(click.isEmpty() ? new String[0] : click.split(",")));
        // A link opens before the clicks, unless a "link" step places it among them.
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
        // At least 1×1: createBitmap refuses a zero size, which a window never laid out has.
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
     * Starts the stand-in backend and broker, then the manifest's launcher activity, as in a new process: Robolectric
     * gives each test a new Application but keeps static fields, so the app's singletons and remembered screens that
     * an earlier test of this JVM left (its context, cookies, session and dialogs) are let go first.
     */
    void start() throws Exception {
        backend.Backend.start();
        // the earlier test's MQTT client: a connect still under way would post its success after the close below
        java.lang.reflect.Field client = com.calnozo.MqttNew.class.getDeclaredField("client");
        client.setAccessible(true);
        for (long end = System.currentTimeMillis() + 6000; client.get(null) != null
                && !((org.eclipse.paho.client.mqttv3.MqttClient) client.get(null)).isConnected() && System.currentTimeMillis() < end; ) {
            drain(50);
        }
        java.lang.reflect.Field mqtt = com.calnozo.Mqtt.class.getDeclaredField("instance");
        mqtt.setAccessible(true);
        // The earlier instance is closed, then 300 ms drain runs what the close posts, so it lands
        // before this test starts.
        if (mqtt.get(null) != null) ((com.calnozo.Mqtt) mqtt.get(null)).close();
        drain(300);
        // This test's Application; a static field holding it is kept.
        Object app0 = org.robolectric.RuntimeEnvironment.getApplication();
        java.nio.file.Path root = java.nio.file.Paths.get("target/classes");
        List<java.nio.file.Path> files = new ArrayList<>();
        // Every class compiled from the app, loaded without initialising, so no static initialiser
        // runs here.
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(root)) {
            walk.filter(f -> f.toString().endsWith(".class")).forEach(files::add);
        }
        for (java.nio.file.Path file : files) {
            try {
                Class<?> c = Class.forName(root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", ""), false, getClass().getClassLoader());
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    Class<?> t = f.getType();
                    int m = f.getModifiers();
                    // Only static fields that can be set: finals are passed over.
                    if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
                    // Only those typed as their own class (singletons) or holding a Context,
                    // Dialog, View or Fragment, which keep an earlier test's screens alive.
                    if (t != c && !android.content.Context.class.isAssignableFrom(t) && !Dialog.class.isAssignableFrom(t) && !View.class.isAssignableFrom(t)
                            && !android.app.Fragment.class.isAssignableFrom(t) && !androidx.fragment.app.Fragment.class.isAssignableFrom(t)) continue;
                    f.setAccessible(true);
                    if (f.get(null) != null && f.get(null) != app0) f.set(null, null);
                }
            } catch (Throwable e) {
                // a class that cannot load here holds nothing
            }
        }
        // MediaStore queries resolve to device.Gallery.
        Robolectric.setupContentProvider(device.Gallery.class, android.provider.MediaStore.AUTHORITY); // the device's pictures
        grantNormal();
        device.Microphone.decoder();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // -1: the launcher screen is not started for a result.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle(waitMs);
        report("start");
    }

    /** Runs the main looper for ms: what the earlier test's threads still report lands here, and passes. */
    static void drain(long ms) throws InterruptedException {
        // A 20 ms sleep between idles lets other threads post meanwhile.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                ShadowLooper.idleMainLooper();
            } catch (RuntimeException e) {
                // A leftover runnable's exception is printed, and the drain goes on.
                System.out.println("(left from the earlier test: " + e + ")");
            }
        }
    }

    /** Android's install-time permissions (protection level normal; Robolectric's package manager does not know them). */
    static final List<String> NORMAL = List.of("INTERNET", "ACCESS_NETWORK_STATE", "ACCESS_WIFI_STATE", "CHANGE_NETWORK_STATE",
            "CHANGE_WIFI_STATE", "MODIFY_AUDIO_SETTINGS", "WAKE_LOCK", "VIBRATE", "FOREGROUND_SERVICE", "RECEIVE_BOOT_COMPLETED",
            "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "BLUETOOTH", "BLUETOOTH_ADMIN", "EXPAND_STATUS_BAR", "DISABLE_KEYGUARD");

    /** The permissions of the manifest that the system grants at install, without asking. */
    static void grantNormal() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions) {
            // requestedPermissions has full names, NORMAL holds them without the
            // "android.permission." prefix; all others wait for an "allow" step.
            if (NORMAL.contains(p.replace("android.permission.", ""))) shadowOf((android.app.Application) app).grantPermissions(p);
        }
    }

    /** Starts the app and signs in the seeded user uid through the app's own screen; the hall is on top after it. */
    void signIn(String uid) throws Exception {
        // The seeded phone 1380000 followed by uid must sign in as that same uid.
        org.junit.Assert.assertEquals(uid, signInWith("1380000" + uid));
    }

    /** Starts the app and signs in with this phone and the password 123456 through the app's own screen: the uid it got. */
    String signInWith(String phone) throws Exception {
        start();
        step("ok");
        org.junit.Assert.assertTrue(until(() -> top() instanceof MainTabs));
        step("main_home");
        org.junit.Assert.assertTrue(until(() -> top() instanceof LoginActivity));
        step("title_button", "c_phone=" + phone, "c_password=123456", "c_agree", "btn_login");
        // The uid reads "0" while signed out, so the tabs alone do not show a sign-in.
        org.junit.Assert.assertTrue("signed in", until(() -> top() instanceof MainTabs && !"0".equals(tools.App.getUID())));
        return tools.App.getUID();
    }

    /** Takes the user's steps one by one (see the class comment; "link=brilatra://..." opens that link). */
    void step(String... steps) throws Exception {
        for (String step : steps) {
            // Empty steps, as from ",," in -Dclick, are skipped.
            if (step.isEmpty()) continue;
            if (step.startsWith("link=")) {
                android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
                // setPackage limits the resolve to this app's activities.
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(step.substring(5))).setPackage(app.getPackageName());
                android.content.pm.ActivityInfo to = app.getPackageManager().resolveActivity(view, 0).activityInfo;
                view.setComponent(new android.content.ComponentName(to.packageName, to.name));
                System.out.println("link " + step.substring(5) + " -> " + view.getComponent().getClassName());
                open(view, -1);
            } else if (step.equals("back")) {
                back();
            } else if (step.startsWith("href#")) {
                href(Integer.parseInt(step.substring(5)));
            } else if (step.equals("allow")) {
                allow();
            } else if (step.equals("overlay")) {
                System.out.println("overlay permission turned on");
                org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
            } else if (step.startsWith("hold:")) { // pressed for -Dwait seconds, then let go
                touch(step.substring(5), android.view.MotionEvent.ACTION_DOWN);
                // Held for waitMs, then the release; the step then settles once more.
                settle(waitMs);
                touch(step.substring(5), android.view.MotionEvent.ACTION_UP);
            } else if (step.equals("pick")) {
                pick();
            } else if (step.startsWith("phone:")) { // the other phone of that user is on, and its user takes the app's calls
                phone(step.substring(6)).accepts = true;
            } else if (step.startsWith("phone-call:")) { // the other phone of that user calls the signed-in user
                // The call goes to the signed-in user's uid.
                phone(step.substring(11)).call(tools.App.getUID());
            } else {
                act(step);
            }
            // Every kind of step is followed by waitMs of running and a report.
            settle(waitMs);
            report(step);
        }
    }

    /** The other phone of uid (see {@link Phone}), on the broker from its first use. */
    Phone phone(String uid) throws Exception {
        for (Phone p : phones) if (p.uid.equals(uid)) return p;
        // The constructor adds the phone to phones, so later lookups find it.
        return new Phone(this, uid);
    }

    /** Lets the app run, as a step does, until the condition holds; false after 10 s. */
    boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // The condition is read only after the app ran 100 ms, each round.
            settle(100);
            if (condition.call()) return true;
        }
        return false;
    }

    Activity top() {
        // settle() never removes the last screen, so after start() there is always one.
        return stack.get(stack.size() - 1).get();
    }

    /** The latest dialog that still shows in front, if any: one of a screen that is closed or under another is behind it. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first; a dialog whose screen is not resumed counts as behind.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && !behind(shown.get(i))) return shown.get(i);
        return null;
    }

    static boolean behind(Dialog d) {
        android.content.Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
        // isResumed is not public, so it is called by reflection.
        return c instanceof Activity && !(Boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(c, "isResumed");
    }

    /** A click, a typed text, the n-th view of an id, or a long press, on the dialog on top or else the screen. */
    void act(String step) {
        boolean hold = step.startsWith("long:");
        String name = hold ? step.substring(5) : step;
        String text = null;
        int n = 1;
        // Split at the first "=", so the typed text may itself hold "=" or "#"; a step has a text
        // or an index, not both.
        if (name.contains("=")) {
            text = name.substring(name.indexOf('=') + 1);
            name = name.substring(0, name.indexOf('='));
        } else if (name.contains("#")) {
            n = Integer.parseInt(name.substring(name.indexOf('#') + 1));
            name = name.substring(0, name.indexOf('#'));
        }
        Activity top = top();
        // An unknown name gives 0, reported below as not found.
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        // The dialog on top is searched first; the screen only when the dialog has no view of that
        // id.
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
                // The first EditText inside takes the text.
                v = fields.get(0);
            }
            v.requestFocus();
            ((TextView) v).setText(text);
            return;
        }
        System.out.println((hold ? "long press " : "click ") + name + (n > 1 ? " #" + n : ""));
        // a tap goes to the first view from v up that handles it, or else to the list whose row holds v
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            // The first view up the chain with a listener that handles the tap ends the walk.
            if (hold ? x.isLongClickable() && x.performLongClick() : x.hasOnClickListeners() && x.performClick()) return;
            // A check box toggles in its own performClick with no listener, so hasOnClickListeners
            // is false for it.
            if (!hold && x instanceof android.widget.Checkable && x.isClickable()) { // a check box or radio button toggles itself
                x.performClick();
                return;
            }
            // A row's parent is the list: its item listener gets the row's position and id.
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
        // Invisible and gone subtrees are skipped, so n counts only what the user can see.
        if (v.getVisibility() != View.VISIBLE) return;
        if (what instanceof Integer ? v.getId() == (Integer) what : ((Class<?>) what).isInstance(v)) into.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), what, into);
        }
    }

    /**
     * Taps the n-th link of the page that the WebView on top loaded. Robolectric's WebView loads nothing, so the page
     * is fetched here and its title and full progress reported to the screen's WebChromeClient, as the engine does;
     * then the tap: a WebView without a WebViewClient hands the link to the system (an ACTION_VIEW intent).
     */
    void href(int n) throws Exception {
        List<View> views = new ArrayList<>();
        find(top().getWindow().getDecorView(), android.webkit.WebView.class, views);
        android.webkit.WebView web = (android.webkit.WebView) views.get(0);
        // The address the screen asked the WebView to load, fetched here directly.
        String url = shadowOf(web).getLastLoadedUrl();
        String page = new String(new java.net.URL(url).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        java.util.regex.Matcher title = java.util.regex.Pattern.compile("<title>(.*?)</title>").matcher(page);
        if (shadowOf(web).getWebChromeClient() != null) {
            if (title.find()) shadowOf(web).getWebChromeClient().onReceivedTitle(web, title.group(1));
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        }
        List<String> links = new ArrayList<>(), texts = new ArrayList<>();
        // n is 1-based, in page order, over anchors whose quoted href comes first in the tag.
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("<a href=['\"]([^'\"]*)['\"][^>]*>(.*?)</a>").matcher(page);
        while (a.find()) {
            links.add(a.group(1));
            texts.add(a.group(2));
        }
        System.out.println("page " + url + ": " + links.size() + " links");
        if (links.size() < n) return;
        System.out.println("tap link " + n + " \"" + texts.get(n - 1) + "\": " + links.get(n - 1));
        // Started from the screen on top; settle() opens it if this app resolves it, or else
        // reports it unhandled.
        top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(n - 1))));
    }

    /** The user allows what the system's permission prompt asks the screen on top for. */
    void allow() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        if (asked == null) {
            System.out.println("allow: no permission asked");
            return;
        }
        System.out.println("allow " + String.join(",", asked.requestedPermissions));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission asked is
        // granted.
        top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** A finger down on (or up from) the view of that id in the screen on top. */
    void touch(String name, int action) {
        View v = top().findViewById(top().getResources().getIdentifier(name, "id", top().getPackageName()));
        System.out.println((action == android.view.MotionEvent.ACTION_DOWN ? "press " : "let go ") + name + (v == null ? ": not found" : ""));
        if (v == null) return;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action,
                at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The user picks the device's first picture in the app that the last unhandled intent opened (a cropper, the
     * camera): it comes back as that app's result, as a file Uri, as the bitmap "data" and in EXTRA_OUTPUT if asked.
     */
    void pick() throws Exception {
        if (external == null) {
            System.out.println("pick: no other app was opened");
            return;
        }
        File picture = device.Gallery.picture(0);
        System.out.println("pick " + picture.getName() + " for " + external.intent.getAction());
        Intent result = new Intent().setData(Uri.fromFile(picture));
        // "data" carries the decoded bitmap, as a camera's thumbnail result does.
        result.putExtra("data", android.graphics.BitmapFactory.decodeFile(picture.getPath()));
        Uri output = external.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The picture is also copied over the file named in EXTRA_OUTPUT.
        if (output != null && output.getPath() != null) java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(externalFrom).receiveResult(external.intent, Activity.RESULT_OK, result);
        // Cleared, so a second "pick" with no new request does nothing.
        external = null;
    }

    /** The back key, to the dialog on top or else the screen. */
    void back() {
        System.out.println("back");
        Dialog dialog = dialog();
        // Both DOWN and UP go out: an Activity or Dialog handles back on the key's UP.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) dialog.dispatchKeyEvent(key);
            else top().dispatchKeyEvent(key);
        }
    }

    /** Prints the toasts and dialogs that appeared since the last step, and the screen on top. */
    void report(String step) {
        List<Toast> shown = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts();
        // Only toasts shown since the last report.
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
            // Hidden dialogs store null, so a reused dialog shown again with the same texts is
            // printed again.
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
        // CLEAR_TASK finishes every screen below; settle() takes them off later.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
        }
        // The component must be set: the link step and settle() set it before calling.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // As the system orders it: the old top pauses before the new one is created and stops
        // after the new one is visible; a finishing top is left for settle().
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
        // The clock starts at the first settle().
        if (clock == 0) clock = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // the app's delayed posts fall due in step with the wall clock, however slowly this loop goes round
            ShadowLooper.idleMainLooper(Math.max(1, Math.min(1000, now - clock)), java.util.concurrent.TimeUnit.MILLISECONDS);
            clock = now;
            dialogs();
            services();
            List<org.robolectric.shadows.ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                started.add(0, next); // the newest comes first
            }
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next : started) {
                Intent i = next.intent;
                // An explicit intent to another package is dropped.
                if (i.getComponent() != null && !i.getComponent().getPackageName().equals(top().getPackageName())) {
                    System.out.println("  (no app here handles " + i + ")"); // another app's screen, such as WeChat's
                    continue;
                }
                if (i.getComponent() == null) {
                    android.content.pm.ResolveInfo r = top().getPackageManager().resolveActivity(i, 0);
                    if (r == null || !r.activityInfo.packageName.equals(top().getPackageName())) {
                        System.out.println("  (no app here handles " + i + ")");
                        // Only a for-result request (code ≥ 0) is kept for "pick"; the permission
                        // prompt is answered by "allow".
                        if (next.requestCode >= 0 && !android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                            external = next;
                            externalFrom = top();
                        }
                        continue;
                    }
                    i.setComponent(new android.content.ComponentName(r.activityInfo.packageName, r.activityInfo.name));
                }
                open(i, next.requestCode);
            }
            boolean closed = false;
            // Top down, so a removal at k does not shift the indexes still to visit; the last
            // screen is never removed.
            for (int k = stack.size() - 1; k >= 0 && stack.size() > 1; k--) {
                Activity a = stack.get(k).get();
                if (!a.isFinishing()) continue;
                boolean wasTop = k == stack.size() - 1;
                ActivityController<? extends Activity> c = stack.remove(k);
                Intent i = intents.remove(k);
                int request = requests.remove(k);
                // Only the top screen was resumed; the ones below were already paused.
                if (wasTop) c.pause();
                c.stop().destroy();
                // A screen started for a result (request ≥ 0) hands it to the screen now below it.
                if (request >= 0 && k > 0) {
                    try {
                        shadowOf(stack.get(k - 1).get()).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    } catch (RuntimeException e) {
                        // started through another context: nobody waits for its result
                    }
                }
                closed |= wasTop;
            }
            // Only when the top closed does the new top restart and resume.
            if (closed) stack.get(stack.size() - 1).restart().resume();
            Thread.sleep(50);
        }
    }

    /**
     * Runs the services of RUN_SERVICES the app started and stops those it stopped (stops first: the app stops a service before it
     * starts it anew). A bind to a running service gets its binder, as the system hands it; Robolectric lists the
     * bind's intent (which carries no extras) with the starts, and it starts nothing.
     */
    void services() throws ClassNotFoundException {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        List<Intent.FilterComparison> stops = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.shadow.api.Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation()), "stoppedServices");
        // Robolectric keeps stopped intents listed; seenStarts, by identity, makes each count
        // once.
        for (Intent.FilterComparison f : new ArrayList<>(stops)) { // left listed too
            Intent i = f.getIntent();
            if (seenStarts.add(i) && i.getComponent() != null && services.containsKey(i.getComponent().getClassName())) stop(i.getComponent());
        }
        for (Intent i : shadowOf(app).getAllStartedServices()) { // left listed for those who read the starts
            if (!seenStarts.add(i) || i.getComponent() == null || !RUN_SERVICES.contains(i.getComponent().getClassName())) continue;
            String name = i.getComponent().getClassName();
            // A start with no extras to a running service is taken to be a bind's intent and
            // starts nothing.
            if (services.containsKey(name) && i.getExtras() == null) continue;
            if (!services.containsKey(name)) {
                org.robolectric.android.controller.ServiceController<? extends android.app.Service> c =
                        Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), i).create();
                services.put(name, c);
                // The binder is registered for a bare intent of the component, so bindService gets
                // it.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(i.getComponent()), i.getComponent(), c.get().onBind(i));
            }
            // Flags 0 and a fresh start id.
            services.get(name).withIntent(i).startCommand(0, ++startId);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            // A service that stopped itself is destroyed.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stop(new android.content.ComponentName(app, name));
        }
    }

    void stop(android.content.ComponentName name) {
        services.remove(name.getClassName()).destroy();
        // The binder is removed, so later binds get none.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, null);
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Views with no id (NO_ID is -1) get no name.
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
            // A generated id has no resource entry, so its name is left out.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
