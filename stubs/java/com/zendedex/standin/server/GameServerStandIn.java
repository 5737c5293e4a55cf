// Part of the game server stand-in (the real game server cannot be had): see the class comment below.
package com.zendedex.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ExtensionRegistryLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendedex.mp.common.EncodingUtils;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.OAuth2Constants;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game server, which cannot be had: a plain program on loopback that lets the
 * app's code run. HTTP (the JDK's server) answers the config the app loads at start, the
 * {@code /host} redirect, a token check for the Google sign-in path and, standing in for the push
 * service too, {@code /push}, where a device's messaging asks for its pushes; TCP carries the
 * length-delimited {@link Event} protocol of {@code SyriousMPClient}: handshake, login, lobby,
 * tables (run by the project's own {@code pokermodel.Table}, see {@link TableRoom}), chat,
 * friends and shop. Players, bankrolls, friendships and tables live in memory only.
 *
 * <p>Settings come from {@code name=value} arguments or {@code standin.name} system properties
 * (arguments win); see {@link Options}.
 */
public class GameServerStandIn {
    private static final Logger LOG = Logger.getLogger(GameServerStandIn.class.getSimpleName());

    /** The app's versionCode (BuildConfig.VERSION_CODE), listed for the "dev" environment. */
    static final int ANDROID_VERSION_CODE = 47;
    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    static final long LOTTERY_MAX_WINNABLE = 5000;
    static final long BANKRUPTCY_GRANT = 2000;

    static final PokerProtobuf.BlindsAndBuyInRange[] BLINDS = {
            blinds(5, 10, 200, 1000), blinds(10, 20, 400, 2000), blinds(25, 50, 1000, 5000),
            blinds(50, 100, 2000, 10000), blinds(100, 200, 4000, 20000), blinds(500, 1000, 20000, 100000) };
    static final int[] MAX_PLAYERS = { 2, 6, 9 };

    private static PokerProtobuf.BlindsAndBuyInRange blinds(long small, long big, long minBuyIn, long maxBuyIn) {
        return PokerProtobuf.BlindsAndBuyInRange.newBuilder().setSmallBlind(small).setBigBlind(big)
                .setMinBuyIn(minBuyIn).setMaxBuyIn(maxBuyIn).build();
    }
    static final long[] SIT_AND_GO_BUY_INS = { 500, 2000, 10000 };
    /** chips_CHIPS_CENTS: the chips the SKU grants and its price in cents, which the store (and its stand-in) reads from the name. */
    static final String[] SKU_IDS = { "chips_10000_99", "chips_55000_499", "chips_120000_999", "chips_325000_2499", "chips_700000_4999", "chips_1500000_9999" };
    static final float[] SKU_BONUS = { 0f, .1f, .2f, .3f, .4f, .5f };
    static final int BOARD_CHIP_BANK = 1, BOARD_NET_PROFIT = 2, SCOPE_EVERYONE = 1, SCOPE_FRIENDS = 2;

    /** Settings, each from an argument {@code name=value} or the system property {@code standin.name}. */
    public static final class Options {
        /** Ports on 127.0.0.1; 0 takes a free one. */
        public int httpPort = 8080, tcpPort = 9090;
        /** Account names (Google e-mail or guest device id) whose login is refused as suspended. */
        public Set<String> suspended = new HashSet<String>();
        /** Google OAuth2 tokens the token check knows, token to account e-mail. */
        public Map<String, String> googleTokens = new HashMap<String, String>();
        public long startingChips = 10000;
        /** Seat a robot that checks or calls beside a lone player at a cash table; robots fill a Sit and Go. */
        public boolean robot = true;
        public long robotDelayMillis = 1500;
        /** Table pauses (hand start, after the deal, per winner); negative keeps the table's own. */
        public int tableDelayMillis = -1;
        /** Time between a Sit and Go's blind levels; 0 keeps the table's own. */
        public long blindLevelMillis;
        /** Base64 X.509 RSA key that signs purchases; without it no purchase is proven. */
        public String iapPublicKey;
        /** Hands a player plays to go up a level, which awards 1000 chips a level. */
        public int handsPerLevel = 25;

        public static Options from(String... args) {
            Map<String, String> values = new HashMap<String, String>();
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("standin.")) {
                    values.put(name.substring("standin.".length()), System.getProperty(name));
                }
            }
            for (String arg : args) {
                int eq = arg.indexOf('=');
                if (eq > 0) {
                    values.put(arg.substring(0, eq).replaceFirst("^-+", ""), arg.substring(eq + 1));
                }
            }
            Options o = new Options();
            for (Map.Entry<String, String> e : values.entrySet()) {
                String v = e.getValue().trim();
                switch (e.getKey()) {
                case "httpPort": o.httpPort = Integer.parseInt(v); break;
                case "tcpPort": o.tcpPort = Integer.parseInt(v); break;
                case "suspended": o.suspended.addAll(list(v)); break;
                case "googleTokens":
                    for (String pair : list(v)) {
                        int colon = pair.indexOf(':');
                        o.googleTokens.put(pair.substring(0, colon), pair.substring(colon + 1));
                    }
                    break;
                case "startingChips": o.startingChips = Long.parseLong(v); break;
                case "robot": o.robot = Boolean.parseBoolean(v); break;
                case "robotDelayMillis": o.robotDelayMillis = Long.parseLong(v); break;
                case "tableDelayMillis": o.tableDelayMillis = Integer.parseInt(v); break;
                case "blindLevelMillis": o.blindLevelMillis = Long.parseLong(v); break;
                case "iapPublicKey": o.iapPublicKey = v; break;
                case "handsPerLevel": o.handsPerLevel = Integer.parseInt(v); break;
                default: LOG.warning("Unknown setting " + e.getKey());
                }
            }
            return o;
        }

        private static List<String> list(String v) {
            List<String> items = new ArrayList<String>();
            for (String item : v.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
            return items;
        }
    }

    final Options options;
    private final ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
    private final Random random = new Random();
    private final AtomicLong ids = new AtomicLong(1000);
    private HttpServer http;
    private ServerSocket tcp;

    // Guarded by this
    private final Map<String, Account> accountsByKey = new HashMap<String, Account>();
    private final Map<Long, Account> accountsById = new HashMap<Long, Account>();
    private final List<TableRoom> rooms = new ArrayList<TableRoom>();
    private final Map<String, long[]> friendRequests = new HashMap<String, long[]>();
    private final Set<String> claimedOrderIds = new HashSet<String>();

    public GameServerStandIn(Options options) {
        this.options = options;
        PokerProtobuf.registerAllExtensions(registry);
    }

    public static void main(String[] args) throws IOException {
        GameServerStandIn server = new GameServerStandIn(Options.from(args));
        server.start();
        System.out.println("Game server stand-in: config http://127.0.0.1:" + server.getHttpPort()
                + "/poker-config.json, game TCP 127.0.0.1:" + server.getTcpPort());
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(options.tcpPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, options.httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        Thread acceptor = new Thread(this::acceptLoop, "StandInAccept");
        acceptor.start();
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignore) {
        }
        synchronized (this) {
            for (Account a : accountsById.values()) {
                if (a.connection != null) {
                    a.connection.close();
                }
            }
            for (TableRoom r : rooms) {
                r.shutdown();
            }
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    /** The invite codes of the private tables open now, as their hosts hand them to friends. */
    public synchronized List<String> getPrivateTableInviteCodes() {
        List<String> codes = new ArrayList<String>();
        for (TableRoom r : rooms) {
            if (r.table.isPrivateTable()) {
                codes.add(r.inviteCode);
            }
        }
        return codes;
    }

    /** The URL the app's configUrl setting points at. */
    public String getConfigUrl() {
        return "http://127.0.0.1:" + getHttpPort() + "/poker-config.json";
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                socket.setTcpNoDelay(true);
                Thread t = new Thread(new ClientConnection(this, socket, registry), "StandInClient-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!tcp.isClosed()) {
                    LOG.log(Level.WARNING, "Accept failed", e);
                }
            }
        }
    }

    long newSessionId() {
        return ids.incrementAndGet();
    }

    // ---- HTTP ----

    private void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String type = "text/plain";
        String body;
        if (path.equals("/poker-config.json")) {
            // prod, beta and alpha list no version, so the app takes "dev"
            String empty = "{\"android_versions\":[]}";
            body = "{\"prod\":" + empty + ",\"beta\":" + empty + ",\"alpha\":" + empty
                    + ",\"dev\":{\"android_versions\":[" + ANDROID_VERSION_CODE + "],\"use_ssl\":false,\"servers\":[\"127.0.0.1:"
                    + getHttpPort() + "\"],\"use_cb\":false}}";
            type = "application/json";
        } else if (path.equals("/host")) {
            body = "127.0.0.1:" + getTcpPort();
        } else if (path.equals("/oauth2/v1/tokeninfo")) {
            String email = options.googleTokens.get(queryParam(query, "access_token"));
            type = "application/json";
            if (email == null) {
                status = 400;
                body = "{\"error\":\"invalid_token\"}";
            } else {
                // Any token listed in googleTokens gets this same fixed answer: a verified e-mail
                // and an expires_in of 3600, however long ago it was set. Google's tokeninfo
                // endpoint instead reports the seconds a token has left, and it accepts only
                // tokens that Google issued.
                body = "{\"email\":\"" + email + "\",\"verified_email\":true,\"scope\":\"profile email\",\"expires_in\":3600}";
            }
        } else if (path.matches("/country_flags_80x60/[a-z]{2}\\.png")) {
            byte[] png = flag(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('/') + 3));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(png);
            }
            return;
        } else if (path.equals("/push")) {
            body = takePushes(queryParam(query, "token"));
            type = "application/json";
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * No flag pictures are at hand: an 80x60 picture of three bands, the outer ones coloured from
     * the two letters of the country code.
     */
    static byte[] flag(String countryCode) throws IOException {
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        int[] bands = { Color.HSBtoRGB((countryCode.charAt(0) - 'a') / 26f, .8f, .9f), 0xffffff,
                Color.HSBtoRGB((countryCode.charAt(1) - 'a') / 26f, .8f, .9f) };
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                image.setRGB(x, y, bands[y / 20]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    // ---- login ----

    synchronized void login(ClientConnection connection, PokerProtobuf.LoginRequest request) {
        String acctType = request.getAuthAcctType();
        String name;
        if (OAuth2Constants.ACCT_TYPE_POKER_GUEST.equals(acctType)) {
            name = guestDeviceId(request.getAuthToken(), request.getDeviceUID());
        } else if (OAuth2Constants.ACCT_TYPE_GOOGLE.equals(acctType)) {
            name = options.googleTokens.get(request.getAuthToken());
        } else {
            name = null;
        }
        if (name == null) {
            connection.send(loginFailure(false, "Invalid login", 0));
            return;
        }
        String key = acctType + ":" + name;
        Account account = accountsByKey.get(key);
        boolean created = false, upgraded = false;
        if (account == null) {
            Account guest = accountsByKey.get(OAuth2Constants.ACCT_TYPE_POKER_GUEST + ":" + request.getDeviceUID());
            account = newAccount(key, name, !OAuth2Constants.ACCT_TYPE_GOOGLE.equals(acctType), false);
            account.nickName = account.guest ? "Guest" + account.userId : name.replaceFirst("@.*", "");
            if (guest != null && !account.guest) {
                // a guest signing in with Google keeps the guest's chips and friends
                upgraded = true;
                account.bankroll = guest.bankroll;
                account.lastLotteryGrantAt = guest.lastLotteryGrantAt;
                guest.bankroll = 0;
                account.friendIds.addAll(guest.friendIds);
            }
            created = !upgraded;
        }
        if (options.suspended.contains(name)) {
            connection.send(loginFailure(true, "Account suspended", account.userId));
            return;
        }
        if (account.connection != null && account.connection != connection) {
            account.connection.close();
        }
        if (connection.account != null && connection.account != account) {
            connection.account.connection = null;
        }
        account.connection = connection;
        account.localeTag = request.getLocaleTag();
        if (request.hasGcmRegistrationId()) {
            account.pushToken = request.getGcmRegistrationId();
        }
        account.lastSeenAt = System.currentTimeMillis();
        connection.account = account;
        // on the host and path that the app's manifest takes, so that a device opens it in the app; it is never fetched
        String link = "http://games.example/poker/invite/new_friend/?inviteCode=" + account.offlineFriendCode;
        connection.send(EventUtils.buildEvent(31, 1000, PokerProtobuf.loginResponse, PokerProtobuf.LoginResponse.newBuilder()
                .setUserId(account.userId).setIsDeviceGuest(account.guest).setNewUserCreated(created)
                .setUpgradedFromDeviceGuest(upgraded)
                .setOfflineFriendInviteInfo(PokerProtobuf.OfflineFriendInviteInfo.newBuilder()
                        .setInstallAppUrl(link).setAcceptFriendUrl(link))));
        grantLotteryIfDue(account);
    }

    /**
     * A guest token (PokerController.loginAsGuest) carries the app signature and the device id
     * interleaved (EncodingUtils); it counts only if it carries the device id the login names.
     */
    static String guestDeviceId(String token, String deviceUID) {
        if (token.length() < 11 || deviceUID.isEmpty()) {
            return null;
        }
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < token.length() - 10; i += 3) {
            signature.append(token.charAt(i));
        }
        try {
            return deviceUID.equals(EncodingUtils.decodeDeviceUUIDFromToken(signature.toString(), token)) ? deviceUID : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Account newAccount(String key, String name, boolean guest, boolean robot) {
        Account a = new Account(ids.incrementAndGet(), key, name, guest, robot, UUID.randomUUID().toString());
        a.avatarInfo = PokerProtobuf.AvatarInfo.newBuilder().setAvatarId(random.nextInt(8)).build();
        a.bankroll = options.startingChips;
        accountsByKey.put(key, a);
        accountsById.put(a.userId, a);
        return a;
    }

    synchronized Account robotAccount(long chips) {
        Account a = accountsByKey.get("robot");
        if (a == null) {
            a = newAccount("robot", "robot", false, true);
            a.nickName = "Robot";
        }
        a.bankroll = Math.max(a.bankroll, chips);
        return a;
    }

    private static Event loginFailure(boolean suspended, String reason, long userId) {
        return EventUtils.buildEvent(134, 1000, PokerProtobuf.loginFailure, PokerProtobuf.LoginFailure.newBuilder()
                .setIsSuspended(suspended).setReason(reason).setUserId(userId));
    }

    /** Once a day at login: a draw, or a fixed grant when the bankroll cannot buy into the smallest table. */
    private void grantLotteryIfDue(Account account) {
        long now = System.currentTimeMillis();
        if (now - account.lastLotteryGrantAt < DAY_MILLIS) {
            return;
        }
        account.lastLotteryGrantAt = now;
        boolean bankrupt = account.bankroll < BLINDS[0].getMinBuyIn();
        long grant = bankrupt ? BANKRUPTCY_GRANT : 100 * (5 + random.nextInt((int) (LOTTERY_MAX_WINNABLE / 100) - 4));
        account.bankroll += grant;
        account.connection.send(EventUtils.buildEvent(92, 1000, PokerProtobuf.lotteryGrant, PokerProtobuf.LotteryGrant.newBuilder()
                .setGrantAmount(grant).setBankroll(account.bankroll).setMaxWinnableAmount(LOTTERY_MAX_WINNABLE)
                .setIsBankruptcyProtection(bankrupt)));
    }

    void logout(ClientConnection connection) {
        leaveRoom(connection);
        synchronized (this) {
            Account a = connection.account;
            if (a != null && a.connection == connection) {
                a.connection = null;
                a.lastSeenAt = System.currentTimeMillis();
            }
            connection.account = null;
        }
    }

    /** Drops every player's link, as a network fault would. */
    public synchronized void dropConnections() {
        for (Account a : accountsById.values()) {
            if (a.connection != null) {
                a.connection.close();
            }
        }
    }

    void onDisconnect(ClientConnection connection) {
        logout(connection);
    }

    // ---- tables ----

    /** Stands the connection up and, when nobody is left at the table, closes it after that. */
    void leaveRoom(ClientConnection connection) {
        TableRoom r;
        boolean empty;
        synchronized (this) {
            r = connection.room;
            connection.room = null;
            empty = r != null && --r.connections == 0 && rooms.remove(r);
        }
        if (r != null) {
            r.post(() -> r.leave(connection));
        }
        if (empty) {
            r.post(r::shutdown);
        }
    }

    private void joinRoom(ClientConnection connection, TableRoom room, Event reply) {
        if (connection.room == room) {
            connection.send(reply);
            return;
        }
        leaveRoom(connection);
        synchronized (this) {
            connection.room = room;
            room.connections++;
        }
        Account account = connection.account;
        room.post(() -> room.join(connection, account));
        connection.send(reply);
    }

    private synchronized TableRoom findOrCreateRoom(PokerProtobuf.BlindsAndBuyInRange range, int maxPlayers,
            PokerProtobuf.TableSpeed speed, boolean matchUp) {
        TableRoom best = null;
        for (TableRoom r : rooms) {
            boolean fits = r.tournament == null && !r.table.isPrivateTable() && r.range.getBigBlind() == range.getBigBlind()
                    && (matchUp || (r.speed == speed && r.table.getMaxPlayers() == maxPlayers))
                    && r.connections < r.table.getMaxPlayers();
            if (fits && (best == null || r.connections > best.connections)) {
                best = r;
            }
        }
        return best != null ? best : newRoom(range, maxPlayers, speed, false, null);
    }

    private synchronized TableRoom newRoom(PokerProtobuf.BlindsAndBuyInRange range, int maxPlayers,
            PokerProtobuf.TableSpeed speed, boolean privateTable, PokerProtobuf.TournamentParameters tournament) {
        TableRoom r = new TableRoom(this, ids.incrementAndGet(), range, maxPlayers, speed, privateTable, tournament,
                UUID.randomUUID().toString());
        rooms.add(r);
        return r;
    }

    private synchronized TableRoom findRoomByInviteCode(String code) {
        for (TableRoom r : rooms) {
            if (r.inviteCode.equals(code)) {
                return r;
            }
        }
        return null;
    }

    private static PokerProtobuf.BlindsAndBuyInRange findRange(long bigBlind) {
        for (PokerProtobuf.BlindsAndBuyInRange r : BLINDS) {
            if (r.getBigBlind() == bigBlind) {
                return r;
            }
        }
        return BLINDS[0];
    }

    private void playNow(ClientConnection connection) {
        // the highest stakes whose full buy-in the bankroll covers, or else the lowest
        PokerProtobuf.BlindsAndBuyInRange range = BLINDS[0];
        for (PokerProtobuf.BlindsAndBuyInRange r : BLINDS) {
            if (r.getMaxBuyIn() <= connection.account.bankroll) {
                range = r;
            }
        }
        TableRoom room = findOrCreateRoom(range, 9, PokerProtobuf.TableSpeed.NORMAL, true);
        joinRoom(connection, room, EventUtils.buildEvent(37, 1000, PokerProtobuf.joinResponse, joinResponse(room, null)));
    }

    private void join(ClientConnection connection, PokerProtobuf.JoinRequest request) {
        TableRoom room;
        if (request.hasInviteCode()) {
            room = findRoomByInviteCode(request.getInviteCode());
        } else if (request.hasFriendId()) {
            synchronized (this) {
                Account friend = accountsById.get(request.getFriendId());
                boolean isFriend = friend != null && friend.friendIds.contains(connection.account.userId);
                room = isFriend && friend.connection != null ? friend.connection.room : null;
            }
        } else {
            PokerProtobuf.BlindsAndBuyInRange range = findRange(request.getBlindsAndBuyInRange().getBigBlind());
            int maxPlayers = Arrays.stream(MAX_PLAYERS).anyMatch(n -> n == request.getMaxPlayers()) ? request.getMaxPlayers() : 9;
            room = request.getCreatePrivateTable() ? newRoom(range, maxPlayers, request.getTableSpeed(), true, null)
                    : findOrCreateRoom(range, maxPlayers, request.getTableSpeed(), request.getMatchUp());
        }
        if (room == null) {
            LOG.info("No table for join request " + request);
        } else if (room.tournament != null) {
            joinRoom(connection, room, EventUtils.buildEvent(122, 1000, PokerProtobuf.tournamentJoinResponse,
                    PokerProtobuf.TournamentJoinResponse.newBuilder().setOriginalRequest(
                            PokerProtobuf.TournamentJoinRequest.newBuilder().setTournamentParams(room.tournament))));
        } else {
            joinRoom(connection, room, EventUtils.buildEvent(37, 1000, PokerProtobuf.joinResponse, joinResponse(room, request)));
        }
    }

    private static PokerProtobuf.JoinResponse joinResponse(TableRoom room, PokerProtobuf.JoinRequest request) {
        PokerProtobuf.JoinResponse.Builder b = PokerProtobuf.JoinResponse.newBuilder().setBlindsAndBuyInRange(room.range)
                .setTableSpeed(room.speed).setMaxPlayers(room.table.getMaxPlayers());
        return request == null ? b.build() : b.setRequest(request).build();
    }

    private void joinTournament(ClientConnection connection, PokerProtobuf.TournamentJoinRequest request) {
        long buyIn = request.getTournamentParams().getBuyIn();
        if (Arrays.stream(SIT_AND_GO_BUY_INS).noneMatch(b -> b == buyIn)) {
            return;
        }
        TableRoom room = null;
        synchronized (this) {
            for (TableRoom r : rooms) {
                if (r.tournament != null && r.tournament.getBuyIn() == buyIn && !r.table.hasSitAndGoTourneyStarted()
                        && r.connections < r.table.getMaxPlayers()) {
                    room = r;
                }
            }
            if (room == null) {
                room = newRoom(PokerProtobuf.BlindsAndBuyInRange.newBuilder().setSmallBlind(10).setBigBlind(20)
                        .setMinBuyIn(buyIn).setMaxBuyIn(buyIn).build(), 9, PokerProtobuf.TableSpeed.NORMAL, false,
                        tournament(buyIn));
            }
        }
        joinRoom(connection, room, EventUtils.buildEvent(122, 1000, PokerProtobuf.tournamentJoinResponse,
                PokerProtobuf.TournamentJoinResponse.newBuilder().setOriginalRequest(request)));
    }

    /** Prizes as the table pays them: the nine entries shared 50/30/20 among the first three. */
    private static PokerProtobuf.TournamentParameters tournament(long buyIn) {
        return PokerProtobuf.TournamentParameters.newBuilder().setBuyIn(buyIn)
                .addPrizeAmounts(Math.round(buyIn * 9 * .5)).addPrizeAmounts(Math.round(buyIn * 9 * .3))
                .addPrizeAmounts(Math.round(buyIn * 9 * .2)).build();
    }

    // ---- bankroll and statistics (PlayerDao of every table) ----

    synchronized void buyIn(Account a, long amount, boolean charge) throws Exception {
        if (a.bankroll < amount) {
            throw new Exception("Bankroll " + a.bankroll + " below buy-in " + amount);
        }
        if (charge) {
            a.bankroll -= amount;
            a.boughtIn += amount;
        }
    }

    synchronized void buyIntoTourney(Account a, long amount) {
        a.bankroll -= amount;
        a.sitAndGoBuyIns += amount;
        a.sitAndGoPlayed++;
    }

    synchronized void cashOut(Account a, long amount) {
        a.bankroll += amount;
        a.cashedOut += amount;
    }

    synchronized void creditTourneyWinnings(Account a, long winnings) {
        a.bankroll += winnings;
        a.sitAndGoWinnings += winnings;
    }

    synchronized void recordTournamentPlacing(Account a, PokerProtobuf.TournamentPlacing placing) {
        a.sitAndGoInMoney += placing.getWinnings() > 0 ? 1 : 0;
        a.sitAndGoWon += placing.getPlace() == 1 ? 1 : 0;
    }

    synchronized void recordHandStarted(List<Account> playing, long bigBlind) {
        for (Account a : playing) {
            a.handsPlayed++;
            a.largestBigBlind = Math.max(a.largestBigBlind, bigBlind);
            a.handsByBigBlind.merge(bigBlind, 1L, Long::sum);
            if (a.handsPlayed % options.handsPerLevel == 0 && a.connection != null) {
                int level = 1 + (int) (a.handsPlayed / options.handsPerLevel);
                a.bankroll += 1000L * level;
                a.connection.send(EventUtils.buildEvent(102, 1000, PokerProtobuf.levelUpInfo,
                        PokerProtobuf.LevelUpInfo.newBuilder().setAmountWon(1000L * level).setNewLevel(level)));
            }
        }
    }

    synchronized void recordFold(Account a, PokerProtobuf.TableState state) {
        switch (state) {
        case PreFlop: a.foldsPreFlop++; break;
        case Flop: a.foldsAtFlop++; break;
        case Turn: a.foldsAtTurn++; break;
        case River: a.foldsAtRiver++; break;
        default: break;
        }
    }

    synchronized void recordRaise(Account a) {
        a.raises++;
    }

    synchronized void recordWin(Account a, PokerProtobuf.WinnerInfo win, long wonThisHand, boolean showdown) {
        a.totalWinnings += win.getAmount();
        a.largestWinInOneHand = Math.max(a.largestWinInOneHand, wonThisHand);
        if (showdown && win.getHandRank() > a.bestHandRank && win.getHand().getCardsCount() == 5) {
            a.bestHandRank = win.getHandRank();
            a.bestHand = win.getHand();
        }
    }

    // ---- lobby, social and shop ----

    void handleLobbyEvent(ClientConnection connection, Event event) {
        Account me = connection.account;
        switch (event.getType()) {
        case 36:
            playNow(connection);
            break;
        case 89:
            join(connection, event.getExtension(PokerProtobuf.joinRequest));
            break;
        case 121:
            joinTournament(connection, event.getExtension(PokerProtobuf.tournamentJoinRequest));
            break;
        case 87:
            connection.send(EventUtils.buildEvent(88, 1000, PokerProtobuf.joinParametersResponse,
                    PokerProtobuf.JoinParametersResponse.newBuilder().addAllBlindsAndBuyInRanges(Arrays.asList(BLINDS))
                            .addAllMaxPlayers(Arrays.stream(MAX_PLAYERS).boxed().toList())));
            break;
        case 123:
            PokerProtobuf.TournamentJoinParametersResponse.Builder tournaments = PokerProtobuf.TournamentJoinParametersResponse.newBuilder();
            for (long buyIn : SIT_AND_GO_BUY_INS) {
                tournaments.addTournamentParams(tournament(buyIn));
            }
            connection.send(EventUtils.buildEvent(124, 1000, PokerProtobuf.tournamentJoinParametersResponse, tournaments));
            break;
        case 90:
            profile(connection, event.getExtension(PokerProtobuf.profileRequest));
            break;
        case 105:
            changeProfile(me, event.getExtension(PokerProtobuf.profileChangeRequest));
            profile(connection, PokerProtobuf.ProfileRequest.newBuilder().setShortForm(true).build());
            break;
        case 129:
            connection.send(EventUtils.buildEvent(130, 1000, PokerProtobuf.leaderBoardDefinitions, leaderboardDefinitions()));
            break;
        case 131:
            connection.send(EventUtils.buildEvent(132, 1000, PokerProtobuf.leaderBoardResponse,
                    leaderboard(me, event.getExtension(PokerProtobuf.leaderBoardRequest))));
            break;
        case 125:
            connection.send(EventUtils.buildEvent(126, 1000, PokerProtobuf.generalNewsFeedResponse, generalNews()));
            break;
        case 103:
            connection.send(EventUtils.buildEvent(104, 1000, PokerProtobuf.friendNewsFeed, friendNews(me)));
            break;
        case 100:
            synchronized (this) {
                connection.send(EventUtils.buildEvent(101, 1000, PokerProtobuf.friendIdsInfo,
                        PokerProtobuf.FriendIdsInfo.newBuilder().addAllFriendIds(me.friendIds)));
            }
            break;
        case 95:
            TableRoom room = connection.room;
            long playerId = event.getExtension(PokerProtobuf.makeFriendRequest).getPlayerId();
            TableRoom.Member target = room == null ? null : room.findMember(playerId);
            if (target != null) {
                requestFriend(me, target.account);
            }
            break;
        case 96:
        case 97:
            answerFriendRequest(me, event.getExtension(PokerProtobuf.acceptRejectFriendRequest).getFriendRequestToken(),
                    event.getType() == 96);
            break;
        case 98:
            removeFriend(me, event.getExtension(PokerProtobuf.removeFriendInfo).getFriendId());
            connection.send(EventUtils.buildEvent(99, 1000));
            break;
        case 113:
            inviteToPlay(connection, event.getExtension(PokerProtobuf.inviteFriendToPlayRequest).getFriendId());
            break;
        case 114:
            acceptOfflineFriendRequest(me, event.getExtension(PokerProtobuf.acceptOfflineFriendRequestInfo).getOfflineFriendRequestCode());
            break;
        case 107:
            PokerProtobuf.SkuDetailsResponse.Builder skus = PokerProtobuf.SkuDetailsResponse.newBuilder();
            for (int i = 0; i < SKU_IDS.length; i++) {
                skus.addSkuDetail(PokerProtobuf.SkuDetail.newBuilder().setSkuId(SKU_IDS[i]).setNumChips(skuChips(SKU_IDS[i]))
                        .setBonusPct(SKU_BONUS[i]));
            }
            connection.send(EventUtils.buildEvent(108, 1000, PokerProtobuf.skuDetailsResponse, skus));
            break;
        case 109:
            if (recordPurchases(me, event.getExtension(PokerProtobuf.iapPurchases))) {
                connection.send(EventUtils.buildEvent(110, 1000));
            }
            break;
        case 111:
            long chips;
            synchronized (this) {
                chips = me.unclaimedChips;
                me.unclaimedChips = 0;
                me.bankroll += chips;
            }
            // the app shows an award for every answer, so nothing proven means no answer
            if (chips > 0) {
                connection.send(EventUtils.buildEvent(112, 1000, PokerProtobuf.claimIapPurchasesResponse,
                        PokerProtobuf.ClaimIapPurchasesResponse.newBuilder().setNumChipsPurchased(chips)));
            }
            break;
        default:
            LOG.info("Unhandled event type " + event.getType());
        }
    }

    private synchronized void profile(ClientConnection connection, PokerProtobuf.ProfileRequest request) {
        Account me = connection.account;
        Account subject = me;
        if (request.hasPlayerId()) {
            TableRoom room = connection.room;
            TableRoom.Member m = room == null ? null : room.findMember(request.getPlayerId());
            subject = m == null ? null : m.account;
        } else if (request.hasFriendId()) {
            subject = accountsById.get(request.getFriendId());
        }
        if (subject == null) {
            return;
        }
        long hands = Math.max(1, subject.handsPlayed);
        long netProfit = subject.cashedOut - subject.boughtIn;
        int level = 1 + (int) (subject.handsPlayed / options.handsPerLevel);
        PokerProtobuf.ProfileResponse.Builder b = PokerProtobuf.ProfileResponse.newBuilder().setOriginalRequest(request)
                .setAvatarInfo(subject.avatarInfo).setNickName(subject.nickName).setBankroll(subject.bankroll)
                .setLevel(level).setExperiencePoints(subject.handsPlayed % options.handsPerLevel)
                .setExperiencePointsNeededForNextLevel(options.handsPerLevel)
                .setIsAIUser(subject.robot).setNumHandsPlayed(subject.handsPlayed)
                .setLastSeenAtMillisUTC(subject.isConnected() ? 0 : subject.lastSeenAt)
                .setReturnOnInvestment(subject.boughtIn == 0 ? 0f : 100f * netProfit / subject.boughtIn)
                .setTotalNetProfit(netProfit).setLargestAmountWonInOneHand(subject.largestWinInOneHand)
                .setAvgWinningsPerHand(subject.totalWinnings / hands)
                .setPctHandsFoldedPreFlop(100f * subject.foldsPreFlop / hands).setPctHandsFoldedAtFlop(100f * subject.foldsAtFlop / hands)
                .setPctHandsFoldedAtTurn(100f * subject.foldsAtTurn / hands).setPctHandsFoldedAtRiver(100f * subject.foldsAtRiver / hands)
                .setPctRaises(100f * subject.raises / hands)
                .setLargestTablePlayedBB(subject.largestBigBlind).setMostFrequentlyPlayedBB(subject.mostFrequentBigBlind())
                .setNumSitAndGoTournamentsPlayed(subject.sitAndGoPlayed).setTotalSitAndGoWinnings(subject.sitAndGoWinnings)
                .setNumSitAndGoTournamentsInMoney(subject.sitAndGoInMoney).setNumSitAndGoTournamentsWon(subject.sitAndGoWon)
                .setPctSitAndGoTournamentsInMoney(subject.sitAndGoPlayed == 0 ? 0f : 100f * subject.sitAndGoInMoney / subject.sitAndGoPlayed)
                .setSitAndGoNetProfit(subject.sitAndGoWinnings - subject.sitAndGoBuyIns)
                .setSitAndGoReturnOnInvestment(subject.sitAndGoBuyIns == 0 ? 0f
                        : 100f * (subject.sitAndGoWinnings - subject.sitAndGoBuyIns) / subject.sitAndGoBuyIns)
                .setIsAtATable(subject.isAtATable()).setIsConnected(subject.isConnected());
        if (subject.localeTag != null) {
            b.setLocaleTag(subject.localeTag);
        }
        if (subject != me && me.friendIds.contains(subject.userId)) {
            b.setPlayerFriendId(subject.userId);
        }
        if (subject.bestHand != null) {
            b.addAllBestHandCards(subject.bestHand.getCardsList()).setBestHandRankOrdinalValue(subject.bestHandRank);
        }
        connection.send(EventUtils.buildEvent(91, 1000, PokerProtobuf.profileResponse, b));
    }

    private synchronized void changeProfile(Account me, PokerProtobuf.ProfileChangeRequest change) {
        String nick = change.getNickName().trim();
        if (!nick.isEmpty()) {
            me.nickName = nick.length() > 20 ? nick.substring(0, 20) : nick;
        }
        if (change.hasAvatarInfo()) {
            me.avatarInfo = change.getAvatarInfo();
        }
        if (change.hasPreferredCountryCode()) {
            PokerProtobuf.LocaleTag.Builder tag = me.localeTag == null ? PokerProtobuf.LocaleTag.newBuilder() : me.localeTag.toBuilder();
            me.localeTag = tag.setCountryCode(change.getPreferredCountryCode()).build();
        }
    }

    private static PokerProtobuf.LeaderBoardDefinitions leaderboardDefinitions() {
        List<PokerProtobuf.LeaderBoardSelection> scopes = Arrays.asList(
                PokerProtobuf.LeaderBoardSelection.newBuilder().setId(SCOPE_EVERYONE).setName("Everyone").build(),
                PokerProtobuf.LeaderBoardSelection.newBuilder().setId(SCOPE_FRIENDS).setName("Friends").build());
        return PokerProtobuf.LeaderBoardDefinitions.newBuilder().setDefaultLeaderboardId(BOARD_CHIP_BANK)
                .addBoards(PokerProtobuf.LeaderBoardDefinition.newBuilder().setId(BOARD_CHIP_BANK).setName("Chip Bank")
                        .addAllSelectionGroup1(scopes))
                .addBoards(PokerProtobuf.LeaderBoardDefinition.newBuilder().setId(BOARD_NET_PROFIT).setName("Net Profit")
                        .addAllSelectionGroup1(scopes))
                .build();
    }

    private synchronized PokerProtobuf.LeaderBoardResponse leaderboard(Account me, PokerProtobuf.LeaderBoardRequest request) {
        boolean netProfit = request.getLeaderboardId() == BOARD_NET_PROFIT;
        List<Account> leaders = new ArrayList<Account>();
        for (Account a : accountsById.values()) {
            boolean inScope = request.getSelectionId1() != SCOPE_FRIENDS || a == me || me.friendIds.contains(a.userId);
            if (!a.robot && inScope) {
                leaders.add(a);
            }
        }
        Comparator<Account> byValue = Comparator.comparingLong(a -> netProfit ? a.cashedOut - a.boughtIn : a.bankroll);
        leaders.sort(byValue.reversed());
        PokerProtobuf.LeaderBoardResponse.Builder b = PokerProtobuf.LeaderBoardResponse.newBuilder().setRequest(request)
                .setValueAlignment(PokerProtobuf.TextAlignment.RIGHT).setRankColumnName("Rank").setLeaderColumnName("Player")
                .setValueColumnName(netProfit ? "Net Profit" : "Chips");
        for (int i = 0; i < leaders.size() && i < 50; i++) {
            Account a = leaders.get(i);
            PokerProtobuf.LeaderBoardEntry.Builder e = PokerProtobuf.LeaderBoardEntry.newBuilder().setRank(String.valueOf(i + 1))
                    .setLeaderName(a.nickName).setValue(String.format("%,d", netProfit ? a.cashedOut - a.boughtIn : a.bankroll))
                    .setIsHighlighted(a == me);
            if (a.localeTag != null) {
                e.setLocaleTag(a.localeTag);
            }
            b.addEntries(e);
        }
        return b.build();
    }

    private synchronized PokerProtobuf.GeneralNewsFeedResponse generalNews() {
        int online = 0, tables = 0, waitingSitAndGo = 0;
        for (Account a : accountsById.values()) {
            online += a.isConnected() ? 1 : 0;
        }
        for (TableRoom r : rooms) {
            tables += r.tournament == null ? 1 : 0;
            waitingSitAndGo += r.tournament != null && !r.table.hasSitAndGoTourneyStarted() ? r.connections : 0;
        }
        long now = System.currentTimeMillis();
        return PokerProtobuf.GeneralNewsFeedResponse.newBuilder()
                .addItems(PokerProtobuf.GeneralNewsFeedItem.newBuilder()
                        .setText(online + " players online at " + tables + " tables")
                        .setOnSelectUrl("app://leaderboards?bid=" + BOARD_CHIP_BANK + "&s1id=" + SCOPE_EVERYONE + "&s2id=0")
                        .setPriority(1).setPostOrdinal(now).setDurationToDisplayMillis(8000)
                        .setExpirationUTCMillis(now + DAY_MILLIS).setNumTimesToDisplay(3))
                .addItems(PokerProtobuf.GeneralNewsFeedItem.newBuilder()
                        .setText(waitingSitAndGo + " players waiting for a Sit and Go")
                        .setOnSelectUrl("app://sit-and-go").setPriority(1).setPostOrdinal(now + 1)
                        .setDurationToDisplayMillis(8000).setExpirationUTCMillis(now + DAY_MILLIS).setNumTimesToDisplay(3))
                .build();
    }

    /** Friends online or playing; no message type exists for other friend news. */
    private synchronized PokerProtobuf.FriendNewsFeed friendNews(Account me) {
        PokerProtobuf.FriendNewsFeed.Builder b = PokerProtobuf.FriendNewsFeed.newBuilder();
        for (long id : me.friendIds) {
            Account f = accountsById.get(id);
            if (f != null && f.isConnected()) {
                b.addItems(PokerProtobuf.FriendNewsFeedItem.newBuilder().setFriendId(id).setNickName(f.nickName)
                        .setAvatarInfo(f.avatarInfo).setIsConnected(true).setIsAtATable(f.isAtATable()));
            }
        }
        return b.build();
    }

    private synchronized void requestFriend(Account me, Account other) {
        if (other == me || other.robot || me.friendIds.contains(other.userId) || other.connection == null) {
            return;
        }
        String token = UUID.randomUUID().toString();
        friendRequests.put(token, new long[] { me.userId, other.userId });
        other.connection.send(EventUtils.buildEvent(93, 1000, PokerProtobuf.friendRequestInfo, friendRequestInfo(token, me)));
    }

    private static PokerProtobuf.FriendRequestInfo friendRequestInfo(String token, Account from) {
        return PokerProtobuf.FriendRequestInfo.newBuilder().setFriendRequestToken(token).setNickName(from.nickName)
                .setAvatarInfo(from.avatarInfo).build();
    }

    private synchronized void answerFriendRequest(Account me, String token, boolean accept) {
        long[] request = friendRequests.get(token);
        if (request == null || request[1] != me.userId) {
            return;
        }
        friendRequests.remove(token);
        Account requester = accountsById.get(request[0]);
        if (accept && requester != null) {
            makeFriends(requester, me, token);
        }
    }

    /** Links both ways and tells the one who asked. */
    private void makeFriends(Account requester, Account accepter, String token) {
        requester.friendIds.add(accepter.userId);
        accepter.friendIds.add(requester.userId);
        if (requester.connection != null) {
            requester.connection.send(EventUtils.buildEvent(94, 1000, PokerProtobuf.friendRequestInfo, friendRequestInfo(token, accepter)));
        }
    }

    private synchronized void removeFriend(Account me, long friendId) {
        me.friendIds.remove(friendId);
        Account other = accountsById.get(friendId);
        if (other != null) {
            other.friendIds.remove(me.userId);
        }
    }

    private synchronized void acceptOfflineFriendRequest(Account me, String code) {
        for (Account a : accountsById.values()) {
            if (a.offlineFriendCode.equals(code) && a != me && !a.friendIds.contains(me.userId)) {
                makeFriends(a, me, code);
            }
        }
    }

    private synchronized void inviteToPlay(ClientConnection connection, long friendId) {
        Account me = connection.account;
        Account friend = accountsById.get(friendId);
        TableRoom room = connection.room;
        if (room == null || friend == null || !me.friendIds.contains(friendId)) {
            return;
        }
        if (friend.connection != null) {
            friend.connection.send(EventUtils.buildEvent(117, 1000, PokerProtobuf.tableInviteNotification,
                    PokerProtobuf.TableInviteNotification.newBuilder().setInviteCode(room.inviteCode)
                            .setNickName(me.nickName).setAvatarInfo(me.avatarInfo)));
        } else if (friend.pushToken != null) {
            // a friend who is not connected gets a push with what the app's messaging service reads
            JsonObject push = new JsonObject();
            push.addProperty("notificationId", "1");
            push.addProperty("inviteCode", room.inviteCode);
            push.addProperty("nickName", me.nickName);
            push.addProperty("collapse_key", "invite");
            friend.pushes.add(push);
        }
    }

    /** The pushes waiting for a device's registration id, as a JSON array of messages; each is handed out once. */
    private synchronized String takePushes(String token) {
        JsonArray messages = new JsonArray();
        for (Account a : accountsById.values()) {
            if (a.pushToken != null && a.pushToken.equals(token)) {
                a.pushes.forEach(messages::add);
                a.pushes.clear();
            }
        }
        return messages.toString();
    }

    private static long skuChips(String skuId) {
        int idx = Arrays.asList(SKU_IDS).indexOf(skuId);
        return idx < 0 ? 0 : Long.parseLong(skuId.split("_")[1]);
    }

    /**
     * Records what the client proves it bought: each purchase must be signed by the configured
     * key, be purchased (state 0), name a known SKU and not have been counted before. Returns
     * whether every purchase was proven.
     */
    private synchronized boolean recordPurchases(Account me, PokerProtobuf.IapPurchases purchases) {
        boolean allProven = purchases.getGooglePurchasesCount() > 0;
        for (PokerProtobuf.GoogleIapPurchase p : purchases.getGooglePurchasesList()) {
            try {
                if (options.iapPublicKey == null) {
                    throw new SecurityException("No purchase key configured");
                }
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(options.iapPublicKey)));
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(key);
                verifier.update(p.getOriginalPurchaseJson().getBytes(StandardCharsets.UTF_8));
                if (!verifier.verify(Base64.getDecoder().decode(p.getSignature()))) {
                    throw new SecurityException("Bad signature");
                }
                JsonObject json = JsonParser.parseString(p.getOriginalPurchaseJson()).getAsJsonObject();
                String orderId = json.get("orderId").getAsString();
                long chips = skuChips(json.get("productId").getAsString());
                if (json.get("purchaseState").getAsInt() != 0 || chips == 0 || !claimedOrderIds.add(orderId)) {
                    throw new SecurityException("Not a new purchase of a known SKU");
                }
                me.unclaimedChips += chips;
            } catch (Exception e) {
                LOG.info("Purchase not proven: " + e);
                allProven = false;
            }
        }
        return allProven;
    }
}
