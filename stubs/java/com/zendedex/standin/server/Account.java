// Part of the game server stand-in (the real game server cannot be had): see the class comment below.
package com.zendedex.standin.server;

import com.google.gson.JsonObject;
import com.zendedex.poker.common.PokerProtobuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game server's user record (part of the game server stand-in): one account per
 * login (account type and name), held in memory only. Guarded by the server's lock.
 */
final class Account {
    final long userId;
    final String key;
    final String name;
    final boolean guest;
    final boolean robot;
    final String offlineFriendCode;

    String nickName;
    PokerProtobuf.AvatarInfo avatarInfo;
    PokerProtobuf.LocaleTag localeTag;
    long bankroll;
    long lastLotteryGrantAt;
    long lastSeenAt;
    final Set<Long> friendIds = new LinkedHashSet<Long>();
    ClientConnection connection;
    /** The device's push registration id (LoginRequest.gcmRegistrationId) and the pushes waiting for it. */
    String pushToken;
    final List<JsonObject> pushes = new ArrayList<JsonObject>();

    // Purchases proven by the client and not yet handed out
    long unclaimedChips;

    // Statistics shown in the profile
    long handsPlayed;
    long boughtIn;
    long cashedOut;
    long totalWinnings;
    long largestWinInOneHand;
    long foldsPreFlop, foldsAtFlop, foldsAtTurn, foldsAtRiver, raises;
    long largestBigBlind;
    final Map<Long, Long> handsByBigBlind = new HashMap<Long, Long>();
    int bestHandRank = -1;
    PokerProtobuf.CardsInfo bestHand;
    int sitAndGoPlayed, sitAndGoInMoney, sitAndGoWon;
    long sitAndGoBuyIns, sitAndGoWinnings;

    Account(long userId, String key, String name, boolean guest, boolean robot, String offlineFriendCode) {
        this.userId = userId;
        this.key = key;
        this.name = name;
        this.guest = guest;
        this.robot = robot;
        this.offlineFriendCode = offlineFriendCode;
    }

    boolean isConnected() {
        return connection != null;
    }

    boolean isAtATable() {
        return connection != null && connection.room != null;
    }

    long mostFrequentBigBlind() {
        long best = 0, bestCount = 0;
        for (Map.Entry<Long, Long> e : handsByBigBlind.entrySet()) {
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }
}
