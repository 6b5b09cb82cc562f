package com.brilatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the host does: the manifest's launcher activity, then optional clicks on views
 * named by id (-Dclick=a,b), prints the visible view tree and saves a PNG of the screen under target/.
 * Not a test: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        backend.Backend.start();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity top = settle(Robolectric.buildActivity(cls, intent).setup().visible().get());
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.isEmpty()) continue;
            int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            if (v == null) v = top.findViewById(id);
            System.out.println("click " + name + (v == null ? ": not found" : ""));
            if (v != null) v.performClick();
            top = settle(top);
        }
        System.out.println("screen: " + top.getClass().getName());
        print(top.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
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

    /** Lets the app's threads and main looper run for -Dwait seconds (default 4), following started screens. */
    private static Activity settle(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 4);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            activity = current(activity);
            Thread.sleep(50);
        }
        return activity;
    }

    /** The activity that the given one started, if any, else the given one. */
    private static Activity current(Activity activity) {
        Intent next = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next == null || next.getComponent() == null) return activity;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            return current(Robolectric.buildActivity(cls, next).setup().visible().get());
        } catch (ClassNotFoundException e) {
            return activity;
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
