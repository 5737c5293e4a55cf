/*
 * Runs one poker table: who sits where, how a hand moves from dealing to showdown, and how each
 * betting round checks and applies player actions. Player actions arrive through the public
 * TableInterface methods. Timed steps arrive through executeTimer with a callback id, and
 * executeLater keeps at most one pending timer per id. A hand flows startHand → dealHoleCards →
 * advanceTableState through PreFlop, Flop, Turn, River and Showdown to endHand. Inside each
 * street, startBettingRound → startTurn → an action → nextTurn repeats until endBettingRound or a
 * last-player win takes over. The seats array, pots, callAmount, actingSeatIdx and tableState are
 * shared by all of these steps; the listener and PlayerDao receive every event and money movement.
 * createMessageLite and restoreFrom save and load that state as a TableSF protobuf message.
 */
package com.valvirel.pokermodel;

import com.google.protobuf.ByteString;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.Protobufable;
import com.zendedex.mp.common.SerializationUtils;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerProtobuf.AllInInfo;
import com.zendedex.poker.common.PokerProtobuf.BetInfo;
import com.zendedex.poker.common.PokerProtobuf.BlindInfo;
import com.zendedex.poker.common.PokerProtobuf.BlindLevel;
import com.zendedex.poker.common.PokerProtobuf.BuyInInfo;
import com.zendedex.poker.common.PokerProtobuf.CallInfo;
import com.zendedex.poker.common.PokerProtobuf.CardSF;
import com.zendedex.poker.common.PokerProtobuf.CardsInfo;
import com.zendedex.poker.common.PokerProtobuf.PlayerAction;
import com.zendedex.poker.common.PokerProtobuf.PlayerAndSeat;
import com.zendedex.poker.common.PokerProtobuf.PlayerInfo;
import com.zendedex.poker.common.PokerProtobuf.PocketCardsInfo;
import com.zendedex.poker.common.PokerProtobuf.RaiseInfo;
import com.zendedex.poker.common.PokerProtobuf.RoundStartInfo;
import com.zendedex.poker.common.PokerProtobuf.SeatInfo;
import com.zendedex.poker.common.PokerProtobuf.SeatSF;
import com.zendedex.poker.common.PokerProtobuf.SitAndGoInfo;
import com.zendedex.poker.common.PokerProtobuf.TableInfo;
import com.zendedex.poker.common.PokerProtobuf.TableSF;
import com.zendedex.poker.common.PokerProtobuf.TableState;
import com.zendedex.poker.common.PokerProtobuf.TurnInfo;
import com.zendedex.poker.common.PokerProtobuf.TurnTimeoutInfo;
import com.zendedex.poker.common.PokerProtobuf.WinnerInfo;
import com.zendedex.poker.common.entity.HandRank;
import com.valvirel.pokereval.Card;
import com.valvirel.pokereval.Deck;
import com.valvirel.pokereval.Hand;
import com.valvirel.pokereval.HandEvaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Besides playing hands, this class supplies the TableInfo view sent to clients and the TableSF
 * snapshot used to persist a table.
 */
public class Table implements Protobufable<TableSF>, TableInterface {

    public static final long INVALID_TABLE_ID = -1;

    public static final int MAX_SEATS = 9;

    /**
     * Turn timeouts in milliseconds. isFastTable compares playerTimeoutMillis with the fast value,
     * so the fast flag is derived from the timeout rather than stored separately.
     */
    public static final int PLAYER_TURN_TIMEOUT_FAST = 10_000;
    public static final int PLAYER_TURN_TIMEOUT_NORMAL = 20_000;

    /**
     * 4 × 60 × 1000 = 240,000 ms between big-blind doublings at sit-and-go tables, unless
     * setSitAndGoTimeBetweenBlindLevels changes it.
     */
    static final long DEFAULT_MILLIS_BETWEEN_BLIND_LEVELS = 4 * 60 * 1000;
    /**
     * Prize-pool shares for places 1, 2 and 3, read at index place − 1 by creditTourneyWinnings;
     * places beyond the array length win nothing.
     */
    static final double SIT_AND_GO_WIN_PCT[] = new double[] { .50, .30, .20 };

    /**
     * Callback ids double as indexes into externalTimerIds, so every id must be between 1 and
     * CALLBACK_MAX_ID.
     */
    static final int CALLBACK_ID_ADVANCE_TABLE_STATE = 1;
    static final int CALLBACK_ID_START_HAND = 2;
    static final int CALLBACK_ID_TURN_TIMEOUT = 3;

    /**
     * Must equal the largest callback id: externalTimerIds is sized CALLBACK_MAX_ID + 1 = 4, and
     * slot 0 stays unused.
     */
    static final int CALLBACK_MAX_ID = 3;

    static final int START_HAND_TIMEOUT = 5_000; // 5 seconds
    static final int DELAY_PER_WINNER_TIMEOUT = 5_000; // 5 seconds
    static final int DELAY_AFTER_POCKET_DEAL = 5_000;
    /**
     * onTurnTimeout stands a player up on the third consecutive timeout; any accepted action
     * resets the count.
     */
    static final int MAX_CONSECUTIVE_TURN_TIMEOUTS = 3;

    private long id;
    /**
     * Starts at 1 and is saved in the snapshot, so ids handed out after a restore keep increasing
     * instead of repeating.
     */
    private long nextPlayerId = 1;
    /**
     * The array index is the seat position used for dealer rotation and turn order; null marks an
     * empty seat.
     */
    private Seat seats[] = new Seat[MAX_SEATS];
    /**
     * Caps how many seats may be occupied, not which indexes are used; sitCommon accepts any free
     * index below seats.length.
     */
    private int maxPlayers = MAX_SEATS;
    private long bigBlind = 20;
    /**
     * Both buy-in limits are computed once from the default big blind of 20, giving 400 and 800; a
     * later setBigBlind does not change them.
     */
    private long minBuyIn = bigBlind * 20;
    private long maxBuyIn = bigBlind * 40;
    private int playerTimeoutMillis = PLAYER_TURN_TIMEOUT_NORMAL;
    private int startHandDelayMillis = START_HAND_TIMEOUT;
    private int delayPerWinnerMillis = DELAY_PER_WINNER_TIMEOUT;
    private int delayAfterPocketDeal = DELAY_AFTER_POCKET_DEAL;

    private boolean hasAtLeastOneHandBeenStarted = false;

    private Deck deck = new Deck();

    /**
     * Slots 0–2 hold the flop, 3 the turn and 4 the river, with null meaning not yet dealt.
     * getCommunityCardStrs and evaluateHand work out the street from which slots are null.
     */
    private Card[] communityCards = new Card[5];
    /**
     * The total bet every seat must reach this round, not the extra chips needed; for example, 60
     * after a raise to 60.
     */
    private long callAmount;
    /**
     * Size of the latest increase in callAmount. It sets the minimum raise, and a value of 0 means
     * no bet yet, so the big blind is used instead.
     */
    private long lastBetOrRaiseAmount = 0;

    /**
     * Stays null until the first hand starts; getPotAmounts and createTableInfo both check for
     * null.
     */
    private Pots pots = null;
    /**
     * −1 before the first hand, so the first rotateDealer scans from seat 0.
     */
    private int dealerSeatIdx = -1;
    /**
     * −1 means nobody can act; startTurn treats that as the end of the betting round.
     */
    private int actingSeatIdx = -1;

    // player who made last bet or raise (for determining implicit show hands)
    private Seat lastAggressorThisRound = null;

    /**
     * Used by notifyPlayerOfTurnTimerIfNecessary to tell a returning player how much of the
     * current turn is left.
     */
    private long lastTurnTimerStartedAt = 0;

    private TableState tableState;

    /**
     * These transient collaborators are not part of createMessageLite. restoreFrom leaves whatever
     * this instance already holds, so they must be set before a restored table is used.
     */
    private transient PlayerDao playerDao;
    private transient TimerHandler timerHandler;
    /**
     * Every notify method calls through this listener, so it must be set before any sit, action or
     * timer. The snapshot stores it as Java-serialized bytes.
     */
    private TableListener tableListener = null;

    // indexed by callback id
    private long externalTimerIds[] = new long[CALLBACK_MAX_ID + 1];

    private boolean privateTable = false;

    /**
     * A non-null builder marks a sit-and-go table. It is updated in place and copied into
     * TableInfo and TableSF messages.
     */
    private PokerProtobuf.SitAndGoInfo.Builder sitAndGoInfo = null;

    // if non-null, use this provider for time
    private transient TestTimeProvider testTimeProvider = null;

    /**
     * Every other constructor ends here, so each new table starts in WaitingForHandStart with no
     * listener set.
     */
    public Table(PlayerDao playerDao, TimerHandler timer) {
        this.tableState = TableState.WaitingForHandStart;
        this.playerDao = playerDao;
        this.timerHandler = timer;
    }

    public Table(long id, PlayerDao playerDao, TimerHandler timer) {
        this(playerDao, timer);
        setId(id);
    }

    public Table(long id, PlayerDao playerDao) {
        this(playerDao, null);
        setId(id);
    }

    public Table(long id) {
        this((PlayerDao) null, null);
        setId(id);
    }

    public Table() {
        this((PlayerDao) null, null);
    }

    public void setId(long id) {
        this.id = id;
    }

    Deck getDeck() {
        return deck;
    }

    void setDeck(Deck deck) {
        this.deck = deck;
    }

    TableState getTableState() {
        return tableState;
    }

    boolean isSeatStanding(int seat) {
        return seats[seat].isStanding();
    }

    Seat getSeat(int seat) {
        return seats[seat];
    }

    /**
     * The package-level force* setters and getters write or read seat and table state directly,
     * with no validation and no events.
     */
    void forceSeatFolded(int seat) {
        seats[seat].setFolded(true);
    }

    void forceSeatAllIn(int seat) {
        seats[seat].setAllIn(true);
    }

    void forceCallAmount(long callAmount) {
        this.callAmount = callAmount;
    }

    void forceSeatStack(int seat, long stack) {
        seats[seat].setStack(stack);
    }

    void forceSeatTurnTimeoutCounter(int seat, int count) {
        seats[seat].setTurnTimeoutCount(count);
    }

    int getSeatTurnTimeoutCounter(int seat) {
        return seats[seat].getTurnTimeoutCount();
    }

    /**
     * Showdown is neither playing nor waiting, so players who sit now are not marked sitting out,
     * and sitCommon does not start a hand automatically.
     */
    public void holdTableWhileSeating() {
        tableState = TableState.Showdown;
    }

    /**
     * Returns to WaitingForHandStart so the next successful sit can trigger startHand once enough
     * players are seated.
     */
    public void releaseTableForFinalSeating() {
        tableState = TableState.WaitingForHandStart;
    }

