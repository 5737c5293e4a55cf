/*
 * Drives a real Table through whole hands dealt from a fixed card order, so every card, pot and
 * stack is known in advance. A fake PlayerDao keeps bankrolls in a map and refuses buy-ins above
 * them. A fake TimerHandler only records scheduled callbacks in the order they were set, so each
 * test moves the table on by firing the oldest pending timer itself. Listeners collect the events
 * the table sends. The tests cover a save and restore in mid hand, a heads-up all-in whose
 * unmatched chips come back, and the minimum first raise.
 */
package com.valvirel.pokermodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirel.pokereval.Card;
import com.valvirel.pokereval.Deck;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerProtobuf.WinnerInfo;
import com.zendedex.poker.common.entity.HandRank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TableTest {

  /**
   * Every table event in arrival order; winners() scans it by type.
   */
  private final List<Event> tableEvents = new ArrayList<Event>();
  private final List<Integer> playerEventTypes = new ArrayList<Integer>();
  /**
   * Bankroll per user id. A user missing here counts as zero, so buyIntoTable refuses any positive
   * amount for them.
   */
  private final Map<Long, Long> bankrolls = new HashMap<Long, Long>();
  /**
   * Pending timers by id, each stored as {callbackId, player id or -1}; the LinkedHashMap keeps
   * insertion order, so fireTimer always takes the oldest.
   */
  private final Map<Long, long[]> timers = new LinkedHashMap<Long, long[]>();
  /**
   * Ids start at 1 and only grow, so an id is never handed out twice.
   */
  private long nextTimerId = 1;

  private final PlayerDao dao = new PlayerDao() {
    public void buyIntoTable(Player player, long tableId, long amount) throws Exception {
      long bankroll = bankrolls.containsKey(player.getUserId()) ? bankrolls.get(player.getUserId()) : 0;
      // The exception is how the table learns that a buy-in failed; in the all-in test the third
      // user has no bankroll and gets the refusal event.
      if (bankroll < amount) {
        throw new Exception("bankroll " + bankroll + " < " + amount);
      }
      bankrolls.put(player.getUserId(), bankroll - amount);
    }
    public void buyIntoTourney(Player player, long tableId, long amount) {}
    public void cashOutOfTable(Player player, long tableId, long amount) {}
    public void creditTourneyWinnings(Player player, long tourneyId, long winnings) {}
  };

  private final TimerHandler timerHandler = new TimerHandler() {
    public long executeLater(Table table, Player player, int callbackId, int delayMillis) {
      // Nothing runs here: the delay is ignored and the callback waits until a test fires it. A
      // timer set with no player stores -1.
      timers.put(nextTimerId, new long[] {callbackId, player == null ? -1 : player.getId()});
      return nextTimerId++;
    }
    public void cancel(Table table, long id) {
      // The restore test relies on this removal: the timer the table scheduled before the save
      // must be gone once the hand ends.
      timers.remove(id);
    }
  };

  /** Fires the oldest pending timer. */
  private void fireTimer(Table table, int expectedCallbackId) {
    // Iterator.next throws NoSuchElementException when nothing is pending, so a step that expects
    // a timer fails loudly.
    long id = timers.keySet().iterator().next();
    long[] timer = timers.remove(id);
    // A different callback id means the table scheduled something other than what the step
    // expects.
    assertEquals(expectedCallbackId, timer[0]);
    // The timer goes back to the table as a TimerItem carrying the table id, the stored player id
    // and the callback id.
    table.executeTimer(new TimerItem(table.getId(), timer[1], (int) timer[0], 0, 0));
  }

  private List<WinnerInfo> winners(int type) {
    List<WinnerInfo> result = new ArrayList<WinnerInfo>();
    for (Event event : tableEvents) {
      if (event.getType() == type) {
        // Each matching event carries its winner data in the winnerInfo extension, one event per
        // pot award.
        result.add(event.getExtension(PokerProtobuf.winnerInfo));
      }
    }
    return result;
  }

  /** A listener that survives the table's save: it keeps the event types it saw. */
  static class TypesListener implements TableListener {
    final List<Integer> types = new ArrayList<Integer>();
    public void onTableChanged(Table t) {}
    public void onPlayerEvent(Table t, Player player, Event event) {}
    public void onTableEvent(Table t, Event event) { types.add(event.getType()); }
  }

  /** A deck dealing the given cards first, then the rest; it never shuffles. */
  private static Deck riggedDeck(String cards) {
    List<Card> order = new ArrayList<Card>();
    for (String s : cards.split(" ")) {
      order.add(Card.valueOf(s));
    }
    // The rest of the full deck follows in createAllCards order, skipping the cards already
    // placed, so every card is still in the deck exactly once.
    for (Card card : Card.createAllCards()) {
      if (!order.contains(card)) {
        order.add(card);
      }
    }
    return new Deck(order.toArray(new Card[0])) {
      @Override
      public void shuffle() {
        // Shuffling only sets topOfDeck back to zero instead of reordering, so every hand is dealt
        // from the same fixed order.
        topOfDeck = 0;
      }
    };
  }

  @Test
  public void restoresFromItsSavedFormMidHandAndPlaysOn() throws Exception {
    Table table = new Table(8, dao, timerHandler);
    table.setListener(new TypesListener());
    // Seat 1 holds aces, seat 0 holds 7-2; the board is K 9 4 J 8.
    table.setDeck(riggedDeck("Ah Ad 7c 2d 3s Ks 9h 4c 5s Jd 6s 8c"));
    bankrolls.put(100L, 1000L);
    bankrolls.put(200L, 1000L);
    // The second argument matches the key in bankrolls, which is what buyIntoTable charges.
    Player dealer = new Player(table.generatePlayerId(), 100);
    Player other = new Player(table.generatePlayerId(), 200);
    table.sit(dealer, 0, 500);
    table.sit(other, 1, 500);
    fireTimer(table, Table.CALLBACK_ID_ADVANCE_TABLE_STATE); // PreFlop: blinds 10/20
    table.raise(dealer, 60);
    table.call(other); // on to the Flop, seat 1 to act

    // The table is written as protobuf bytes and parsed into a new Table built without an id. Play
    // then goes on with that copy, and its getListener() below still returns the TypesListener.
    byte[] saved = table.createMessageLite().toByteArray();
    Table restored = new Table(dao, timerHandler).restoreFrom(PokerProtobuf.TableSF.parseFrom(saved));
    // Equal TableInfo messages mean seats, stacks and state agree before play goes on.
    assertEquals(table.createTableInfo(), restored.createTableInfo());

    restored.check(other);
    restored.check(dealer); // Turn
    restored.bet(other, 100);
    restored.call(dealer); // River
    restored.check(other);
    restored.check(dealer);
    List<Integer> types = ((TypesListener) restored.getListener()).types;
    // The river checks end the betting, and a winner event (63) reaches the restored listener
    // before the showdown timer fires.
    assertTrue(types.contains(63));
    fireTimer(restored, Table.CALLBACK_ID_ADVANCE_TABLE_STATE); // Showdown ends the hand
    PokerProtobuf.TableInfo info = restored.createTableInfo();
    assertEquals(PokerProtobuf.TableState.WaitingForHandStart, info.getTableState());
    // Each side put in 60 preflop and 100 on the turn, a pot of 320. The aces take it: seat 1 ends
    // with 500 - 160 + 320 = 660, and seat 0 keeps 500 - 160 = 340.
    assertEquals(340, info.getSeats(0).getStack());
    assertEquals(660, info.getSeats(1).getStack());
    // The turn timer set before the save was cancelled through its saved id.
    assertEquals(1, timers.size());
    assertEquals(Table.CALLBACK_ID_START_HAND, timers.values().iterator().next()[0]);
  }

  @Test
  public void playsHeadsUpAllInWithSidePotToWinner() {
    Table table = new Table(7, dao, timerHandler);
    table.setListener(new TableListener() {
      public void onTableChanged(Table t) {}
      public void onPlayerEvent(Table t, Player player, Event event) { playerEventTypes.add(event.getType()); }
      public void onTableEvent(Table t, Event event) { tableEvents.add(event); }
    });
    // Dealer is seat 0; seat 1 is dealt first. Seat 1 holds aces, seat 0 holds 7-2, the board
    // (after burns) is K 9 4 J 8.
    table.setDeck(riggedDeck("Ah Ad 7c 2d 3s Ks 9h 4c 5s Jd 6s 8c"));
    bankrolls.put(100L, 5000L);
    bankrolls.put(200L, 400L);
    Player big = new Player(table.generatePlayerId(), 100);
    Player shortStack = new Player(table.generatePlayerId(), 200);
    Player broke = new Player(table.generatePlayerId(), 300);

    table.sit(big, 0, 800);
    table.sit(shortStack, 1, 400);
    table.sit(broke, 2, 400);
    assertEquals(73, tableEvents.get(1).getType()); // waiting for a second player
    assertEquals(76, (int) playerEventTypes.get(playerEventTypes.size() - 1)); // buy-in refused
    // Each buy-in comes out of the bankroll: 5000 - 800 = 4200 and 400 - 400 = 0.
    assertEquals(4200L, (long) bankrolls.get(100L));
    assertEquals(0L, (long) bankrolls.get(200L));

    fireTimer(table, Table.CALLBACK_ID_ADVANCE_TABLE_STATE); // to PreFlop: blinds 10/20
    table.call(shortStack); // not this seat's turn
    assertEquals(77, (int) playerEventTypes.get(playerEventTypes.size() - 1));
    table.allIn(big);
    table.call(shortStack); // a call of more than the stack goes all in

    // Seat 0's unmatched 400 comes back as a pot of its own; the 800 main pot goes to the aces.
    List<WinnerInfo> sidePot = winners(65);
    assertEquals(1, sidePot.size());
    assertEquals(big.getId(), sidePot.get(0).getPlayerInfo().getPlayerId());
    // Seat 0 went all in for 800, seat 1 could match only 400, and that leaves 400 unmatched.
    assertEquals(400, sidePot.get(0).getAmount());
    List<WinnerInfo> main = winners(63);
    assertEquals(1, main.size());
    assertEquals(shortStack.getId(), main.get(0).getPlayerInfo().getPlayerId());
    assertEquals(800, main.get(0).getAmount());
    // The hand rank travels as the HandRank ordinal.
    assertEquals(HandRank.OnePair.ordinal(), main.get(0).getHandRank());
    // The best five cards are the pair of aces with the board's K, J and 9 as kickers.
    assertTrue(main.get(0).getHand().getCardsList().containsAll(Arrays.asList("Ah", "Ad", "Ks", "Jd", "9h")));

    fireTimer(table, Table.CALLBACK_ID_ADVANCE_TABLE_STATE); // Showdown ends the hand
    PokerProtobuf.TableInfo info = table.createTableInfo();
    assertEquals(PokerProtobuf.TableState.WaitingForHandStart, info.getTableState());
    // Seat 0 bought in for 800, lost 800 and got 400 back; seat 1 bought in for 400 and won the
    // 800 main pot.
    assertEquals(400, info.getSeats(0).getStack());
    assertEquals(800, info.getSeats(1).getStack());
    // With the hand over, the oldest pending timer is the one that starts the next hand.
    assertEquals(Table.CALLBACK_ID_START_HAND, timers.values().iterator().next()[0]);
  }

  @Test
  public void firstRaiseIsAtLeastTheBigBlindAndAStackCoveringItMayRaise() {
    Table table = new Table(9, dao, timerHandler);
    final List<Event> playerEvents = new ArrayList<Event>();
    table.setListener(new TableListener() {
      public void onTableChanged(Table t) {}
      public void onPlayerEvent(Table t, Player player, Event event) { playerEvents.add(event); }
      public void onTableEvent(Table t, Event event) {}
    });
    // Lowering the minimum buy-in lets seat 0 sit with only 50.
    table.setMinBuyIn(50);
    bankrolls.put(100L, 1000L);
    bankrolls.put(200L, 1000L);
    Player dealer = new Player(table.generatePlayerId(), 100);
    Player other = new Player(table.generatePlayerId(), 200);
    table.sit(dealer, 0, 50);
    table.sit(other, 1, 500);
    fireTimer(table, Table.CALLBACK_ID_ADVANCE_TABLE_STATE); // PreFlop: blinds 10/20, the dealer acts first
    Event turn = playerEvents.get(playerEvents.size() - 1);
    // Type 49 is the turn prompt, and it carries the turnInfo extension read below.
    assertEquals(49, turn.getType());
    // 40 in the stack and 10 bet cover the minimum raise to 40.
    assertTrue(turn.getExtension(PokerProtobuf.turnInfo).getPossibleActionsList().contains(PokerProtobuf.PlayerAction.Raise));
    table.raise(dealer, 21); // one chip over the big blind
    // The raise to 21 is below the minimum of 40 and is refused with 77, the same event type the
    // all-in test gets for acting out of turn.
    assertEquals(77, playerEvents.get(playerEvents.size() - 1).getType());
  }
}
