/*
 * Plays hands at a robot table and watches from two threads. A sampler queued on the engine's
 * update thread records into seen what the seats, the board and the layout show. Meanwhile the
 * polling loop on the test thread answers each new turn through act. act walks the actions in a
 * fixed order and remembers what it sent, and pending links the last sent action to its marker
 * appearing on seat 4. The run ends once a pot won after the all-in has visibly moved; then the
 * log and seen are checked.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerProtobuf.PlayerAction;

import org.junit.Test;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Job 2: hands against the stand-in's robot until the app has sent every action its turns offer (call, raise
 * through the full-pot button, bet through the half-pot button, check, fold, all-in by the slider), each shown
 * on its seat, with blinds, pocket cards, the board, turn timers, showdown, the winner's hand rank, the pot moved
 * to the winner and the winner's sparkles.
 */
public class TableHandTest extends TableTestBase {
    /** The seat markers, by PlayerAction number. */
    private static final String[] MARKERS = { "smallBlindMarker", "bigBlindMarker", "checkMarker", "betRaiseMarker",
        "foldMarker", "callMarker", "betRaiseMarker", "allInMarker" };

    /**
     * act reads this set to pick untried actions; once it holds four, act switches to fold and
     * then all-in.
     */
    private final Set<PlayerAction> sent = EnumSet.noneOf(PlayerAction.class);
    /**
     * Volatile because act sets it on the test thread and the sampler clears it on the update
     * thread once seat 4 shows the matching marker.
     */
    private volatile PlayerAction pending;
    /**
     * awards counts new sparkle emitters. awardsBeforeAllIn stays -1 until the all-in is sent,
     * then holds the count at that moment, so the end check waits for a later award.
     */
    private volatile int awards, awardsBeforeAllIn = -1;

    @Test
    public void handsUntilEveryActionIsSentAndShown() {
        playNow();
        TableLayer table = table();
        sit(4, 10000);
        Object[] seats = field(table, "seats");
        Set<String> seen = new HashSet<>(); // what the screen has shown, read on the update thread that changes it
        long[] award = { 0, 0 }; // the seats' stacks plus the pot when the sparkles start
        Object[] last = { null, null }; // the sparkles, the turn
        String[] failure = { null };
        // Keeps at most one sample queued: the loop queues another only after the previous one has
        // run and reset the flag.
        AtomicBoolean sampling = new AtomicBoolean();
        Runnable sample = () -> {
            long stacks = 0;
            String chats = "";
            for (int i = 0; i < 9; i++) {
                SeatSprite sprite = field(seats[i], "sprite");
                Renderable marker = ((PositionedRenderable) field(sprite, "actionMarkerContainer")).getDelegate();
                for (String name : MARKERS) {
                    // Identity with a named marker field tells which marker is shown. Seat 4 is
                    // the app's seat and every other seat counts as other; betRaiseMarker sits at
                    // two indexes, so two action numbers share it.
                    if (marker == field(sprite, name)) seen.add((i == 4 ? "my " : "other ") + name);
                }
                // A bottom card other than the empty up card means cards are face up: the app's
                // own at seat 4, shown cards elsewhere.
                if (((Sprite) field(sprite, "bottomUpCardSprite")).getRenderable() != scene().getCardFactory().getEmptyUpCard()) {
                    seen.add(i == 4 ? "my cards" : "shown cards");
                }
                if (((Sprite) field(sprite, "timerSprite")).getRenderable() != field(sprite, "emptyMarker")) seen.add("timer");
                stacks += (long) field(sprite, "stack");
                chats += ((BitmapableText) field(sprite, "chatText")).getText() + "\n";
            }
            // The fifth common card being set means the river was dealt.
            if (((Sprite[]) field(table, "commonCardSprites"))[4].getRenderable() != scene().getCardFactory().getEmptyUpCard()) {
                seen.add("river");
            }
            for (Renderable r : ((Layer) field(table, "tableLayoutLayer")).getRenderables()) {
                // An emitter not seen before marks a new award's sparkles. The stacks-plus-pot
                // total is stored at that point, and "pot moved" is dropped so it must be earned
                // again for this award.
                if (r instanceof Emitter && r != last[0]) {
                    last[0] = r;
                    awards++;
                    seen.remove("pot moved");
                    // For example, stacks summing to 18000 with a pot of 2000 store 20000; once
                    // the stacks alone reach 20000, the pot has been paid out.
                    award[0] = stacks + (long) field(table, "potAmount");
                    // Tries each hand-rank ordinal 0 to 8 through the format. Each bubble text was
                    // joined with a trailing newline, so a match must be a bubble's whole ending.
                    for (int rank = 0; rank < 9; rank++) {
                        String text = java.text.MessageFormat.format(scene().getContext().getString(R.string.player_chat_hand_rank), rank);
                        if (chats.contains(text + "\n")) seen.add("hand rank");
                    }
                }
            }
            if (awards > 0 && stacks == award[0]) seen.add("pot moved");
            SeatSprite mine = field(seats[4], "sprite");
            // The pending action's marker on seat 4 confirms the server applied it; the dealer
            // chat is checked at that moment.
            if (pending != null && ((PositionedRenderable) field(mine, "actionMarkerContainer")).getDelegate()
                == field(mine, MARKERS[pending.getNumber()])) {
                // my own action clears my instruction, as every action the server reports of me does
                Object chat = field(table, "dealerChat");
                if (chat != null && "USER_INSTRUCTION".equals(String.valueOf((Object) field(chat, "type")))) {
                    failure[0] = pending + " left my instruction up";
                }
                pending = null;
            }
            // Reset last, so a new sample is queued only after this one has finished.
            sampling.set(false);
        };
        assertTrue("every action sent and shown", device.runUntil(() -> {
            // The sampler only reads screen state on the update thread, while the test thread
            // polls; compareAndSet avoids piling up samples.
            if (sampling.compareAndSet(false, true)) GameController.getInstance().queueEventForUpdateThread(sample);
            assertNull(failure[0], failure[0]);
            PokerProtobuf.TurnInfo turn = field(table, "lastTurnInfo");
            // Each turn is answered once: only when lastTurnInfo is a new object and the fold
            // button is enabled.
            if (turn != null && turn != last[1] && ((ButtonSprite) field(table, "foldButton")).isEnabled()) {
                last[1] = turn;
                act(table, turn.getPossibleActionsList());
            }
            // done when the pot of my all-in's hand has reached its winner
            return awardsBeforeAllIn >= 0 && awards > awardsBeforeAllIn && seen.contains("pot moved");
        }, 90000));
        // Each listed event type must have been logged as received at some point during the run.
        for (String event : new String[] { "SMALL_BLIND", "BIG_BLIND", "SHOWDOWN", "RAISED", "BET", "START_TURN_TIMER" }) {
            assertTrue(event, logged("PokerController", "<- Event { type: EVENT_" + event));
        }
        assertTrue("shown: " + seen, seen.containsAll(List.of("my cards", "shown cards", "river", "timer", "hand rank",
            "my callMarker", "my checkMarker", "my betRaiseMarker", "my foldMarker", "my allInMarker", "my smallBlindMarker",
            "my bigBlindMarker", "other checkMarker", "other callMarker")));
    }

