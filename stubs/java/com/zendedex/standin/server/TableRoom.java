// Part of the game server stand-in (the real game server cannot be had): see the class comment below.
package com.zendedex.standin.server;

import com.valvirel.pokermodel.Player;
import com.valvirel.pokermodel.PlayerDao;
import com.valvirel.pokermodel.Seat;
import com.valvirel.pokermodel.Table;
import com.valvirel.pokermodel.TableListener;
import com.valvirel.pokermodel.TimerHandler;
import com.valvirel.pokermodel.TimerItem;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the game server's table host (part of the game server stand-in). One project
 * {@link Table} deals, bets, builds pots and picks winners; this class gives it a thread of its
 * own (every call into the table and every timer runs there), hands its events to the connections
 * at the table, keeps bankrolls through {@link PlayerDao} and may seat one robot that checks or
 * calls so that one person can play, or robots in every free seat of a Sit and Go.
 */
final class TableRoom implements TableListener, TimerHandler, PlayerDao {
    private static final Logger LOG = Logger.getLogger(TableRoom.class.getSimpleName());
    static final long SIT_AND_GO_STARTING_STACK = 1500;

    final transient GameServerStandIn server;
    final transient Table table;
    final PokerProtobuf.BlindsAndBuyInRange range;
    final PokerProtobuf.TableSpeed speed;
    final PokerProtobuf.TournamentParameters tournament;
    final String inviteCode;
    private final transient ScheduledExecutorService thread;
    private final transient Map<Long, ScheduledFuture<?>> timers = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
    private long lastTimerId;

    // Who is at the table, by table player id; touched on the table's thread only, read anywhere
    private final transient Map<Long, Member> members = new ConcurrentHashMap<Long, Member>();
    private transient Member robot;
    // Chips won by each player id in the hand being played
    private final transient Map<Long, Long> wonThisHand = new ConcurrentHashMap<Long, Long>();
    // Connections that joined and did not leave; guarded by the server's lock
    int connections;

    static final class Member {
        final Player player;
        final Account account;
        final ClientConnection connection;

        Member(Player player, Account account, ClientConnection connection) {
            this.player = player;
            this.account = account;
            this.connection = connection;
        }
    }

