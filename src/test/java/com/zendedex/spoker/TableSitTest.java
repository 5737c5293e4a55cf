/*
 * One test takes the app through play now, a refused sit, a sit at seat 4 through the buy-in
 * dialog, and a confirmed leave back to home. It reads the table layer's private fields by
 * reflection and runs handlers on the update thread through the base class. Every check waits
 * under a timeout on a log line, a toast or the seat state, because the server answers
 * asynchronously.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: sit in through the buy-in dialog, an invalid buy-in refused, and leave the table after confirming. */
public class TableSitTest extends TableTestBase {
    @Test
    public void sitThroughBuyInDialogThenLeaveToHome() {
        playNow();
        TableLayer table = table();
        // The sit buttons and range checks below depend on the first table info having arrived.
        assertTrue("table info", device.runUntil(() -> field(table, "lastTableInfo") != null, 10000));
        ButtonSprite[] sitButtons = field(table, "sitButtons");
        Layer layout = field(table, "tableLayoutLayer");
        assertTrue("sit buttons shown", layout.getRenderables().contains(sitButtons[0]));

        // a buy-in outside the table's range is refused with the table-error text, and the sit buttons return
        onUpdateThread(() -> PokerApp.getController().sitIn(0, 1));
        // A line starting "<-" is an event the app received; here it is the server's refusal.
        assertTrue("refused", waitForLog("PokerController", "<- Event { type: EVENT_INVALID_BUY_IN", 5000));
        String refused = device.getActivity().getString(R.string.EVENT_INVALID_BUY_IN);
        // The toast must exist and carry exactly the app's text for that event.
        assertTrue("error toast", device.runUntil(() -> ShadowToast.getLatestToast() != null && toastText().equals(refused), 5000));
        assertTrue("sit buttons back", device.runUntil(() -> layout.getRenderables().contains(sitButtons[0]), 5000));

        // the sit button opens the buy-in dialog with the table's range and my bankroll
        onUpdateThread(() -> sitButtons[4].getOnClick().run());
        // The dialog is attached only while it has a parent layer.
        BuyInDialog buyIn = field(table, "buyInDialog");
        assertNotNull("buy-in dialog shown", buyIn.getParentLayer());
        // The confirm button becomes visible only once the bankroll has reached the dialog.
        assertTrue("bankroll reaches the dialog", device.runUntil(() -> buyIn.getConfirmButton().isVisible(), 5000));
        PokerProtobuf.TableInfo info = field(table, "lastTableInfo");
        // The default amount is the midpoint, using integer division: a range of 400 to 2000 gives
        // 1200.
        assertEquals((info.getMinBuyIn() + info.getMaxBuyIn()) / 2, buyIn.getBuyInAmount());
        onUpdateThread(() -> buyIn.getConfirmButton().getOnClick().run());
        // Read once before the wait, so the lambda compares against fixed values.
        long me = field(table, "myPlayerId");
        long buyInAmount = buyIn.getBuyInAmount();
        assertTrue("seated at seat 4 with the buy-in", device.runUntil(() -> {
            PokerProtobuf.SeatInfo seat = ((PokerProtobuf.TableInfo) field(table, "lastTableInfo")).getSeats(4);
            // Adding stack and bet still matches if a blind was posted at seat 4, for example 1180
            // behind plus a bet of 20 for a buy-in of 1200.
            return seat.getPlayerInfo().getPlayerId() == me && seat.getStack() + seat.getBet() == buyInAmount;
        }, 10000));

        // seated, leaving asks first; confirming leaves for the home screen
        onUpdateThread(table::leaveTable);
        ConfirmDialog confirm = scene().getConfirmDialog();
        assertNotNull("confirm dialog", confirm.getParentLayer());
        onUpdateThread(() -> confirm.getConfirmButton().getOnClick().run());
        // A line starting "->" is an event the app sent.
        assertTrue("left", waitForLog("PokerController", "-> Event { type: EVENT_LEAVE_TABLE", 5000));
        assertTrue("home screen", waitForScreen("HOME", 10000));
        // Confirming detaches the dialog from the scene.
        assertNull(confirm.getParentLayer());
    }

    private static String toastText() {
        // Assumes a toast was shown; the view's text field is turned into a String for comparison.
        android.widget.TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        return String.valueOf(text.getText());
    }
}