    void forceHasAtLeastOneHandBeenStarted(boolean hasAtLeastOneHandBeenStarted) {
        this.hasAtLeastOneHandBeenStarted = hasAtLeastOneHandBeenStarted;
    }

    int getDealerSeatIdx() {
        return dealerSeatIdx;
    }

    void setLastTurnTimerStartedAt(long millis) {
        this.lastTurnTimerStartedAt = millis;
    }

    Pots getPots() {
        return pots;
    }

    /**
     * Includes standing players whose seats have not yet been vacated; order follows seat index.
     */
    public List<Player> getSeatedPlayers() {
        List<Player> players = new ArrayList<Player>();
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] != null) {
                players.add(seats[i].getPlayer());
            }
        }
        return players;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Post-increment: returns the current value and then advances it, so the first id is 1.
     */
    public long generatePlayerId() {
        // just incrementing so we cannot have duplicate player ids at a table
        return nextPlayerId++;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    /**
     * Counts standing-but-not-yet-vacated seats as taken, while sitCommon's capacity check leaves
     * them out.
     */
    public boolean isSeatAvailable() {
        return getNumSeatsOccupied() < maxPlayers;
    }

    public long getBigBlind() {
        return bigBlind;
    }

    @Override
    public void setBigBlind(long bigBlind) {
        this.bigBlind = bigBlind;
    }

    public long getMinBuyIn() {
        return minBuyIn;
    }

    @Override
    public void setMinBuyIn(long minBuyIn) {
        this.minBuyIn = minBuyIn;
    }

    public long getMaxBuyIn() {
        return maxBuyIn;
    }

    @Override
    public void setMaxBuyIn(long maxBuyIn) {
        this.maxBuyIn = maxBuyIn;
    }

    public boolean isFastTable() {
        return playerTimeoutMillis == PLAYER_TURN_TIMEOUT_FAST;
    }

    @Override
    public void setFastTable(boolean isFast) {
        playerTimeoutMillis = isFast ? PLAYER_TURN_TIMEOUT_FAST : PLAYER_TURN_TIMEOUT_NORMAL;
    }

    public boolean isPrivateTable() {
        return privateTable;
    }

    public void setPrivateTable(boolean privateTable) {
        this.privateTable = privateTable;
    }

    public boolean isSitAndGoTable() {
        return sitAndGoInfo != null;
    }

    /**
     * Passing true always builds a new builder, which also resets any tourney progress. Passing
     * false turns the table back into a regular table.
     */
    public void setSitAndGoTable(boolean isSitAndGoTable) {
        if (isSitAndGoTable) {
            this.sitAndGoInfo = SitAndGoInfo.newBuilder().setLastBlindLevelIncreaseMillis(0).setIsTourneyOver(false)
                    .setMillisBetweenBlindLevels(DEFAULT_MILLIS_BETWEEN_BLIND_LEVELS);
        } else {
            this.sitAndGoInfo = null;
        }
    }

    /**
     * Only changes the interval; the time of the last increase is left as it was.
     */
    public void setSitAndGoTimeBetweenBlindLevels(long millisBetweenBlindLevels) {
        if (sitAndGoInfo == null) {
            throw new IllegalStateException("Not a Sit and Go table");
        }
        sitAndGoInfo.setMillisBetweenBlindLevels(millisBetweenBlindLevels);
    }

    /**
     * Returns true for tables that are not sit-and-go, so endHand's check only stops scheduling on
     * a finished tourney.
     */
    public boolean isSitAndGoTourneyOver() {
        return sitAndGoInfo == null || sitAndGoInfo.getIsTourneyOver();
    }

    public boolean hasSitAndGoTourneyStarted() {
        return sitAndGoInfo != null && sitAndGoInfo.getIsTourneyStarted();
    }

    /**
     * All blind-level timing reads the clock through here, so setCurrentTimeMillis can freeze it
     * at a fixed value.
     */
    private long getCurrentTimeMillis() {
        return testTimeProvider == null ? System.currentTimeMillis() : testTimeProvider.currentMillis;
    }

    /**
     * Each call replaces the provider; time then stays at this value until the next call.
     */
    public void setCurrentTimeMillis(long millis) {
        this.testTimeProvider = new TestTimeProvider(millis);
    }

    public void setPlayerDao(PlayerDao playerDao) {
        this.playerDao = playerDao;
    }

    @Override
    public void setDelayPerWinnerMillis(int delayPerWinnerMillis) {
        this.delayPerWinnerMillis = delayPerWinnerMillis;
    }

    @Override
    public void setStartHandDelayMillis(int startHandDelayMillis) {
        this.startHandDelayMillis = startHandDelayMillis;
    }

    @Override
    public void setDelayAfterPocketDeal(int delayAfterPocketDeal) {
        this.delayAfterPocketDeal = delayAfterPocketDeal;
    }

    @Override
    public TimerHandler getTimerHandler() {
        return timerHandler;
    }

    @Override
    public void setTimerHandler(TimerHandler timerHandler) {
        this.timerHandler = timerHandler;
    }

    public TableListener getListener() {
        return tableListener;
    }

    @Override
    public void setListener(TableListener tableListener) {
        this.tableListener = tableListener;
    }

    /**
     * Counts dealt cards from the highest filled slot. After the flop, [4] and [3] are null and
     * [0] is set, so size is 3; before the flop the size is 0.
     */
    private String[] getCommunityCardStrs() {
        int size = (null != communityCards[4]) ? 5 : ((null != communityCards[3]) ? 4 : ((null != communityCards[0]) ? 3
                : 0));
        String[] cards = new String[size];

        for (int i = 0; i < size; i++) {
            cards[i] = communityCards[i].toString();
        }
        return cards;
    }

    /**
     * Returns pot amounts in list order, matching the pot indexes used in winner events.
     */
    private List<Long> getPotAmounts() {
        if (null == pots) {
            return null;
        }
        List<Pot> potList = pots.getPots();
        List<Long> list = new ArrayList<Long>(potList.size());
        for (int i = 0; i < potList.size(); i++) {
            list.add(potList.get(i).getAmount());
        }

        return list;
    }

    /**
     * Matches with Player.equals, while findPlayerSeat and findSeatedPlayerById match by player
     * id.
     */
    private int findPlayerSeatIdx(Player player) {
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] == null) {
                continue;
            }

            if (seats[i].getPlayer().equals(player)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first seat whose player has this id, including a seat that is standing but not
     * yet vacated.
     */
    public Seat findPlayerSeat(long playerId) {
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] == null) {
                continue;
            }

            if (seats[i].getPlayer().getId() == playerId) {
                return seats[i];
            }
        }
        return null;
    }

    public Player findSeatedPlayerById(long playerId) {
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] == null) {
                continue;
            }

            if (seats[i].getPlayer().getId() == playerId) {
                return seats[i].getPlayer();
            }
        }
        return null;
    }

    /**
     * Counts every non-null seat; the next method leaves out seats flagged as standing.
     */
    public int getNumSeatsOccupied() {
        int count = 0;
        for (Seat seat : seats) {
            if (seat != null) {
                count++;
            }
        }
        return count;
    }

    private int getNumSeatsOccupiedNotPendingStand() {
        int count = 0;
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] != null && !seats[i].isStanding()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cancels all three timers first so no callback from the previous hand fires into this one.
     * Resetting the board and actor happens before seats are cleared and reset.
     */
    private void startHand() {
        cancelTurnTimeout();
        cancelAdvanceTableStateTimer();
        cancelStartHandTimer();

        communityCards = new Card[5];
        actingSeatIdx = -1;
        // Vacating broke and standing seats must come before the player count and before Pots is
        // built, so departed seats take no part in the new hand.
        unseatBrokeAndStandingPlayers();
        for (Seat seat : seats) {
            if (seat != null) {
                seat.startHand();
            }
        }
        // With fewer than two seats, the table stays in its current state and no timer is set; a
        // later sit while waiting can start a hand.
        if (getNumSeatsOccupiedNotPendingStand() < 2) {
            notifyTable(EventUtils.buildEvent(73));
            return;
        }

        // A new Pots is built from the seats that remain after unseating, before any blind is
        // posted.
        pots = new Pots(seats);

        // rotate dealer button
        rotateDealer();

        // rotateDealer returns −1 only when no seat is eligible, which the two-player check above
        // should rule out.
        if (dealerSeatIdx < 0) {
            throw new RuntimeException("No players - shouldn't happen");
        }

        // Runs before any blinds are posted, so a big blind doubled here applies to this hand's
        // blinds in startBettingRound.
        if (isSitAndGoTable()) {
            startHandAtSitAndGo();
        }

        hasAtLeastOneHandBeenStarted = true;
        // The state becomes DealHoleCards before cards are dealt. From then on isPlaying is true,
        // so anyone who sits down joins as sitting out.
        tableState = TableState.DealHoleCards;

        notifyTableOnHandStart();

        deck.shuffle();
        dealHoleCards();
        notifyTableChanged();
        // After this delay, the advance callback moves DealHoleCards to PreFlop and starts the
        // first betting round.
        executeLater(null, CALLBACK_ID_ADVANCE_TABLE_STATE, delayAfterPocketDeal);
    }

    /**
     * Handles sit-and-go blind timing at each hand start. For example, with 240,000 ms between
     * levels, the last increase at 0 and a hand starting at 250,000: 250,000 ≥ 240,000, so the big
     * blind goes from 20 to 40 and the clock resets to 250,000.
     */
    private void startHandAtSitAndGo() {
        // The first hand charges every seated player minBuyIn through buyIntoTourney and starts
        // the blind clock; playerDao must be set.
        if (!hasSitAndGoTourneyStarted()) {
            sitAndGoInfo.setIsTourneyStarted(true);
            for (Seat seat : seats) {
                if (seat == null) {
                    continue;
                }
                playerDao.buyIntoTourney(seat.getPlayer(), id, minBuyIn);
            }
            sitAndGoInfo.setLastBlindLevelIncreaseMillis(getCurrentTimeMillis());
            notifyTableOnBlindLevelChange(sitAndGoInfo.getMillisBetweenBlindLevels());

        } else {
            long millisSinceLastBlindLevel = getCurrentTimeMillis() - sitAndGoInfo.getLastBlindLevelIncreaseMillis();
            long millisBetweenBlindLevels = sitAndGoInfo.getMillisBetweenBlindLevels();
            // At most one doubling happens per hand start, even if several intervals have passed
            // since the last increase.
            if (millisSinceLastBlindLevel >= millisBetweenBlindLevels) {
                sitAndGoInfo.setLastBlindLevelIncreaseMillis(getCurrentTimeMillis());
                setBigBlind(getBigBlind() * 2);
                notifyTableOnBlindLevelChange(millisBetweenBlindLevels);
            }
        }
    }

    /**
     * Cancels any pending timer with the same callback id before scheduling a new one, so each id
     * has at most one live timer. The id returned by timerHandler is kept for later cancellation.
     */
    private void executeLater(Player player, int callbackId, int millis) {
        cancelTimer(callbackId);
        externalTimerIds[callbackId] = timerHandler.executeLater(this, player, callbackId, millis);
    }

    /**
     * A stored id of 0 means nothing is pending; after cancelling, the slot goes back to 0 so a
     * second cancel does nothing.
     */
    private void cancelTimer(int callbackId) {
        Long timerId = externalTimerIds[callbackId];
        if (timerId != 0) {
            timerHandler.cancel(this, timerId);
            externalTimerIds[callbackId] = 0;
        }
    }

    // blind is either the big blind or the small blind (half of the big blind)
    private void postBlind(int seatIdx, PlayerAction action, long blind) {
        // Seats are looked up by index; the caller must pass an occupied seat.
        Seat seat = seats[seatIdx];

        if (seat.getBet() > 0) {
            // in case we get here twice on preflop
            return;
        }
        // Decided from the requested amount before a short stack can lower it, so a short big
        // blind is still reported as a big blind.
        boolean isBigBlind = (blind == bigBlind);

        long playerStack = seat.getStack();
        // A stack that cannot cover the blind goes in whole. The seat becomes all in and is marked
        // as acted. For example, with stack 15 and big blind 20, the bet is 15, the blind event
        // says 15, and the all-in event reports 15 from the stack read before the bet.
        if (playerStack <= blind) {
            seat.addToBet(playerStack);

            seat.setLastAction(PlayerAction.AllIn);
            seat.setAllIn(true);
            seat.setActedInRound();
            blind = playerStack;
        } else {
            seat.addToBet(blind);
            seat.setLastAction(action);
        }

        if (isBigBlind) {
            notifyTableOnBigBlind(seat, blind);
        } else {
            notifyTableOnSmallBlind(seat, blind);
        }

        if (seat.isAllIn()) {
            notifyTableOnAllIn(seat, playerStack);
        }
    }

    private long getTotalBets() {
        long totalBets = 0;
        for (Seat seat : seats) {
            if (seat != null) {
                totalBets += seat.getBet();
            }
        }
        return totalBets;
    }

    /**
     * All chips must already be paid out, with pots and seat bets both at 0; otherwise it throws.
     * It then resets the hand state and clears broke and standing seats.
     */
    private void endHand() {
        if (pots.getTotalAmount() != 0 || getTotalBets() != 0) {
            throw new IllegalStateException("Invalid endHand state. Pots=" + pots.getTotalAmount() + " bets="
                    + getTotalBets());
        }
        tableState = TableState.WaitingForHandStart;
        actingSeatIdx = -1;
        cancelTurnTimeout();
        cancelAdvanceTableStateTimer();
        // Seats vacated here come out of the old pots, and the new Pots below is built from
        // whoever is left.
        unseatBrokeAndStandingPlayers();
        pots = new Pots(seats);
        lastAggressorThisRound = null;

        notifyTableChanged();

        // When a sit-and-go tourney has finished, no next hand is scheduled, and the table stays
        // in WaitingForHandStart.
        if (isSitAndGoTable() && isSitAndGoTourneyOver()) {
            // tourney over
        } else {
            executeLater(null, CALLBACK_ID_START_HAND, startHandDelayMillis);
        }
    }

    /**
     * Deals two cards to each occupied seat, starting left of the dealer. The loop visits all nine
     * indexes once, wrapping with modulo and ending on the dealer seat.
     */
    private void dealHoleCards() {
        int idx = dealerSeatIdx;
        for (int i = seats.length; i > 0; i--) {
            idx = ++idx % seats.length;
            Seat seat = seats[idx];
            if (seat == null) {
                continue;
            }

            Card[] cards = new Card[2];
            cards[0] = deck.draw();
            cards[1] = deck.draw();
            seat.setCards(cards);

            cards[0].toString();
            cards[1].toString();

            notifyPlayerOnPocketDeal(seat);
        }
    }

    /**
     * Cancels timers, then moves one step along the hand's state machine. Each deal method sets
     * its own new state before starting betting. Showdown goes to endHand, and WaitingForHandStart
     * is rejected.
     */
    private void advanceTableState() {
        cancelTurnTimeout();
        cancelAdvanceTableStateTimer();

        if (tableState == TableState.WaitingForHandStart) {
            throw new IllegalStateException("Should not be WaitingForHandStart on advanceTableState()");
        } else if (tableState == TableState.DealHoleCards) {
            tableState = TableState.PreFlop;
            startBettingRound();
        } else if (tableState == TableState.PreFlop) {
            dealFlop();
        } else if (tableState == TableState.Flop) {
            dealTurn();
        } else if (tableState == TableState.Turn) {
            dealRiver();
        } else if (tableState == TableState.River) {
            determineWinners();
        } else if (tableState == TableState.Showdown) {
            endHand();
        } else {
            throw new RuntimeException("Unknown state " + tableState);
        }
    }

    /**
     * One card is drawn and discarded before the three flop cards; dealTurn and dealRiver do the
     * same before their single card.
     */
    private void dealFlop() {
        tableState = TableState.Flop;
        deck.draw();

        Card[] cards = new Card[3];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = deck.draw();
            communityCards[i] = cards[i];
        }

        notifyTableOnFlop(cards);
        startBettingRound();
    }

    private void dealTurn() {
        tableState = TableState.Turn;
        deck.draw();

        Card card = deck.draw();
        communityCards[3] = card;

        notifyTableOnTurn(card);
        startBettingRound();
    }

    private void dealRiver() {
        tableState = TableState.River;
        deck.draw();

        Card card = deck.draw();
        communityCards[4] = card;

        notifyTableOnRiver(card);
        startBettingRound();
    }

    /**
     * Collects the last bets into pots and moves to Showdown. Every live hand is evaluated, then
     * each pot is settled on its own: find the best hand, reveal hands in order, and split the
     * chips.
     */
    private void determineWinners() {
        pots.collectBets();
        tableState = TableState.Showdown;
        actingSeatIdx = -1;

        notifyTableOnShowdown();

        for (int i = 0; i < seats.length; i++) {
            Seat seat = seats[i];
            if (seat != null && !seat.isFolded() && !seat.isSittingOut()) {
                seat.setHandEvaluation(evaluateHand(seat));
            }
        }

        // If the last aggressor folded, showing starts from the seat left of the dealer instead.
        if (lastAggressorThisRound != null && lastAggressorThisRound.isFolded()) {
            // aggressor mucked
            lastAggressorThisRound = null;
        }

        int potNum = -1;
        int numWins = 0;
        for (Pot pot : pots.getPots()) {
            ++potNum;
            // The contributors are copied and the amount is read before the pot is zeroed, and
            // only these local values are used afterwards.
            Collection<Seat> contributors = new ArrayList<Seat>(pot.getContributors());
            long potAmount = pot.getAmount();
            pot.zeroPot();

            // By showdown, awardSingleContributorPots should already have paid any pot with one
            // contributor, so fewer than two is treated as an invalid state.
            if (contributors.size() <= 1) {
                throw new IllegalStateException("Zero or one contributors to pot in winner calc");
            }

            // Find winners (a lower evaluation value is a stronger hand)
            HandEvaluation bestEval = null;
            int winningHands = 0;
            // A lower value wins, and ties are counted. For example, values 300, 150, 150 give
            // best 300 with count 1, then 150 with count 1, then a tie making count 2. Folded
            // contributors are skipped.
            for (Seat seat : contributors) {
                if (seat.isFolded()) {
                    continue;
                }

                HandEvaluation eval = seat.getHandEvaluation();
                if (bestEval != null && eval.value >= bestEval.value) {
                    if (eval.value == bestEval.value) {
                        ++winningHands;
                    }
                    continue;
                }
                bestEval = eval;
                winningHands = 1;
            }
            // Adds up winners across all pots; the total sets how long the showdown pause lasts.
            numWins += winningHands;

            // Prepare to show up until a winning hand is encountered
            boolean winnerHasShown = false;

            // show hands from the 'pile of contributors' in clockwise order
            // starting from last aggressor
            List<Seat> seatsClockWiseStartingLastAggessor = new ArrayList<Seat>();
            // The last aggressor shows first if it contributed to this pot. The rest follow
            // clockwise from the dealer's left, with no repeats and no folded or non-contributing
            // seats.
            if (contributors.contains(lastAggressorThisRound)) {
                seatsClockWiseStartingLastAggessor.add(lastAggressorThisRound);
            }

            int rotIdx = dealerSeatIdx;
            for (int i = seats.length; i > 0; i--) {
                rotIdx = ++rotIdx % seats.length;
                Seat seat = seats[rotIdx];
                if (seat != null && !seatsClockWiseStartingLastAggessor.contains(seat)
                        && contributors.contains(seat) && !seat.isFolded()) {
                    seatsClockWiseStartingLastAggessor.add(seat);
                }
            }

            // Hands are revealed in that order until a winner of this pot has shown. After that,
            // losing hands stay hidden unless all in. For example, with A losing, B winning and C
            // losing and not all in, A and B show and C does not. A hand already face up is not
            // announced again.
            for (Seat seat : seatsClockWiseStartingLastAggessor) {
                boolean winnerThisPot = seat.getHandEvaluation().value == bestEval.value;

                if (winnerHasShown && !winnerThisPot && !seat.isAllIn()) {
                    continue;
                }

                if (!seat.areCardsFaceUp()) {
                    seat.setCardsFaceUp(true);
                    notifyTableOnShowHand(seat);
                }

                winnerHasShown |= winnerThisPot;
            }

            // Integer split, with leftover chips given one each to winners earliest in show order.
            // For example, pot 101 with 2 winners gives payout 50 and remainder 1, so the first
            // winner gets 51 and the second 50.
            long payout = potAmount / winningHands;
            long remainder = potAmount % winningHands;

            int actualWinners = 0;
            for (Seat seat : seatsClockWiseStartingLastAggessor) {
                HandEvaluation eval = seat.getHandEvaluation();

                if (eval.value == bestEval.value) {
                    long playerPayout = payout;
                    if (remainder > 0) {
                        playerPayout++;
                        remainder--;
                    }
                    seat.addToStack(playerPayout);
                    HandRank handRank = Hand.getHandRank(eval.value);
                    notifyTableOnWinningPlayer(seat, potNum, playerPayout, eval.eligibleHand.toStringArray(), handRank);
                    ++actualWinners;
                }
            }
            // The winners paid from the ordered list must match the count from the first pass. A
            // tied winner missing from that list would throw here.
            if (actualWinners != winningHands) {
                throw new IllegalStateException("Awarded winners: " + actualWinners + " != " + winningHands);
            }
        }

        cancelTurnTimeout();
        // For example, 3 winners across all pots × 5,000 gives 15,000 ms before advancing from
        // Showdown to endHand.
        executeLater(null, CALLBACK_ID_ADVANCE_TABLE_STATE, numWins * delayPerWinnerMillis);
    }

    /**
     * Resets per-round aggression and starts each live seat's round. It posts owed and regular
     * blinds on preflop, sets the first actor and callAmount, then starts the first turn.
     */
    private void startBettingRound() {
        cancelTurnTimeout();
        lastBetOrRaiseAmount = 0;
        lastAggressorThisRound = null;

        boolean isPreFlop = tableState == TableState.PreFlop;
        for (Seat seat : seats) {
            if (seat != null && !seat.isFolded() && !seat.isSittingOut()) {
                seat.startRound();

                // A player who joined after the first hand posts an owed big blind first.
                // postBlind's existing-bet check then stops that seat being charged again if it
                // also lands on a blind position.
                if (seat.owesBigBlind() && isPreFlop) {
                    postBlind(findPlayerSeatIdx(seat.getPlayer()), PlayerAction.BigBlind, bigBlind);
                    seat.setOwesBigBlind(false);
                }

            }
        }

        if (isPreFlop) {
            int sbIdx;
            // Heads-up, the dealer posts the small blind; otherwise the first eligible seat after
            // the dealer does. Blind seat choice includes all-in seats.
            if (getNumSeatsOccupiedNotPendingStand() == 2) {
                sbIdx = dealerSeatIdx;
            } else {
                sbIdx = getNextEligibleSeatIdx(dealerSeatIdx, true);
            }
            postBlind(sbIdx, PlayerAction.SmallBlind, bigBlind / 2);

            int bbIdx = getNextEligibleSeatIdx(sbIdx, true);
            postBlind(bbIdx, PlayerAction.BigBlind, bigBlind);
            // after big blind
            actingSeatIdx = bbIdx;
            // The first actor is found by rotating from the big blind, so preflop action starts to
            // its left. Postflop it starts left of the dealer with nothing to call.
            callAmount = bigBlind;
        } else {
            // first person clockwise from button
            actingSeatIdx = dealerSeatIdx;
            callAmount = 0;
        }
        // All-in, folded and sitting-out seats are skipped. With none left the result is −1, which
        // startTurn treats as the end of the round.
        rotateToNextActiveSeat();

        notifyTableOnRoundStart(tableState);
        startTurn();
    }

    /**
     * Bets must be collected into pots before single-contributor pots are paid and hands are
     * revealed, and all of that happens before the next street is dealt.
     */
    private void endBettingRound() {
        cancelTurnTimeout();
        pots.collectBets();
        awardSingleContributorPots();
        showPocketCardsIfZeroOrOneNonAllInRemaining();
        advanceTableState();
    }

    /**
     * Skipped on the river because determineWinners reveals hands there. For example, with 3 live
     * players of whom 2 are all in, 3 − 2 = 1 ≤ 1, so every unrevealed live hand is shown
     * clockwise from the dealer's left.
     */
    private void showPocketCardsIfZeroOrOneNonAllInRemaining() {
        if (tableState == TableState.River) {
            return;
        }

        int playersRemaining = 0;
        int playersWithZeroChips = 0;
        for (Seat seat : seats) {
            if (seat != null && !seat.isFolded() && !seat.isSittingOut()) {
                playersRemaining++;
                if (seat.isAllIn()) {
                    playersWithZeroChips++;
                }
            }
        }

        if (playersRemaining == 1) {
            // only one winner, cards are face down
        } else if (playersRemaining - playersWithZeroChips <= 1) {
            // everyone (except potentially one) is all in -- must show cards
            // if not already
            int idx = dealerSeatIdx;
            for (int i = seats.length; i > 0; i--) {
                idx = ++idx % seats.length;
                Seat seat = seats[idx];
                if (seat != null && !seat.isFolded() && !seat.isSittingOut()) {
                    if (!seat.areCardsFaceUp()) {
                        seat.setCardsFaceUp(true);
                    } else {
                        continue;
                    }
                    notifyTableOnShowHand(seat);
                }
            }
        }
    }

    /**
     * The order of checks matters: first a lone remaining player ends the hand, then a finished
     * round or no possible actor ends the round, and only otherwise is the acting player prompted
     * and timed.
     */
    private void startTurn() {

        if (checkForLastRemainingUnfoldedPlayer()) {
            return;
        }

        if (pots.didAllPlayersActEqually() || actingSeatIdx == -1) {
            // all players all-in, all active players have acted equally, or no actor possible
            endBettingRound();
            return;
        }

        awardSingleContributorPots();
        Seat seat = seats[actingSeatIdx];
        if (seat == null) {
            // seat was vacated by mucking since folding last round
            return;
        }
        Player player = seat.getPlayer();
        notifyPlayerOnTheirTurn(seat, player);
        notifyTableOnStartTurnTimer();
        // The timer carries the player, so executeTimer can find the seat when it fires and
        // ignores the timeout if that player is no longer seated.
        executeLater(player, CALLBACK_ID_TURN_TIMEOUT, playerTimeoutMillis);
    }

    /**
     * Counts only seats that are neither sitting out nor standing. It returns true when it has
     * taken over the hand flow by ending the hand or declaring the last player the winner, so
     * callers must stop.
     */
    private boolean checkForLastRemainingUnfoldedPlayer() {
        PlayerCounts counts = getPlayerCounts();
        int notFolded = counts.numPlaying - counts.numFolded;
        if (notFolded <= 0) {
            endHand();
            return true;
        } else if (notFolded == 1) {
            declareLastRemainingWinnerOrMoveToNextHandIfNotBetting();
            return true;
        }
        return false;
    }

    /**
     * Pays and removes every pot where exactly one contributor has not folded, removing through
     * the iterator during the loop. potIdx is the position within this pass. For example, if A is
     * the only live contributor to the second pot, A receives it as pot 1.
     */
    private void awardSingleContributorPots() {
        List<Pot> pots = this.pots.getPots();
        Iterator<Pot> iterator = pots.iterator();
        int potIdx = -1;
        boolean pulledSidePot = false;
        while (iterator.hasNext()) {
            ++potIdx;
            Pot pot = iterator.next();

            Seat candidate = null;
            int numStillActiveInPot = 0;

            for (Seat seat : pot.getContributors()) {
                if (!seat.isFolded()) {
                    ++numStillActiveInPot;
                    candidate = seat;
                }
            }

            if (numStillActiveInPot == 1) {
                long amount = pot.getAmount();
                candidate.addToStack(amount);
                iterator.remove();

                notifyTableOnDefaultSidePotWinner(candidate, potIdx, amount);
                pulledSidePot = true;
            }
        }

        if (pulledSidePot) {
            notifyTableChanged();
        }
    }

    /**
     * Sends a full table snapshot, then moves to Showdown. Only during a betting street are bets
     * collected and every pot given to the first live seat by index. Either way the advance timer
     * leads to endHand.
     */
    private void declareLastRemainingWinnerOrMoveToNextHandIfNotBetting() {
        notifyTableOfCummulativeChange();
        
        boolean wasBetting = isBetting();
        tableState = TableState.Showdown;

        if (wasBetting) {
            pots.collectBets();

            Seat winner = null;
            for (int i = 0; i < seats.length; i++) {
                Seat seat = seats[i];
                if (seat == null || seat.isFolded() || seat.isSittingOut()) {
                    continue;
                }
                winner = seat;
                break;
            }
            if (winner == null) {
                throw new RuntimeException("Got to declareLastRemainingWinner(), but couldn't find winner");
            }
            long winningAmount = pots.getTotalAmount();
            winner.addToStack(winningAmount);
            pots.zeroAllPots();
            actingSeatIdx = -1;
            notifyTableOnDefaultWinningPlayer(winner, 0, winningAmount);
        }
        cancelTurnTimeout();
        executeLater(null, CALLBACK_ID_ADVANCE_TABLE_STATE, delayPerWinnerMillis);
    }

    /**
     * Builds a Hand from the two pocket cards plus whatever community cards have been dealt;
     * before the flop it evaluates the pocket pair alone.
     */
    private HandEvaluation evaluateHand(Seat seat) {
        Card[] pocketCards = seat.getCards();
        Hand hand;
        if (null == communityCards[0]) {
            // pre flop
            hand = new Hand(pocketCards[0], pocketCards[1]);
        } else if (null == communityCards[3]) {
            // flop
            hand = new Hand(pocketCards[0], pocketCards[1], communityCards[0], communityCards[1], communityCards[2]);
        } else if (null == communityCards[4]) {
            // turn
            hand = new Hand(pocketCards[0], pocketCards[1], communityCards[0], communityCards[1], communityCards[2],
                    communityCards[3]);
        } else {
            // river
            hand = new Hand(pocketCards[0], pocketCards[1], communityCards[0], communityCards[1], communityCards[2],
                    communityCards[3], communityCards[4]);
        }

        return hand.getEvaluation();
    }

    /**
     * Cancels the current timer and moves to the next actor, then publishes the change before
     * startTurn decides whether the round continues.
     */
    private void nextTurn() {
        cancelTurnTimeout();
        rotateToNextActiveSeat();
        notifyTableChanged();
        startTurn();
    }

    private void cancelTurnTimeout() {
        cancelTimer(CALLBACK_ID_TURN_TIMEOUT);
    }

    private void cancelAdvanceTableStateTimer() {
        cancelTimer(CALLBACK_ID_ADVANCE_TABLE_STATE);
    }

    private void cancelStartHandTimer() {
        cancelTimer(CALLBACK_ID_START_HAND);
    }

    /**
     * The seat is looked up by the timer's player id before dispatch. Only the turn timeout uses
     * it, and it does nothing if that player has left. Unknown callback ids do nothing.
     */
    @Override
    public void executeTimer(TimerItem timerItem) {
        long playerId = timerItem.getPlayerId();
        Seat timerPlayerSeat = null;
        for (Seat seat : seats) {
            if (seat != null && seat.getPlayer().getId() == playerId) {
                timerPlayerSeat = seat;
                break;
            }
        }

        switch (timerItem.getCallbackId()) {
        case CALLBACK_ID_ADVANCE_TABLE_STATE:
            advanceTableState();
            break;

        case CALLBACK_ID_START_HAND:
            startHand();
            break;

        case CALLBACK_ID_TURN_TIMEOUT:
            if (timerPlayerSeat == null) {
                return;
            }
            onTurnTimeout(timerPlayerSeat);
            break;
        }
    }

    /**
     * Returns the seat only during a betting street and only for the player in the acting seat.
     * Every action method uses this to reject out-of-turn requests.
     */
    private Seat checkActingPlayer(Player player) {
        int seatIdx = findPlayerSeatIdx(player);
        if (!isBetting() || seatIdx == -1 || seatIdx != actingSeatIdx) {
            return null;
        }
        return seats[seatIdx];
    }

    /**
     * Unlike isBetting, this includes DealHoleCards, so sitting and standing treat the dealing
     * pause as part of the hand.
     */
    private boolean isPlaying() {
        return (tableState == TableState.DealHoleCards || isBetting());
    }

    private boolean isBetting() {
        return (tableState == TableState.PreFlop || tableState == TableState.Flop || tableState == TableState.Turn || tableState == TableState.River);
    }

    private static final class PlayerCounts {
        int numPlaying;
        int numFolded;
    }

    /**
     * numFolded counts seats also counted in numPlaying, so numPlaying − numFolded is the number
     * of live hands.
     */
    private PlayerCounts getPlayerCounts() {
        PlayerCounts counts = new PlayerCounts();
        for (Seat seat : seats) {
            if (seat == null) {
                continue;
            }
            if (seat.isSittingOut() || seat.isStanding()) {
                continue;
            }
            counts.numPlaying++;
            if (seat.isFolded()) {
                counts.numFolded++;
            }
        }
        return counts;
    }
    
    /**
     * Returns the first seated, active player by index regardless of folded state; standAtSitAndGo
     * uses it once a single player remains.
     */
    private Player findLastRemainingPlayer() {
        for (Seat seat : seats) {
            if (seat == null) {
                continue;
            }
            if (seat.isSittingOut() || seat.isStanding()) {
                continue;
            }
            return seat.getPlayer();
        }
        return null;
    }

    /**
     * Allowed only on a sit-and-go table before the tourney starts. buyIn is checked against the
     * limits, while stack becomes the seat's chips.
     */
    public void sitForTourney(Player player, int idx, long buyIn, long stack) {
        if (!isSitAndGoTable() || hasSitAndGoTourneyStarted()) {
            notifyPlayer(player, EventUtils.buildEvent(71));
        } else {
            sitCommon(player, idx, buyIn, stack);
        }

    }

    /**
     * Regular seating, where the stack equals the buy-in; sit-and-go tables reject it.
     */
    @Override
    public void sit(Player player, int idx, long buyIn) {
        if (isSitAndGoTable()) {
            // not sitting regular style at 9man table
            notifyPlayer(player, EventUtils.buildEvent(71));
        } else {
            sitCommon(player, idx, buyIn, buyIn);
        }
    }

    /**
     * Checks in this order: seat index and vacancy, player already seated, capacity excluding
     * standing seats, buy-in range, then the PlayerDao purchase. The first failure sends an event
     * to the player and seats nobody.
     */
    private void sitCommon(Player player, int idx, long buyIn, long stack) {
        if (idx < 0 || idx >= seats.length || seats[idx] != null) {
            notifyPlayer(player, EventUtils.buildEvent(71));
        } else if (findPlayerSeatIdx(player) != -1) {
            notifyPlayer(player, EventUtils.buildEvent(72));
        } else if (getNumSeatsOccupiedNotPendingStand() >= maxPlayers) {
            notifyPlayer(player, EventUtils.buildEvent(74));
        } else if (buyIn < minBuyIn || buyIn > this.maxBuyIn) {
            notifyPlayer(
                    player,
                    EventUtils.buildEvent(75,
                            PokerProtobuf.buyInInfo,
                            BuyInInfo.newBuilder().setBuyInAmount(buyIn).setMinBuyInAmount(minBuyIn)
                                    .setMaxBuyInAmount(this.maxBuyIn)));
        } else {
            try {
                // Any exception from the purchase is turned into an event for the player; the seat
                // is not created.
                playerDao.buyIntoTable(player, id, buyIn);
            } catch (Exception e) {
                notifyPlayer(
                        player,
                        EventUtils.buildEvent(76,
                                PokerProtobuf.buyInInfo,
                                BuyInInfo.newBuilder().setBuyInAmount(buyIn).setMinBuyInAmount(minBuyIn)
                                        .setMaxBuyInAmount(this.maxBuyIn)));
                return;
            }
    
            Seat seat = new Seat(player, stack);
            seat.setStack(stack);
            // Joining during dealing or betting makes the seat sit out, so getNextEligibleSeatIdx
            // skips it for turns and blinds in the current hand.
            seat.setSittingOut(isPlaying());
            // Anyone seated after the first hand has started owes a big blind, which
            // startBettingRound collects at the next preflop.
            seat.setOwesBigBlind(hasAtLeastOneHandBeenStarted);
            seats[idx] = seat;
    
            if (seat.isSittingOut()) {
                notifyTableOnSitOut(seat, idx);
            } else {
                notifyTableOnSitIn(seat, idx);
            }
    
            // A hand starts automatically only while waiting. A sit-and-go table needs all nine
            // seats filled, not counting standing ones; a regular table needs two.
            if (tableState == TableState.WaitingForHandStart) {
                unseatBrokeAndStandingPlayers();
                int minNumSeats = (isSitAndGoTable() ? MAX_SEATS : 2);
                if (getNumSeatsOccupiedNotPendingStand() >= minNumSeats) {
                    startHand();
                } else {
                    notifyTable(EventUtils.buildEvent(73));
                }
            }
        }
    }

    /**
     * Does nothing for unseated or already-standing players. An active player in a hand is folded
     * first. The seat is flagged standing, and then cashed out or placed in the tourney.
     */
    @Override
    public void stand(Player player) {
        int idx = findPlayerSeatIdx(player);
        if (idx < 0) {
            // not sure what you are standing up from
            return;
        }

        Seat seat = seats[idx];
        if (seat.isStanding()) {
            // already standing
            return;
        }

        boolean sittingOut = seat.isSittingOut();
        boolean handWasOverBeforeStand = false;

        if (!sittingOut && isPlaying()) {
            foldWithoutCheckingActingPlayerOrNextTurn(seat);
            // If folding left one player or none, the hand flow has already moved on, so the turn
            // is not advanced again at the end.
            handWasOverBeforeStand = checkForLastRemainingUnfoldedPlayer();
        }

        seat.setStanding(true);
        
        Player standingPlayerToStandNext = null;

        if (isSitAndGoTable()) {
            standingPlayerToStandNext = standAtSitAndGo(player);
        } else {
            playerDao.cashOutOfTable(player, id, seat.getStack());
        }

        notifyTableOnStand(seat, idx);

        // During a hand the standing seat stays in the array so its pot share remains valid. It is
        // vacated later by unseatBrokeAndStandingPlayers.
        if (sittingOut || tableState == TableState.WaitingForHandStart) {
            vacateSeat(idx);
        }

        // In a sit-and-go, when one player is left, that player is stood up too and receives first
        // place through the same path.
        if (standingPlayerToStandNext != null) {
            stand(standingPlayerToStandNext);
        }
        
        if (handWasOverBeforeStand) {
            return;
        }

        // Only if the leaving player held the turn during betting does the turn pass to the next
        // seat.
        if (idx == actingSeatIdx && isBetting()) {
            nextTurn();
        }
    }

    /**
     * Runs after the seat is flagged standing, so getPlayerCounts leaves it out. A finished
     * tourney with all players stood up sends the tournament-end event.
     */
    private Player standAtSitAndGo(Player player) {
        Player standingPlayerToStandNext = null;
        if (hasSitAndGoTourneyStarted()) {
            PlayerCounts counts = getPlayerCounts();

            // Place is the number still playing plus one. For example, the first of nine to leave
            // sees 8 playing and takes place 9; with 2 left, the leaver takes place 2 and the last
            // player is stood next for place 1.
            int playerPlace = (counts.numPlaying + 1);

            // The prize pool assumes nine minimum buy-ins. For example, 400 × 9 = 3,600, paying
            // 1,800, 1,080 and 720.
            double prizePoolDollars = (minBuyIn * MAX_SEATS);
            long winningAmount = playerPlace <= SIT_AND_GO_WIN_PCT.length ? creditTourneyWinnings(player, playerPlace,
                    prizePoolDollars) : 0;

            notifyPlayerOnTournamentPlacing(player, playerPlace, winningAmount);
            if (counts.numPlaying == 1) {
                standingPlayerToStandNext = findLastRemainingPlayer();
            }

            if (counts.numPlaying <= 0) {
                notifyTableOnTournamentEnd();
            }
        }
        return standingPlayerToStandNext;
    }

    private long creditTourneyWinnings(Player player, int winnerNumber, double prizePoolDollars) {
        // Rounds to the nearest whole chip; winnerNumber is 1-based.
        long winning = Math.round(prizePoolDollars * SIT_AND_GO_WIN_PCT[winnerNumber - 1]);
        playerDao.creditTourneyWinnings(player, getId(), winning);
        return winning;
    }

    /**
     * A callAmount of 0 means there is nothing to call, so call is rejected and check applies
     * instead.
     */
    @Override
    public void call(Player player) {
        Seat actingSeat = checkActingPlayer(player);
        if (actingSeat == null || actingSeat.isFolded() || actingSeat.isAllIn() || callAmount == 0) {
            notifyPlayerOnInvalidAction(player, PlayerAction.Call);
            return;
        }

        actingSeat.resetTurnTimeoutCount();

        // Only the difference is added. For example, with callAmount 60 and an existing bet of 20,
        // 40 is added; if that reaches the whole stack, the call becomes an all-in instead.
        long callAmt = callAmount - actingSeat.getBet();
        if (callAmt >= actingSeat.getStack()) {
            allIn(player);
            return;
        }

        actingSeat.addToBet(callAmt);
        actingSeat.setLastAction(PlayerAction.Call);
        actingSeat.setActedInRound();
        // The event carries the call level, not the chips just added.
        notifyTableOnCall(actingSeat, callAmount);
        nextTurn();
    }

    @Override
    public void check(Player player) {
        Seat actingSeat = checkActingPlayer(player);
        // A check is valid only when the seat's bet already matches callAmount. For example, the
        // big blind preflop with no raise has bet 20 and callAmount 20.
        if (actingSeat == null || actingSeat.isFolded() || actingSeat.isAllIn() || callAmount > actingSeat.getBet()) {
            notifyPlayerOnInvalidAction(player, PlayerAction.Check);
            return;
        }

        actingSeat.resetTurnTimeoutCount();

        actingSeat.setLastAction(PlayerAction.Check);
        actingSeat.setActedInRound();
        notifyTableOnCheck(actingSeat);
        nextTurn();
    }

    @Override
    public void bet(Player player, long betAmount) {
        Seat actingSeat = checkActingPlayer(player);
        // A bet needs nothing to call yet and at least the big blind; betting the whole stack or
        // more becomes an all-in.
        if (actingSeat == null || actingSeat.isFolded() || actingSeat.isAllIn() || callAmount > 0
                || betAmount < bigBlind) {
            notifyPlayerOnInvalidAction(player, PlayerAction.Bet);
            return;
        }

        if (betAmount >= actingSeat.getStack()) {
            allIn(player);
            return;
        }

        actingSeat.resetTurnTimeoutCount();

        actingSeat.addToBet(betAmount);
        actingSeat.setLastAction(PlayerAction.Bet);
        actingSeat.setActedInRound();
        // callAmount was 0, so this makes it equal to the bet, which also becomes the minimum
        // raise size.
        callAmount += betAmount;
        lastBetOrRaiseAmount = betAmount;
        lastAggressorThisRound = actingSeat;
        notifyTableOnBet(actingSeat, betAmount);
        nextTurn();
    }

    @Override
    public void raise(Player player, long raiseToAmount) {
        Seat actingSeat = checkActingPlayer(player);
        // A raise must grow the call amount by at least the last bet or raise, or by the big blind
        // when there has been none. With callAmount 40 and a last raise of 20, raising to 60 is
        // accepted and raising to 50 is rejected.
        long raiseByAmount = raiseToAmount - callAmount;
        // raiseToAmount is the seat's total bet after the raise, not the extra chips.
        if (actingSeat == null || actingSeat.isFolded() || actingSeat.isAllIn() || callAmount == 0
                || raiseToAmount <= callAmount
                || raiseByAmount < (lastBetOrRaiseAmount > 0 ? lastBetOrRaiseAmount : bigBlind)) {
            notifyPlayerOnInvalidAction(player, PlayerAction.Raise);
            return;
        }

        actingSeat.resetTurnTimeoutCount();

        // effective raise
        long raiseSizeAdjToZeroFloor = raiseToAmount - actingSeat.getBet();
        // The chips to add are the target minus what the seat has already bet. For example, a big
        // blind at 20 raising to 60 adds 40. If that reaches the stack, the player goes all in
        // with the whole stack instead of the requested amount.
        if (raiseSizeAdjToZeroFloor < 0) {
            notifyPlayerOnInvalidAction(player, PlayerAction.Raise);
            return;
        } else if (raiseSizeAdjToZeroFloor >= actingSeat.getStack()) {
            allIn(player);
            return;
        }

        actingSeat.addToBet(raiseSizeAdjToZeroFloor);
        actingSeat.setLastAction(PlayerAction.Raise);
        actingSeat.setActedInRound();
        // Sets the new level to match and stores the increase, which becomes the next minimum
        // raise.
        callAmount = raiseToAmount;
        lastBetOrRaiseAmount = raiseByAmount;
        lastAggressorThisRound = actingSeat;
        notifyTableOnRaise(actingSeat, raiseToAmount, raiseByAmount);
        nextTurn();
    }

    /**
     * Always puts the whole stack in. If the total bet rises above callAmount it counts as a
     * raise. For example, callAmount 100, bet 0 and stack 130 give callAmount 130 and a last
     * increase of 30. A short all-in leaves callAmount unchanged.
     */
    @Override
    public void allIn(Player player) {
        Seat actingSeat = checkActingPlayer(player);
        if (actingSeat == null || actingSeat.isFolded() || actingSeat.isAllIn() || actingSeat.getStack() <= 0) {
            notifyPlayerOnInvalidAction(player, PlayerAction.AllIn);
            return;
        }

        actingSeat.resetTurnTimeoutCount();

        long allIn = actingSeat.getStack();
        actingSeat.addToBet(allIn);
        actingSeat.setLastAction(PlayerAction.AllIn);
        actingSeat.setAllIn(true);
        actingSeat.setActedInRound();

        long bet = actingSeat.getBet();
        if (bet > callAmount) {
            lastBetOrRaiseAmount = bet - callAmount;
            callAmount = bet;
            lastAggressorThisRound = actingSeat;
        }

        notifyTableOnAllIn(actingSeat, allIn);

        nextTurn();
    }

    /**
     * Folding is accepted whenever it is the player's turn, even with nothing to call.
     */
    @Override
    public void fold(Player player) {
        Seat seat = checkActingPlayer(player);
        if (seat == null || seat.isFolded()) {
            notifyPlayerOnInvalidAction(player, PlayerAction.Fold);
            return;
        }

        seat.resetTurnTimeoutCount();

        foldWithoutCheckingActingPlayerOrNextTurn(seat);
        nextTurn();
    }

    /**
     * Each timeout increments the seat's count; reaching 3 stands the player up, which also folds
     * them, and below that only an automatic fold happens. For example, a count of 2 becomes 3 and
     * the player is stood up.
     */
    private void onTurnTimeout(Seat seat) {
        if (seat.incrementAndGetTurnTimeoutCount() >= MAX_CONSECUTIVE_TURN_TIMEOUTS) {
            stand(seat.getPlayer());
        } else {
            foldWithoutCheckingActingPlayerOrNextTurn(seat);
            nextTurn();
        }
    }

    /**
     * Does nothing for a seat that has already folded, and never advances turns or touches timers;
     * each caller decides what follows.
     */
    private void foldWithoutCheckingActingPlayerOrNextTurn(Seat seat) {
        if (seat.isFolded()) {
            return;
        }

        seat.setLastAction(PlayerAction.Fold);
        seat.setFolded(true);
        notifyTableOnFold(seat);
    }

    /**
     * Dealer rotation also counts all-in seats as eligible.
     */
    private void rotateDealer() {
        dealerSeatIdx = getNextEligibleSeatIdx(dealerSeatIdx, true);
    }

    private void rotateToNextActiveSeat() {
        actingSeatIdx = getNextEligibleSeatIdx(actingSeatIdx);
    }

    /**
     * First stands every seat with no chips, which cashes it out or places it. Then it vacates
     * every seat flagged standing, including those that stood during the last hand.
     */
    private void unseatBrokeAndStandingPlayers() {
        for (Seat seat : seats) {
            if (seat != null && seat.getStack() <= 0) {
                stand(seat.getPlayer());
            }
        }

        for (int i = 0; i < seats.length; i++) {
            Seat seat = seats[i];
            if (seat != null && seat.isStanding()) {
                vacateSeat(i);
            }
        }
    }

    /**
     * The seat is removed from pot contributor lists before the array slot is cleared, so pots do
     * not refer to a seat that is no longer seated.
     */
    private void vacateSeat(int idx) {
        if (pots != null) {
            pots.removeContributor(seats[idx]);
        }
        seats[idx] = null;
    }

    private int getNextEligibleSeatIdx(int idx) {
        return getNextEligibleSeatIdx(idx, false);
    }

    /**
     * Scans from idx + 1, wrapping, so idx itself is checked last. For example, from 8 with seats
     * 0 and 3 eligible, it returns 0. Any negative start is treated as −1, which begins at seat 0.
     * Returns −1 if no seat qualifies.
     */
    private int getNextEligibleSeatIdx(int idx, boolean includeAllIn) {

        if (idx < 0) {
            idx = -1;
        }

        for (int i = seats.length; i > 0; i--) {
            // start with next player in array
            idx = ++idx % seats.length;
            Seat seat = seats[idx];
            // Skips empty, folded and sitting-out seats, and skips all-in seats unless
            // includeAllIn is set.
            if (seat == null || seat.isFolded() || (!includeAllIn && seat.isAllIn()) || seat.isSittingOut()) {
                continue;
            }
            return idx;
        }
        return -1;
    }

    private void notifyTable(Event event) {
        tableListener.onTableEvent(this, event);
    }

    /**
     * Only tells the listener the table changed; notifyTableOfCummulativeChange sends the whole
     * TableInfo as an event.
     */
    private void notifyTableChanged() {
        tableListener.onTableChanged(this);
    }

    @Override
    public void notifyTableOfCummulativeChange() {
        notifyTable(buildTableChangedEvent());
    }

    private Event buildTableChangedEvent() {
        return EventUtils.buildEvent(47, PokerProtobuf.tableInfo, createTableInfo());
    }

    private void notifyTableOnShowdown() {
        notifyTable(EventUtils.buildEvent(86, PokerProtobuf.tableInfo, createTableInfo()));
    }

    /**
     * Builds the client view with one SeatInfo per index, empty seats included as default
     * instances, so list position equals seat index. Other players' hole cards appear only when
     * face up.
     */
    public TableInfo createTableInfo() {
        TableInfo.Builder builder = TableInfo.newBuilder();
        for (int i = 0; i < seats.length; i++) {
            builder.addSeats(createSeatInfo(seats[i]));
        }
        builder.addAllCommunityCards(Arrays.asList(getCommunityCardStrs())).setMaxPlayers(maxPlayers)
                .setBigBlind(bigBlind).setMinBuyIn(minBuyIn).setMaxBuyIn(maxBuyIn);

        if (pots != null) {
            builder.addAllPots(getPotAmounts());
        }

        builder.setCallAmount(callAmount).setDealerSeatIdx(dealerSeatIdx).setActingSeatIdx(actingSeatIdx)
                .setTableState(tableState).setIsPrivateTable(isPrivateTable());
        if (sitAndGoInfo != null) {
            builder.setSitAndGoInfo(sitAndGoInfo);
        }
        return builder.build();
    }

    /**
     * hasCards shows that a seat was dealt in without revealing its cards unless they are face up.
     */
    private SeatInfo createSeatInfo(Seat seat) {
        if (seat == null) {
            return SeatInfo.getDefaultInstance();
        } else {
            Card[] cards = seat.getCards();

            SeatInfo.Builder builder = SeatInfo.newBuilder();
            builder.setPlayerInfo(seat.getPlayer().getPlayerInfo()).setHasCards(cards != null);
            if (seat.areCardsFaceUp() && cards != null) {
                builder.addHoleCards(cards[0].toString()).addHoleCards(cards[1].toString());
            }
            builder.setBet(seat.getBet()).setStack(seat.getStack()).setFolded(seat.isFolded()).setAllIn(seat.isAllIn())
                    .setSittingOut(seat.isSittingOut());

            if (seat.getLastAction() != null) {
                builder.setLastAction(seat.getLastAction());
            }

            return builder.build();
        }
    }

    private void notifyPlayer(Player player, Event event) {
        tableListener.onPlayerEvent(this, player, event);
    }

    @Override
    public void sendAllEventHistoryForHand(Player player) {
    }

    private void notifyTableAndAddEventHistory(Event event) {
        // no event history is kept; this only notifies the table
        notifyTable(event);
    }

    private void notifyTableOnFold(Seat seat) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(52, PokerProtobuf.playerInfo,
                createPlayerInfo(seat)));
        notifyTableChanged();
    }

    private void notifyTableOnCheck(Seat seat) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(53, PokerProtobuf.playerInfo,
                createPlayerInfo(seat)));
        notifyTableChanged();
    }

    private void notifyTableOnCall(Seat seat, long amount) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(
                54,
                PokerProtobuf.callInfo,
                CallInfo.newBuilder().setPlayerId(seat.getPlayer().getId())
                        .setAmount(amount)));
        notifyTableChanged();
    }

    private void notifyTableOnRaise(Seat seat, long toAmount, long byAmount) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(
                56,
                PokerProtobuf.raiseInfo,
                RaiseInfo.newBuilder().setPlayerId(seat.getPlayer().getId()).setRaiseToAmount(toAmount)
                        .setRaiseByAmount(byAmount)));
        notifyTableChanged();
    }

    private void notifyTableOnBet(Seat seat, long amount) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(55, PokerProtobuf.betInfo,
                BetInfo.newBuilder().setPlayerId(seat.getPlayer().getId()).setAmount(amount)));
        notifyTableChanged();
    }

    private void notifyTableOnAllIn(Seat seat, long amount) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(57, PokerProtobuf.allInInfo,
                AllInInfo.newBuilder().setPlayerId(seat.getPlayer().getId()).setAmount(amount)));
        notifyTableChanged();
    }

    private void notifyTableOnBigBlind(Seat seat, long amount) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(50, PokerProtobuf.blindInfo,
                BlindInfo.newBuilder().setPlayerId(seat.getPlayer().getId()).setAmount(amount)));
        notifyTableChanged();
    }

    private void notifyTableOnSmallBlind(Seat seat, long amount) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(51, PokerProtobuf.blindInfo,
                BlindInfo.newBuilder().setPlayerId(seat.getPlayer().getId()).setAmount(amount)));
        notifyTableChanged();
    }

    private void notifyTableOnRoundStart(TableState tableState) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(61, PokerProtobuf.roundStartInfo,
                RoundStartInfo.newBuilder().setTableState(tableState)));
        notifyTableChanged();
    }

    private void notifyTableOnHandStart() {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(62));
    }

    /**
     * Includes the hand rank ordinal and the cards of the evaluated hand.
     */
    private void notifyTableOnWinningPlayer(Seat seat, int potNum, long amount, String[] eligibleHandStrs, HandRank handRank) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(
                63,
                PokerProtobuf.winnerInfo,
                WinnerInfo.newBuilder().setPlayerInfo(createPlayerInfo(seat)).setPotIdx(potNum)
                        .setAmount(amount).setHandRank(handRank.ordinal())
                        .setHand(createCardsInfo(eligibleHandStrs))));
        notifyTableChanged();
    }
    
    /**
     * Records when the turn started so a reconnecting player can be sent the time left; this event
     * always announces the full timeout.
     */
    private void notifyTableOnStartTurnTimer() {
        lastTurnTimerStartedAt = System.currentTimeMillis();
        TurnTimeoutInfo.Builder turnTimeoutInfo = TurnTimeoutInfo.newBuilder().setSeatIdx(actingSeatIdx)
                .setTimeoutMillis(playerTimeoutMillis).setTimeoutLeftMillis(playerTimeoutMillis);
        notifyTable(EventUtils.buildEvent(48, PokerProtobuf.turnTimeoutInfo,
                turnTimeoutInfo));
    }

    /**
     * Two overloads: one takes card strings such as those from the evaluated hand, the other takes
     * Card objects and converts each with toString.
     */
    private CardsInfo createCardsInfo(String... cards) {
        return CardsInfo.newBuilder().addAllCards(Arrays.asList(cards)).build();
    }

    private CardsInfo createCardsInfo(Card... cards) {
        CardsInfo.Builder cardsInfoBuilder = CardsInfo.newBuilder();
        for (Card card : cards) {
            cardsInfoBuilder.addCards(card.toString());
        }
        return cardsInfoBuilder.build();
    }

    /**
     * The single remaining player's win is always reported as pot 0 with the total of all pots.
     */
    private void notifyTableOnDefaultWinningPlayer(Seat seat, int potNum, long amount) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(64, PokerProtobuf.winnerInfo,
                WinnerInfo.newBuilder().setPlayerInfo(createPlayerInfo(seat)).setPotIdx(potNum).setAmount(amount)));
        notifyTableChanged();
    }

    /**
     * potNum is the index found during awardSingleContributorPots' pass.
     */
    private void notifyTableOnDefaultSidePotWinner(Seat seat, int potNum, long winningAmount) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(
                65,
                PokerProtobuf.winnerInfo,
                WinnerInfo.newBuilder().setPlayerInfo(createPlayerInfo(seat)).setPotIdx(potNum)
                        .setAmount(winningAmount)));
        notifyTableChanged();
    }

    /**
     * Sent to the whole table, unlike notifyPlayerOnPocketDeal, which reaches only the seat's own
     * player.
     */
    private void notifyTableOnShowHand(Seat seat) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(66, PokerProtobuf.pocketCardsInfo,
                PocketCardsInfo.newBuilder().setPlayerId(seat.getPlayer().getId())
                .setPocket(createCardsInfo(seat.getCards()))));
        notifyTableChanged();
    }

    private PlayerAndSeat createPlayerAndSeat(Seat seat, int idx) {
        return PlayerAndSeat.newBuilder().setPlayerInfo(seat.getPlayer().getPlayerInfo()).setSeatIdx(idx).build();
    }

    private PlayerInfo createPlayerInfo(Seat seat) {
        return seat.getPlayer().getPlayerInfo();
    }

    private void notifyTableOnSitIn(Seat seat, int idx) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(
                58,
                PokerProtobuf.playerAndSeat,
                createPlayerAndSeat(seat, idx)));
        notifyTableChanged();
    }

    private void notifyTableOnSitOut(Seat seat, int idx) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(
                59,
                PokerProtobuf.playerAndSeat,
                createPlayerAndSeat(seat, idx)));
        notifyTableChanged();
    }

    private void notifyTableOnStand(Seat seat, int idx) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(
                60,
                PokerProtobuf.playerAndSeat,
                createPlayerAndSeat(seat, idx)));
        notifyTableChanged();
    }

    private void notifyTableOnFlop(Card[] cards) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(68,
                PokerProtobuf.cardsInfo, createCardsInfo(cards)));
        notifyTableChanged();
    }

    private void notifyTableOnTurn(Card card) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(69,
                PokerProtobuf.cardsInfo, createCardsInfo(card)));
        notifyTableChanged();
    }

    private void notifyTableOnRiver(Card card) {
        notifyTableAndAddEventHistory(EventUtils.buildEvent(70,
                PokerProtobuf.cardsInfo, createCardsInfo(card)));
        notifyTableChanged();
    }

    /**
     * Marks the tourney over before announcing it, so endHand stops scheduling further hands.
     */
    private void notifyTableOnTournamentEnd() {
        if (sitAndGoInfo != null) {
            sitAndGoInfo.setIsTourneyOver(true);
        }
        notifyTableAndAddEventHistory(EventUtils.buildEvent(118));
    }

    /**
     * Used at level changes with the full interval as the time left.
     */
    private void notifyTableOnBlindLevelChange(long millisUntilNextBlindLevel) {
        notifyTableAndAddEventHistory(buildBlindLevelEvent(millisUntilNextBlindLevel));
    }

    private void notifyPlayerOnBlindLevelChange(Player player) {
        notifyPlayer(player, buildBlindLevelEvent());
    }

    /**
     * Time left in the current level, never below 0. For example, with an interval of 240,000 and
     * 250,000 elapsed, the result is max(0, −10,000) = 0. A table that is not sit-and-go reports
     * 0.
     */
    private Event buildBlindLevelEvent() {
        long millisUntilNextLevel = 0;
        if (sitAndGoInfo != null) {
            long millisUsedInCurrentLevel = (getCurrentTimeMillis() - sitAndGoInfo.getLastBlindLevelIncreaseMillis());
            millisUntilNextLevel = Math.max(0, (sitAndGoInfo.getMillisBetweenBlindLevels() - millisUsedInCurrentLevel));
        }

        return buildBlindLevelEvent(millisUntilNextLevel);
    }

    private Event buildBlindLevelEvent(long millisUntilNextLevel) {
        return EventUtils.buildEvent(120,
                PokerProtobuf.blindLevel,
                BlindLevel.newBuilder().setBigBlind(getBigBlind()).setSmallBlind(getBigBlind() / 2)
                        .setMillisUntilNextBlindLevel(millisUntilNextLevel));
    }

    /**
     * Sent only to the seat's own player, so other players never receive hole cards here.
     */
    private void notifyPlayerOnPocketDeal(Seat seat) {
        notifyPlayer(
                seat.getPlayer(),
                EventUtils.buildEvent(67, PokerProtobuf.pocketCardsInfo,
                        PocketCardsInfo.newBuilder().setPlayerId(seat.getPlayer().getId())
                                .setPocket(createCardsInfo(seat.getCards()))));
    }

    /**
     * Works out the actions and raise range the acting player is offered. For example, with
     * callAmount 40, last raise 20, bet 0 and stack 100, the options are Fold, Call and Raise,
     * with a minimum of 60 and a maximum of 100.
     */
    private void notifyPlayerOnTheirTurn(Seat acting, Player player) {
        List<PlayerAction> possibleActions = new ArrayList<PlayerAction>();
        possibleActions.add(PlayerAction.Fold);

        long minAmountYouCanBet;
        long maxAmountYouCanBet;

        if (callAmount == acting.getBet()) {
            possibleActions.add(PlayerAction.Check);
        }

        long stack = acting.getStack();
        long stackPlusBet = stack + acting.getBet();

        // With no bet yet, the player is offered Bet if the big blind is below their stack, and
        // AllIn otherwise.
        if (callAmount == 0) {
            // can we bet?
            minAmountYouCanBet = bigBlind;

            if (minAmountYouCanBet < stack) {
                possibleActions.add(PlayerAction.Bet);
            } else {
                possibleActions.add(PlayerAction.AllIn);
            }

            maxAmountYouCanBet = stackPlusBet < minAmountYouCanBet ? minAmountYouCanBet : stackPlusBet;
        } else {
            // can we raise?

            minAmountYouCanBet = callAmount + (lastBetOrRaiseAmount > 0 ? lastBetOrRaiseAmount : bigBlind);

            // Chips needed to call. If that is the whole stack or more, only Fold, and Check when
            // allowed, remain besides AllIn.
            long callSizeAdjToZeroFloor = callAmount - acting.getBet();

            if (callSizeAdjToZeroFloor < stack) {
                if (callSizeAdjToZeroFloor > 0) {
                    possibleActions.add(PlayerAction.Call);
                }

                // Raise is offered only if the minimum raise-to is below stack plus current bet;
                // otherwise the way to put in more is AllIn.
                if (minAmountYouCanBet < stackPlusBet) {
                    possibleActions.add(PlayerAction.Raise);
                } else {
                    possibleActions.add(PlayerAction.AllIn);
                }
            } else {
                possibleActions.add(PlayerAction.AllIn);
            }

            // The maximum raise-to is all the player's chips, but never below the minimum, so a
            // short stack gets min == max.
            maxAmountYouCanBet = stackPlusBet < minAmountYouCanBet ? minAmountYouCanBet : stackPlusBet;

        }

        notifyPlayer(
                player,
                EventUtils.buildEvent(
                        49,
                        PokerProtobuf.turnInfo,
                        TurnInfo.newBuilder().setSeatIdx(actingSeatIdx).addAllPossibleActions(possibleActions)
                                .setMinRaiseTo(minAmountYouCanBet).setMaxRaiseTo(maxAmountYouCanBet)
                                .setStack(acting.getStack()).setBet(acting.getBet()).setCallAmount(callAmount)));
    }

    private void notifyPlayerOnInvalidAction(Player player, PlayerAction playerAction) {
        notifyPlayer(player, EventUtils.buildEvent(77, PokerProtobuf.playerAction, playerAction));
    }

    /**
     * Brings a returning player up to date in a fixed order: player info, table snapshot, blind
     * level, their seat status, their pocket cards, their turn prompt, then the turn timer.
     */
    @Override
    public void notifyPlayerOfCurrentState(Player player) {
        notifyPlayer(player, EventUtils.buildEvent(85, PokerProtobuf.playerInfo, player.getPlayerInfo()));

        int seatIdx = findPlayerSeatIdx(player);
        Seat seat = (seatIdx != -1) ? seats[seatIdx] : null;

        Event tableChangedEvent = buildTableChangedEvent();
        notifyPlayer(player, tableChangedEvent);

        if (sitAndGoInfo != null) {
            notifyPlayerOnBlindLevelChange(player);
        }

        if (seat != null) {
            int seatedState = seat.isSittingOut() ? 59 : 58;
            notifyPlayer(player, EventUtils.buildEvent(seatedState, PokerProtobuf.playerAndSeat,
                    createPlayerAndSeat(seat, seatIdx)));

            if (seat.getCards() != null) {
                notifyPlayerOnPocketDeal(seat);
            }

            // A turn prompt is sent only if this player holds the acting seat during betting.
            Seat actingSeat = checkActingPlayer(player);
            if (actingSeat != null) {
                notifyPlayerOnTheirTurn(seat, player);
            }
        }

        notifyPlayerOfTurnTimerIfNecessary(player);
    }

    private void notifyPlayerOfTurnTimerIfNecessary(Player player) {
        // For example, with a timeout of 20,000 and 7,500 elapsed, 12,500 is sent. Nothing is sent
        // outside betting, with no actor, or once the time has run out.
        long millisSinceTurnTimerStart = System.currentTimeMillis() - lastTurnTimerStartedAt;
        long turnTimeoutMillisLeft = (playerTimeoutMillis - millisSinceTurnTimerStart);
        if (isBetting() && actingSeatIdx != -1 && turnTimeoutMillisLeft > 0) {
            notifyPlayer(
                    player,
                    EventUtils.buildEvent(
                            48,
                            PokerProtobuf.turnTimeoutInfo,
                            TurnTimeoutInfo.newBuilder()
                                    .setSeatIdx(actingSeatIdx)
                                    .setTimeoutMillis(playerTimeoutMillis)
                                    .setTimeoutLeftMillis((int) turnTimeoutMillisLeft)));
        }
    }

    private void notifyPlayerOnTournamentPlacing(Player player, int placing, long winningsAmount) {
        notifyPlayer(player, EventUtils.buildEvent(
                119,
                PokerProtobuf.tournamentPlacing,
                PokerProtobuf.TournamentPlacing.newBuilder().setPlace(placing).setWinnings(winningsAmount)));
    }

    /**
     * Serializes the full table. Empty seats and undealt community cards are written as default
     * instances so positions survive. Pots are checked against the seats, and the last aggressor
     * is stored by player id. The listener is Java-serialized into bytes.
     */
    @Override
    public TableSF createMessageLite() {
        TableSF.Builder builder = TableSF.newBuilder().setId(id).setNextPlayerId(nextPlayerId);
        for (Seat seat : seats) {
            if (seat == null) {
                builder.addSeats(SeatSF.getDefaultInstance());
            } else {
                builder.addSeats(seat.createMessageLite());
            }
        }
        builder.setMaxPlayers(maxPlayers).setBigBlind(bigBlind).setMinBuyIn(minBuyIn).setMaxBuyIn(maxBuyIn)
                .setPlayerTimeoutMillis(playerTimeoutMillis).setStartHandDelayMillis(startHandDelayMillis)
                .setDelayPerWinnerMillis(delayPerWinnerMillis)
                .setHasAtLeastOneHandBeenStarted(hasAtLeastOneHandBeenStarted).setDeck(deck.createMessageLite())
                .setPrivateTable(privateTable);
        if (sitAndGoInfo != null) {
            builder.setSitAndGoInfo(sitAndGoInfo);
        }

        for (Card communityCard : communityCards) {
            if (communityCard != null) {
                builder.addCommunityCards(communityCard.createMessageLite());
            } else {
                builder.addCommunityCards(CardSF.getDefaultInstance());
            }
        }

        builder.setLastBetOrRaiseAmount(lastBetOrRaiseAmount).setCallAmount(callAmount);

        if (pots != null) {
            pots.verifyContributorsInSeats(seats);
            builder.setPots(pots.createMessageLite());
        }
        builder.setDealerSeatIdx(dealerSeatIdx).setActingSeatIdx(actingSeatIdx);

        // The aggressor must still be seated; otherwise the snapshot fails instead of storing a
        // player id that restoreFrom could not resolve.
        if (lastAggressorThisRound != null) {
            int seatIdx = findPlayerSeatIdx(lastAggressorThisRound.getPlayer());
            if (seatIdx == -1) {
                throw new IllegalStateException("Last Aggressor player not found in seats");
            }
            builder.setLastAggressorThisRoundPlayerId(lastAggressorThisRound.getPlayer().getId());
        }

        // Every slot is written, including unused slot 0, so restoreFrom can read them back by
        // index.
        for (Long externalTimerId : externalTimerIds) {
            builder.addExternalTimerIds(externalTimerId == null ? 0 : externalTimerId);
        }

        byte[] serializedListener;
        try {
            serializedListener = SerializationUtils.serialize(tableListener);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        builder.setLastTurnTimerStartedAt(lastTurnTimerStartedAt).setTableState(tableState)
                .setTableListenerSerialized(ByteString.copyFrom(serializedListener));

        return builder.build();
    }

    /**
     * Reverses createMessageLite into this instance and returns it. Seats come back where a player
     * is present, and cards where a rank is present. Pots are relinked to the restored seats, and
     * the aggressor is found again by id.
     */
    @Override
    public Table restoreFrom(TableSF sf) {
        id = sf.getId();
        nextPlayerId = sf.getNextPlayerId();
        seats = new Seat[MAX_SEATS];
        for (int i = 0, len = sf.getSeatsCount(); i < len; i++) {
            SeatSF sfSeat = sf.getSeats(i);
            seats[i] = sfSeat.hasPlayer() ? Seat.createFrom(sfSeat) : null;
        }
        maxPlayers = sf.getMaxPlayers();
        bigBlind = sf.getBigBlind();
        minBuyIn = sf.getMinBuyIn();
        maxBuyIn = sf.getMaxBuyIn();
        playerTimeoutMillis = sf.getPlayerTimeoutMillis();
        startHandDelayMillis = sf.getStartHandDelayMillis();
        delayPerWinnerMillis = sf.getDelayPerWinnerMillis();
        hasAtLeastOneHandBeenStarted = sf.getHasAtLeastOneHandBeenStarted();
        deck = Deck.createFrom(sf.getDeck());
        privateTable = sf.getPrivateTable();
        sitAndGoInfo = sf.hasSitAndGoInfo() ? sf.getSitAndGoInfo().toBuilder() : null;

        communityCards = new Card[5];
        for (int i = 0, len = sf.getCommunityCardsCount(); i < len; i++) {
            CardSF sfCard = sf.getCommunityCards(i);
            communityCards[i] = sfCard.hasRank() ? Card.createFrom(sfCard) : null;
        }

        lastBetOrRaiseAmount = sf.getLastBetOrRaiseAmount();
        callAmount = sf.getCallAmount();
        pots = sf.hasPots() ? Pots.createFrom(sf.getPots()) : null;
        // reconstitute links the restored pots to the new Seat objects, which must already be in
        // the array.
        if (pots != null) {
            pots.reconstitute(seats);
        }
        dealerSeatIdx = sf.getDealerSeatIdx();
        actingSeatIdx = sf.getActingSeatIdx();

        // look up the last aggressor by player id among the restored seats
        lastAggressorThisRound = null;
        // A stored aggressor id with no matching seated player makes the restore fail.
        if (sf.hasLastAggressorThisRoundPlayerId()) {
            long playerId = sf.getLastAggressorThisRoundPlayerId();
            for (int i = 0; i < seats.length; i++) {
                Seat seat = seats[i];
                if (seat != null && seat.getPlayer().getId() == playerId) {
                    lastAggressorThisRound = seats[i];
                    break;
                }
            }

            if (lastAggressorThisRound == null) {
                throw new IllegalStateException("Could not find seated last aggressor player for player id "
                        + playerId);
            }
        }

        lastTurnTimerStartedAt = sf.getLastTurnTimerStartedAt();
        tableState = sf.getTableState();
        // Expects the snapshot to hold at least externalTimerIds.length entries, as
        // createMessageLite writes.
        for (int i = 0; i < externalTimerIds.length; i++) {
            externalTimerIds[i] = sf.getExternalTimerIds(i);
        }

        try {
            tableListener = (TableListener) SerializationUtils.deserialize(sf.getTableListenerSerialized().toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return this;
    }

    /**
     * Holds a fixed time; nothing advances it except another setCurrentTimeMillis call.
     */
    private static final class TestTimeProvider {

        long currentMillis;

        private TestTimeProvider(long currentMillis) {
            this.currentMillis = currentMillis;
        }
    }

}