    TableRoom(GameServerStandIn server, long id, PokerProtobuf.BlindsAndBuyInRange range, int maxPlayers,
            PokerProtobuf.TableSpeed speed, boolean privateTable, PokerProtobuf.TournamentParameters tournament,
            String inviteCode) {
        this.server = server;
        this.range = range;
        this.speed = speed;
        this.tournament = tournament;
        this.inviteCode = inviteCode;
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Table-" + id);
            t.setDaemon(true);
            return t;
        });
        table = new Table(id, this, this);
        table.setListener(this);
        table.setBigBlind(range.getBigBlind());
        table.setMinBuyIn(range.getMinBuyIn());
        table.setMaxBuyIn(range.getMaxBuyIn());
        table.setMaxPlayers(maxPlayers);
        table.setFastTable(speed == PokerProtobuf.TableSpeed.FAST);
        table.setPrivateTable(privateTable);
        table.setSitAndGoTable(tournament != null);
        GameServerStandIn.Options o = server.options;
        if (o.tableDelayMillis >= 0) {
            table.setStartHandDelayMillis(o.tableDelayMillis);
            table.setDelayAfterPocketDeal(o.tableDelayMillis);
            table.setDelayPerWinnerMillis(o.tableDelayMillis);
        }
        if (tournament != null && o.blindLevelMillis > 0) {
            table.setSitAndGoTimeBetweenBlindLevels(o.blindLevelMillis);
        }
    }

    /** Runs the task on the table's thread. */
    void post(Runnable task) {
        if (thread.isShutdown()) {
            return;
        }
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Table " + table.getId() + " task failed", e);
            }
        });
    }

    void shutdown() {
        thread.shutdownNow();
    }

    Member findMember(ClientConnection connection) {
        for (Member m : members.values()) {
            if (m.connection == connection) {
                return m;
            }
        }
        return null;
    }

    Member findMember(long playerId) {
        return members.get(playerId);
    }

    // ---- called on the table's thread ----

    void join(ClientConnection connection, Account account) {
        Player player = new Player(table.generatePlayerId(), account.userId);
        members.put(player.getId(), new Member(player, account, connection));
    }

    void leave(ClientConnection connection) {
        Member m = findMember(connection);
        if (m == null) {
            return;
        }
        table.stand(m.player);
        members.remove(m.player.getId());
        seatOrStandRobot();
    }

    void sit(ClientConnection connection, int seatIdx, long buyIn) {
        Member m = findMember(connection);
        if (m == null) {
            return;
        }
        if (table.isSitAndGoTable()) {
            table.sitForTourney(m.player, seatIdx, buyIn, SIT_AND_GO_STARTING_STACK);
            // a Sit and Go starts with every seat taken: robots take the free ones
            boolean seated = table.findPlayerSeat(m.player.getId()) != null;
            for (int i = 0; seated && server.options.robot && i < Table.MAX_SEATS; i++) {
                if (!table.createTableInfo().getSeats(i).hasPlayerInfo()) {
                    Account account = server.robotAccount(table.getMaxBuyIn());
                    Member r = new Member(new Player(table.generatePlayerId(), account.userId), account, null);
                    members.put(r.player.getId(), r);
                    table.sitForTourney(r.player, i, table.getMaxBuyIn(), SIT_AND_GO_STARTING_STACK);
                }
            }
        } else {
            table.sit(m.player, seatIdx, buyIn);
        }
        seatOrStandRobot();
    }

    /** A robot keeps a lone seated person company at a cash table and leaves when nobody is seated. */
    private void seatOrStandRobot() {
        if (!server.options.robot || table.isSitAndGoTable()) {
            return;
        }
        int seatedHumans = 0;
        boolean robotSeated = false;
        for (Player p : table.getSeatedPlayers()) {
            Seat seat = table.findPlayerSeat(p.getId());
            if (robot != null && p.equals(robot.player)) {
                robotSeated = !seat.isStanding();
            } else if (!seat.isStanding()) {
                seatedHumans++;
            }
        }
        if (seatedHumans == 0 && robotSeated) {
            table.stand(robot.player);
            members.remove(robot.player.getId());
            robot = null;
        } else if (seatedHumans == 1 && !robotSeated && table.isSeatAvailable()) {
            // the seat across from the person, or else the first free one
            PokerProtobuf.TableInfo info = table.createTableInfo();
            int seatIdx = -1;
            for (int i = 0; i < Table.MAX_SEATS; i++) {
                if (info.getSeats(i).hasPlayerInfo()) {
                    int across = (i + Table.MAX_SEATS / 2) % Table.MAX_SEATS;
                    seatIdx = info.getSeats(across).hasPlayerInfo() ? seatIdx : across;
                }
            }
            for (int i = 0; i < Table.MAX_SEATS && seatIdx == -1; i++) {
                seatIdx = info.getSeats(i).hasPlayerInfo() ? -1 : i;
            }
            if (robot != null) {
                members.remove(robot.player.getId());
            }
            Account account = server.robotAccount(table.getMaxBuyIn());
            robot = new Member(new Player(table.generatePlayerId(), account.userId), account, null);
            members.put(robot.player.getId(), robot);
            table.sit(robot.player, seatIdx, table.getMaxBuyIn());
        }
    }

    private void robotAct(Member r, PokerProtobuf.TurnInfo turn) {
        thread.schedule(() -> {
            try {
                if (turn.getPossibleActionsList().contains(PokerProtobuf.PlayerAction.Check)) {
                    table.check(r.player);
                } else {
                    table.call(r.player);
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Robot action failed", e);
            }
        }, server.options.robotDelayMillis, TimeUnit.MILLISECONDS);
    }

    void chat(ClientConnection connection, PokerProtobuf.ChatMessage chat) {
        Member m = findMember(connection);
        if (m != null) {
            onTableEvent(table, EventUtils.buildEvent(116, PokerProtobuf.chatMessage,
                    chat.toBuilder().setPlayerId(m.player.getId())));
        }
    }

    // ---- TableListener ----

    @Override
    public void onTableChanged(Table table) {
        table.notifyTableOfCummulativeChange();
    }

    @Override
    public void onPlayerEvent(Table table, Player player, Event event) {
        Member m = members.get(player.getId());
        if (m == null) {
            return;
        }
        if (m.connection != null) {
            m.connection.send(event);
        } else if (m.account.robot && event.getType() == 49) {
            robotAct(m, event.getExtension(PokerProtobuf.turnInfo));
        }
        if (event.getType() == 119) {
            server.recordTournamentPlacing(m.account, event.getExtension(PokerProtobuf.tournamentPlacing));
        }
    }

    @Override
    public void onTableEvent(Table table, Event event) {
        recordStats(event);
        if (event.getType() == 60 || event.getType() == 73) {
            // someone stood up or the table waits for players: after this step, see to the robot
            post(this::seatOrStandRobot);
        }
        for (Member m : new ArrayList<Member>(members.values())) {
            if (m.connection != null) {
                m.connection.send(event);
            }
        }
    }

    private void recordStats(Event event) {
        switch (event.getType()) {
        case 62: // hand started
            wonThisHand.clear();
            List<Account> playing = new ArrayList<Account>();
            for (Player p : table.getSeatedPlayers()) {
                Member m = members.get(p.getId());
                if (m != null && !table.findPlayerSeat(p.getId()).isSittingOut()) {
                    playing.add(m.account);
                }
            }
            server.recordHandStarted(playing, table.getBigBlind());
            break;
        case 52: // folded
            Member folder = members.get(event.getExtension(PokerProtobuf.playerInfo).getPlayerId());
            if (folder != null) {
                server.recordFold(folder.account, table.createTableInfo().getTableState());
            }
            break;
        case 55: // bet
        case 56: // raised
            long raiserId = event.getType() == 55 ? event.getExtension(PokerProtobuf.betInfo).getPlayerId()
                    : event.getExtension(PokerProtobuf.raiseInfo).getPlayerId();
            Member raiser = members.get(raiserId);
            if (raiser != null) {
                server.recordRaise(raiser.account);
            }
            break;
        case 63: // winner at showdown
        case 64: // last one standing
        case 65: // uncontested side pot
            PokerProtobuf.WinnerInfo win = event.getExtension(PokerProtobuf.winnerInfo);
            Member winner = members.get(win.getPlayerInfo().getPlayerId());
            if (winner != null) {
                long total = wonThisHand.merge(win.getPlayerInfo().getPlayerId(), win.getAmount(), Long::sum);
                server.recordWin(winner.account, win, total, event.getType() == 63);
            }
            break;
        }
    }

    // ---- TimerHandler ----

    @Override
    public long executeLater(Table table, Player player, int callbackId, int delayMillis) {
        long id = ++lastTimerId;
        if (thread.isShutdown()) {
            return id;
        }
        long when = System.currentTimeMillis() + delayMillis;
        TimerItem item = new TimerItem(table.getId(), player == null ? -1 : player.getId(), callbackId, delayMillis, when);
        timers.put(id, thread.schedule(() -> {
            // a timer cancelled after it was taken off the queue does not fire
            if (timers.remove(id) != null) {
                try {
                    table.executeTimer(item);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Table " + table.getId() + " timer failed", e);
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS));
        return id;
    }

    @Override
    public void cancel(Table table, long id) {
        ScheduledFuture<?> future = timers.remove(id);
        if (future != null) {
            future.cancel(false);
        }
    }

    // ---- PlayerDao ----

    private Account accountOf(Player player) {
        Member m = members.get(player.getId());
        if (m == null) {
            throw new IllegalStateException("No account for player " + player);
        }
        return m.account;
    }

    @Override
    public void buyIntoTable(Player player, long tableId, long amountToBuy) throws Exception {
        // at a Sit and Go this only checks the entry; buyIntoTourney charges it when play starts
        server.buyIn(accountOf(player), amountToBuy, !table.isSitAndGoTable());
    }

    @Override
    public void buyIntoTourney(Player player, long tableId, long amountToBuy) {
        server.buyIntoTourney(accountOf(player), amountToBuy);
    }

    @Override
    public void cashOutOfTable(Player player, long tableId, long amountToCash) {
        server.cashOut(accountOf(player), amountToCash);
    }

    @Override
    public void creditTourneyWinnings(Player player, long tourneyId, long winnings) {
        server.creditTourneyWinnings(accountOf(player), winnings);
    }
}
