package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerProtobuf.PlayerAction;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Job 2: hands against the stand-in's robot until the app has sent every action its turns offer (call, raise
 * through the full-pot button, bet through the half-pot button, check, fold, all-in through the slider), each
 * shown on the seats, with blinds, pocket cards, the board, turn timers, showdown, the winner's hand rank,
 * the pot moved to the winner and the winner's sparkles.
 */
public class TableHandTest extends TableTestBase {
    private static final String[] MARKERS = { "smallBlindMarker", "bigBlindMarker", "checkMarker", "betRaiseMarker",
        "foldMarker", "callMarker", "betRaiseMarker", "allInMarker" };

    private final Set<PlayerAction> sent = EnumSet.noneOf(PlayerAction.class);
    private PlayerAction pending;
    private int awards, awardsBeforeAllIn = -1;

    @Test
    public void handsUntilEveryActionIsSentAndShown() {
        playNow();
        TableLayer table = table();
        assertTrue("table info", device.runUntil(() -> field(table, "lastTableInfo") != null, 10000));
        onUpdateThread(() -> PokerApp.getController().sitIn(4, 10000));
        Object[] seats = field(table, "seats");
        Map<Integer, Set<String>> shown = new HashMap<>();
        boolean[] seen = new boolean[7]; // my cards, robot's cards, river, timer, sparkles, pot moved, hand rank
        Object[] award = { -1, 0L, 0L, null }; // seat, its stack and the pot when the sparkles start, the sparkles
        Object[] handled = { null };
        String[] failure = { null };
        AtomicBoolean sampling = new AtomicBoolean();
        // what the screen shows is read on the update thread, which changes it
        Runnable sample = () -> {
            PokerProtobuf.TableInfo info = field(table, "lastTableInfo");
            Layer layout = field(table, "tableLayoutLayer");
            for (int i = 0; i < 9; i++) {
                SeatSprite sprite = field(seats[i], "sprite");
                Renderable marker = ((PositionedRenderable) field(sprite, "actionMarkerContainer")).getDelegate();
                for (String name : MARKERS) {
                    if (marker == field(sprite, name)) shown.computeIfAbsent(i, k -> new java.util.HashSet<>()).add(name);
                }
                boolean up = ((Sprite) field(sprite, "bottomUpCardSprite")).getRenderable()
                    != scene().getCardFactory().getEmptyUpCard();
                seen[i == 4 ? 0 : 1] |= i == 4 ? up : ((PositionedRenderable) field(sprite, "downCardsContainer"))
                    .getDelegate() == scene().getCardFactory().getCardBack() || up;
                seen[3] |= ((Sprite) field(sprite, "timerSprite")).getRenderable() != field(sprite, "emptyMarker");
                if ((int) award[0] == i && (long) field(sprite, "stack") == (long) award[1] + (long) award[2]) seen[5] = true;
            }
            Sprite[] board = field(table, "commonCardSprites");
            seen[2] |= board[4].getRenderable() != scene().getCardFactory().getEmptyUpCard();
            for (Renderable r : layout.getRenderables()) {
                if (r instanceof Emitter && r != award[3]) {
                    // the winner is the seat the sparkles surround; its stack is to grow by the pot
                    award[3] = r;
                    seen[4] = true;
                    seen[5] = false;
                    awards++;
                    int winner = nearestSeat(seats, info, (Emitter) r);
                    SeatSprite sprite = field(seats[winner], "sprite");
                    award[0] = winner;
                    award[1] = field(sprite, "stack");
                    award[2] = field(table, "potAmount");
                    seen[6] |= handRanks().contains(((BitmapableText) field(sprite, "chatText")).getText());
                }
            }
            SeatSprite mine = field(seats[4], "sprite");
            if (pending != null && ((PositionedRenderable) field(mine, "actionMarkerContainer")).getDelegate()
                == field(mine, MARKERS[pending.getNumber()])) {
                // my own action clears my instruction, as it does for every action the server reports
                Object chat = field(table, "dealerChat");
                if (chat != null && "USER_INSTRUCTION".equals(String.valueOf((Object) field(chat, "type")))) {
                    failure[0] = pending + " left my instruction up";
                }
                pending = null;
            }
            sampling.set(false);
        };
        assertTrue("every action sent and shown", device.runUntil(() -> {
            if (sampling.compareAndSet(false, true)) GameController.getInstance().queueEventForUpdateThread(sample);
            assertNull(failure[0], failure[0]);
            PokerProtobuf.TurnInfo turn = field(table, "lastTurnInfo");
            if (turn != null && turn != handled[0] && ((ButtonSprite) field(table, "foldButton")).isEnabled()) {
                handled[0] = turn;
                act(table, turn.getPossibleActionsList());
            }
            // the hand of my all-in is over once its pot has reached the winner
            return awardsBeforeAllIn >= 0 && awards > awardsBeforeAllIn && seen[5] && seen[6];
        }, 90000));
        for (String event : new String[] { "EVENT_SMALL_BLIND", "EVENT_BIG_BLIND", "EVENT_SHOWDOWN", "EVENT_RAISED",
            "EVENT_BET", "EVENT_START_TURN_TIMER" }) {
            assertTrue(event, logged("PokerController", "<- Event { type: " + event));
        }
        assertTrue("pocket cards shown", seen[0] && seen[1]);
        assertTrue("the board dealt to the river", seen[2]);
        assertTrue("a turn timer ran", seen[3]);
        assertTrue("winner sparkles", seen[4]);
        assertTrue("my seat showed each action: " + shown, shown.get(4).containsAll(java.util.List.of("callMarker", "checkMarker",
            "betRaiseMarker", "foldMarker", "allInMarker")));
        int robot = shown.keySet().stream().filter(i -> i != 4).findFirst().get();
        assertTrue("the robot's seat showed its checks and calls", shown.get(robot).containsAll(java.util.List.of(
            "checkMarker", "callMarker")));
        assertTrue("blinds on my seat", shown.get(4).containsAll(java.util.List.of("smallBlindMarker", "bigBlindMarker")));
        assertTrue("the winner's hand rank", seen[6]);
    }

