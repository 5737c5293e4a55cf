package com.zendedex.spoker;

import static org.junit.Assert.assertTrue;

import com.valvirel.android.kage.GameController;
import com.zendedex.standin.start.AppTestBase;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/** Reaches the home screen's parts as a tap does: on the engine's update thread. */
abstract class HomeTestBase extends AppTestBase {
    @org.junit.Before
    public void debugLog() { if (Boolean.getBoolean("debugLog")) org.robolectric.shadows.ShadowLog.stream = System.out; }

    MainScene scene() {
        return device.getActivity().getMainScene();
    }

    /** Runs the code on the update thread, as a tap's handler runs, and waits for it. */
    void onUpdateThread(Runnable runnable) {
        AtomicBoolean done = new AtomicBoolean();
        GameController.getInstance().queueEventForUpdateThread(() -> {
            runnable.run();
            done.set(true);
        });
        assertTrue("update thread ran it", device.runUntil(done::get, 5000));
    }

    /** Selects the home menu item with the label, as a tap on its button does. */
    void selectMenu(int labelId) throws Exception {
        for (Object item : (Object[]) field(scene().getHomeLayer(), "menuConfig")) {
            if ((int) field(item, "stringId") == labelId) {
                onUpdateThread((Runnable) item);
                return;
            }
        }
        throw new AssertionError("no menu item " + labelId);
    }

    /** A private field, where the code keeps no getter. */
    static Object field(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a private method, the one a button's handler calls. */
    static Object call(Object object, String name, Object... args) {
        for (java.lang.reflect.Method m : object.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(object, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Whether a text sprite shows the text: its glyphs are the font's glyphs for it (it keeps no string). */
    static boolean shows(Object textRenderable, String text) throws Exception {
        com.valvirel.android.kage.font.Font font = (com.valvirel.android.kage.font.Font) field(textRenderable, "font");
        return java.util.Arrays.equals((Object[]) field(textRenderable, "glyphs"), font.getGlyphs(text.toCharArray()));
    }

    boolean waitForEvent(String direction, String type, long timeoutMillis) {
        return waitForLog("PokerController", direction + " Event { type: " + type, timeoutMillis);
    }
}
