package com.zendedex.spoker;

import static org.junit.Assert.assertTrue;

import com.valvirel.android.kage.GameController;
import com.zendedex.standin.start.AppTestBase;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/** The app at a table: the table layer's state is read through its fields, its handlers run on the update thread. */
public abstract class TableTestBase extends AppTestBase {

    protected MainScene scene() {
        return device.getActivity().getMainScene();
    }

    protected TableLayer table() {
        return scene().getTableLayer();
    }

    /** Runs the task on the engine's update thread and waits for it. */
    protected void onUpdateThread(Runnable task) {
        AtomicBoolean done = new AtomicBoolean();
        GameController.getInstance().queueEventForUpdateThread(() -> {
            task.run();
            done.set(true);
        });
        assertTrue("update thread ran", device.runUntil(done::get, 5000));
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == Object.class) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private handler, as the tap on its button does. */
    protected static void call(Object owner, String name, int... args) {
        try {
            java.lang.reflect.Method m = args.length == 0 ? owner.getClass().getDeclaredMethod(name)
                : owner.getClass().getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(owner, args.length == 0 ? new Object[0] : new Object[] { args[0] });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a line the app logged under the tag contains the text. */
    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The player id at the app's seat, or -1. */
    protected long seatedAt(int seatIdx) {
        com.zendedex.poker.common.PokerProtobuf.TableInfo info = field(table(), "lastTableInfo");
        return info == null || !info.getSeats(seatIdx).hasPlayerInfo() ? -1 : info.getSeats(seatIdx).getPlayerInfo().getPlayerId();
    }

    /** Sits the app at the seat and waits until its table shows me there; returns my player id. */
    protected long sit(int seatIdx, long buyIn) {
        assertTrue("table info", device.runUntil(() -> field(table(), "lastTableInfo") != null, 10000));
        onUpdateThread(() -> PokerApp.getController().sitIn(seatIdx, buyIn));
        long me = field(table(), "myPlayerId");
        assertTrue("seated", device.runUntil(() -> seatedAt(seatIdx) == me, 10000));
        return me;
    }

    /** Logs in as a guest and takes play now to a table. */
    protected void playNow() {
        startAndPlayAsGuest();
        onUpdateThread(() -> PokerApp.getController().playNow());
        assertTrue("table screen", waitForScreen("TABLE", 20000));
    }
}
