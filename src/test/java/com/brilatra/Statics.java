package com.brilatra;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What a new process of the app starts from. Robolectric keeps one class loader for all the tests of a sandbox,
 * so the app's singletons (X.getInstance(context): Cookie, Refresh, Pop, SayDialog, Mqtt, ...) and its static
 * screens and views would still hold the application and screens of the test before. RunApp.start() clears them:
 * in each class of the app's own sources that is in use already, every static field (not final) that holds an
 * instance of that class, a Context, a View or a Dialog.
 */
final class Statics {
    static void reset() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        ClassLoader loader = Statics.class.getClassLoader();
        for (String name : classes()) {
            Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue; // a file left out of the build
            }
            if (unsafe.shouldBeInitialized(c)) continue; // not used yet: nothing kept
            for (Field s : c.getDeclaredFields()) {
                int m = s.getModifiers();
                Class<?> t = s.getType();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || t.isPrimitive()) continue;
                if (t == c || Context.class.isAssignableFrom(t) || View.class.isAssignableFrom(t) || Dialog.class.isAssignableFrom(t)) {
                    s.setAccessible(true);
                    Object v = s.get(null);
                    if (v != null && !ours(v, true)) s.set(null, null);
                }
            }
        }
    }

    /** Whether v is of this test's application (made while it started): a Context, View or Dialog, or a singleton holding one. */
    static boolean ours(Object v, boolean deep) throws IllegalAccessException {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        try {
            if (v instanceof Context) return ((Context) v).getApplicationContext() == app;
            if (v instanceof View) return ((View) v).getContext().getApplicationContext() == app;
            if (v instanceof Dialog) return ((Dialog) v).getContext().getApplicationContext() == app;
        } catch (RuntimeException e) {
            return false; // a screen of the test before, no longer attached
        }
        if (!deep) return false;
        for (Class<?> k = v.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getType().getName().startsWith("java.")) continue;
                try {
                    f.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                Object x = f.get(v);
                if (x != null && x != v && ours(x, false)) return true;
            }
        }
        return false;
    }

    /** The top-level classes of src/main/java and stubs/sdk. */
    static List<String> classes() throws IOException {
        List<String> names = new java.util.ArrayList<>();
        for (String dir : new String[]{"src/main/java", "stubs/sdk"}) {
            Path root = Paths.get(dir);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                names.addAll(files.map(p -> root.relativize(p).toString()).filter(p -> p.endsWith(".java"))
                        .map(p -> p.substring(0, p.length() - 5).replace('/', '.')).collect(Collectors.toList()));
            }
        }
        return names;
    }
}