    private static int nearestSeat(Object[] seats, PokerProtobuf.TableInfo info, Emitter emitter) {
        int nearest = -1;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < 9; i++) {
            SeatSprite sprite = field(seats[i], "sprite");
            float d = Math.abs(emitter.getX() - sprite.getX()) + Math.abs(emitter.getY() - sprite.getY());
            if (info.getSeats(i).hasPlayerInfo() && d < best) {
                best = d;
                nearest = i;
            }
        }
        return nearest;
    }

    private Set<String> handRanks() {
        Set<String> ranks = new java.util.HashSet<>();
        for (int rank = 0; rank < 9; rank++) {
            ranks.add(java.text.MessageFormat.format(device.getActivity().getString(R.string.player_chat_hand_rank), rank));
        }
        return ranks;
    }

    /** Takes the first action of the turn not sent yet, in the order call, raise, bet, check, fold, all-in. */
    private void act(TableLayer table, java.util.List<PlayerAction> offered) {
        PlayerAction next = null;
        for (PlayerAction a : new PlayerAction[] { PlayerAction.Call, PlayerAction.Raise, PlayerAction.Bet,
            PlayerAction.Check }) {
            if (next == null && !sent.contains(a) && offered.contains(a)) next = a;
        }
        // fold once the others are sent, then all-in (the slider's end) to close
        if (sent.size() >= 4) next = sent.contains(PlayerAction.Fold) ? PlayerAction.AllIn : PlayerAction.Fold;
        if (next == null) next = offered.contains(PlayerAction.Check) ? PlayerAction.Check : PlayerAction.Call;
        PlayerAction action = next;
        RaiseDialog dialog = field(table, "raiseDialog");
        long[] amount = { 0 };
        onUpdateThread(() -> {
            switch (action) {
            case Call: ((ButtonSprite) field(table, "callButton")).getOnClick().run(); break;
            case Check: ((ButtonSprite) field(table, "checkButton")).getOnClick().run(); break;
            case Fold: ((ButtonSprite) field(table, "foldButton")).getOnClick().run(); break;
            default:
                boolean bet = offered.contains(PlayerAction.Bet);
                ((ButtonSprite) field(table, bet ? "betButton" : "raiseButton")).getOnClick().run();
                if (action == PlayerAction.Raise) {
                    call(dialog, "onFullPotClick");
                } else if (action == PlayerAction.Bet) {
                    call(dialog, "onHalfPotClick");
                } else {
                    // the thumb dragged to the slider's right end
                    Sprite box = field(dialog, "dialogSprite");
                    android.graphics.Rect thumb = dialog.getThumb().getBounds();
                    float x = box.getX() + thumb.centerX(), y = box.getY() + thumb.centerY();
                    dialog.onMotion(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    dialog.onMotion(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 800, y, 0));
                    dialog.onMotion(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 800, y, 0));
                    assertTrue("slider at all-in", dialog.isAllIn());
                }
                amount[0] = dialog.getAmount();
                ((ButtonSprite) field(dialog, "confirmButton")).getOnClick().run();
            }
        });
        if (action == PlayerAction.Raise || action == PlayerAction.Bet) {
            String sentText = action == PlayerAction.Raise ? "raiseToAmount: " : "amount: ";
            assertTrue(action + " of " + amount[0] + " sent", waitForLog("PokerController", sentText + amount[0], 3000));
        }
        sent.add(action);
        if (action == PlayerAction.AllIn) awardsBeforeAllIn = awards;
        pending = action;
    }
}
