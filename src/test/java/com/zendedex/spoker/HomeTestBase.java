package com.zendedex.spoker;

import com.valvirel.android.kage.font.Font;
import com.zendedex.standin.start.AppTestBase;

import java.util.Arrays;

/** Reaches the home screen's parts as a tap does: on the engine's update thread. */
abstract class HomeTestBase extends AppTestBase {
    /** Selects the home menu item with the label, as a tap on its button does. */
    void selectMenu(int labelId) {
        for (Object item : (Object[]) field(scene().getHomeLayer(), "menuConfig")) {
            if ((int) field(item, "stringId") == labelId) {
                onUpdateThread((Runnable) item);
                return;
            }
        }
        throw new AssertionError("no menu item " + labelId);
    }

    boolean waitForEvent(String direction, String text, long timeoutMillis) {
        return waitForLog("PokerController", direction + " Event { type: " + text, timeoutMillis);
    }

    /** Whether a text sprite shows the text: its glyphs are the font's glyphs for it (it keeps no string). */
    static boolean shows(Object textRenderable, String text) {
        Font font = (Font) field(textRenderable, "font");
        return Arrays.equals((Object[]) field(textRenderable, "glyphs"), font.getGlyphs(text.toCharArray()));
    }
}