    /** Takes the first action of the turn not sent yet, in the order call, raise, bet, check, then fold, all-in. */
    private void act(TableLayer table, List<PlayerAction> offered) {
        // For example, if Call and Raise were sent and the turn offers Check, Bet and Fold, Bet is
        // picked. Once four actions are in sent, Fold overrides the pick, and AllIn follows after
        // Fold.
        PlayerAction next = null;
        for (PlayerAction a : new PlayerAction[] { PlayerAction.Call, PlayerAction.Raise, PlayerAction.Bet, PlayerAction.Check }) {
            if (next == null && !sent.contains(a) && offered.contains(a)) next = a;
        }
        if (sent.size() >= 4) next = sent.contains(PlayerAction.Fold) ? PlayerAction.AllIn : PlayerAction.Fold;
        // When no untried action of the four is offered, check if possible, else call, so the hand
        // continues.
        if (next == null) next = offered.contains(PlayerAction.Check) ? PlayerAction.Check : PlayerAction.Call;
        PlayerAction action = next;
        RaiseDialog dialog = field(table, "raiseDialog");
        long[] amount = { 0 };
        onUpdateThread(() -> {
            // Actions numbered below 6, except Bet, have their own table button named by the
            // action in lower case, such as callButton. The rest open the raise dialog through
            // betButton when a bet is offered, else through raiseButton.
            if (action.getNumber() < 6 && action != PlayerAction.Bet) {
                ((ButtonSprite) field(table, action.name().toLowerCase() + "Button")).getOnClick().run();
                return;
            }
            ((ButtonSprite) field(table, offered.contains(PlayerAction.Bet) ? "betButton" : "raiseButton")).getOnClick().run();
            if (action == PlayerAction.AllIn) {
                // the thumb dragged to the slider's right end
                Sprite box = field(dialog, "dialogSprite");
                android.graphics.Rect thumb = dialog.getThumb().getBounds();
                // The thumb's bounds are relative to the dialog sprite, so the sprite's position
                // is added to hit it.
                float x = box.getX() + thumb.centerX(), y = box.getY() + thumb.centerY();
                dialog.onMotion(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                // Dragging to x 800 is taken as past the slider's right end, and isAllIn then
                // confirms it.
                dialog.onMotion(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 800, y, 0));
                dialog.onMotion(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 800, y, 0));
                assertTrue("slider at all-in", dialog.isAllIn());
            } else {
                call(dialog, action == PlayerAction.Raise ? "onFullPotClick" : "onHalfPotClick");
            }
            // The amount is read before confirming so the log can be checked for that exact value.
            amount[0] = dialog.getAmount();
            ((ButtonSprite) field(dialog, "confirmButton")).getOnClick().run();
        });
        if (action == PlayerAction.Raise || action == PlayerAction.Bet) {
            String text = (action == PlayerAction.Raise ? "raiseToAmount: " : "amount: ") + amount[0];
            // A raise is logged as raiseToAmount and a bet as amount, each with the value the pot
            // button set.
            assertTrue(action + " " + text + " sent", waitForLog("PokerController", text, 10000));
        }
        sent.add(action);
        // Records the award count at the all-in, so only a later award can end the loop.
        if (action == PlayerAction.AllIn) awardsBeforeAllIn = awards;
        // Set last, so the sampler looks for the marker of the action just sent.
        pending = action;
    }
}
