package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valvirel.android.kage.sprite.ButtonSprite;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Help (menu, tours, hand ranks) and feedback, from one start as a guest. */
public class HomeHelpFeedbackJobsTest extends HomeTestBase {
    @Test
    public void helpAndFeedbackWork() throws Exception {
        // 10. Feedback from the intro screen, the home menu and Settings' support item: an e-mail with support info.
        device.start();
        assertTrue("intro buttons", device.runUntil(
            () -> device.getActivity().findViewById(R.id.buttonGroup).getVisibility() == View.VISIBLE, 20000));
        device.click("feedback_button");
        assertFeedbackMail();
        device.click("guest_button");
        assertTrue("home screen", waitForScreen("HOME", 20000));
        selectMenu(R.string.menu_feedback);
        assertFeedbackMail();
        onUpdateThread(() -> call(scene().getSettingsDialog(), "onSupport"));
        assertFeedbackMail();

        // The login's award comes first, over the home screen: back closes it.
        ChipAwardDialog award = scene().getChipAwardDialog();
        assertTrue("award", waitOnUpdateThread(() -> award.getParentLayer() != null, 10000));
        device.command("back");
        assertTrue("award closed", waitOnUpdateThread(() -> !scene().getHomeLayer().getRenderables().contains(award), 5000));

        // 9. Help: the help button's menu, then its hand ranks, basics tour and table tutorial.
        HelpMenu help = scene().getHelpMenu();
        onUpdateThread(((ButtonSprite) field(scene().getHomeLayer(), "helpButton")).getOnClick());
        assertNotNull("help menu", help.getParentLayer());
        Object[] items = (Object[]) field(help, "items");
        onUpdateThread(() -> {
            call(items[2], "onSelect");
            help.hide(); // as the item's button does after it
        });
        HandRanksPopUp ranks = scene().getHandRanksPopUp();
        assertNotNull("hand ranks", ranks.getParentLayer());
        assertTrue("help menu closed", waitOnUpdateThread(() -> !ranks.getParentLayer().getRenderables().contains(help), 2000));
        assertTrue(ranks.getRenderables().contains(scene().getHandRanksSprite()));
        // The device's back key closes the pop-up only: its release must not reach the home screen, which exits on it.
        device.command("back");
        onUpdateThread(() -> { });
        assertNull("hand ranks closed", ranks.getParentLayer());
        assertFalse("still at home", logged("FirebaseAnalytics", "name=Exit") || device.getActivity().isFinishing());

        onUpdateThread(() -> call(items[1], "onSelect"));
        assertTrue("basics tour", device.runUntil(() -> helpText() != null, 5000));
        assertEquals(Html.fromHtml(device.getActivity().getString(R.string.tut_home_ui_menu)).toString(), helpText());
        walkTour("homeHelpEnd", 21, () -> scene().getFriendListDialog().getFriendListItem(4).getFriendId() == 4);
        onUpdateThread(() -> call(items[0], "onSelect"));
        assertTrue("table tutorial", device.runUntil(() -> helpText() != null, 5000));
        assertEquals(Html.fromHtml(device.getActivity().getString(R.string.tut_table_ui_start)).toString(), helpText());
        walkTour("tableHelpEnd", 42, () -> {
            Object table = field(scene().getTableLayer(), "lastTableInfo");
            return table != null && ((PokerProtobuf.TableInfo) table).getSeats(5).getPlayerInfo().getPlayerId() == 1;
        });
        // Back on the home screen exits: GuestLoginTest goes that way.
    }

    private void assertFeedbackMail() {
        Intent mail = shadowOf(device.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Build: " + Build.MANUFACTURER + " " + Build.MODEL));
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private String helpText() {
        TextView text = device.getActivity().findViewById(R.id.text_view);
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    /** Taps each frame's text, as a person reads through the tour, until the script ends; the tour's events arrive. */
    private void walkTour(String endAction, int frames, BooleanSupplier fed) {
        HelpOverlay overlay = scene().getHelpOverlay();
        Set<String> shown = new HashSet<String>();
        boolean wasFed = false;
        ShadowLog.clear();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && ShadowLog.getLogsForTag(
                "FirebaseAnalytics").stream().noneMatch(l -> l.msg.contains("name=" + endAction)); device.runFor(50)) {
            wasFed |= fed.getAsBoolean();
            String text = helpText();
            if (text != null && shown.add(text)) {
                onUpdateThread(() -> skipReadingTime(overlay));
                device.getActivity().findViewById(R.id.text_view).performClick();
            }
        }
        assertEquals(frames, shown.size());
        assertTrue("the tour's events", wasFed);
        assertTrue("home again", scene().getRenderables().contains(scene().getHomeLayer()));
        assertNull(helpText());
    }

    /** Lets the next tap through at once (the overlay ignores taps in a frame's first 500 ms). */
    private static void skipReadingTime(HelpOverlay overlay) {
        try {
            java.lang.reflect.Field gate = HelpOverlay.class.getDeclaredField("nextFrameCanBeDisplayedAfterMillis");
            gate.setAccessible(true);
            gate.setLong(overlay, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
