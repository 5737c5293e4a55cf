/*
 * Holds the user's settings in memory and mirrors each one to UserPreferences under its own key.
 * The constructor loads every value once, falling back to defaults for keys that are not stored.
 * After that, getters read only the fields, and every setter updates its field and writes its key
 * in the same call. The cache therefore matches storage as long as writes go through this class.
 * Sound is the exception: it has no field or key and instead reads and writes the mute state of
 * GameController's sound controller. Table speed is stored as its protobuf enum number.
 */
package com.zendedex.spoker;

import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.voicechat.VoiceChatManager;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.util.UserPreferences;

public class PokerSettings {
    // Refs
    private UserPreferences prefs;

    // Keys
    private static final String KEY_TEXT_CHAT_ENABLED = "textChatEnabled";
    /**
     * The KEY_ strings are the names values are saved under; changing one loses the stored value
     * and brings back the default.
     */
    private static final String KEY_VOICE_CHAT_ENABLED = "voiceChatEnabled";
    private static final String KEY_VIBRATE_ENABLED = "vibrateEnabled";

    /**
     * These four keys store an index, a player count, a TableSpeed enum number and a boolean.
     */
    private static final String KEY_FIND_TABLE_BUY_IN_RANGE_IDX = "findTableBuyInRangeIdx";
    private static final String KEY_FIND_TABLE_MAX_PLAYERS = "findTableMaxPlayers";
    private static final String KEY_FIND_TABLE_TABLE_SPEED = "findTableTableSpeed";
    private static final String KEY_FIND_TABLE_MATCH_UP = "findTableMatchUp";

    private static final String KEY_NOTIFY_INVITE_TO_PLAY_ENABLED = "notifyInviteToPlayEnabled";
    private static final String KEY_NOTIFY_FRIEND_ONLINE_ENABLED = "notifyFriendOnlineEnabled";
    private static final String KEY_NOTIFY_FREE_CHIPS_ENABLED = "notifyFreeChipsEnabled";

    private static final String KEY_FIRST_TIME_VOICE_CHAT_NOTICE_DISPLAYED = "firstTimeVoiceChatNoticeDisplayed";
    private static final String KEY_START_UP_MUSIC_ENABLED = "startUpMusicEnabled";

    // Members
    private boolean textChatEnabled;
    /**
     * Cached copies of stored values; initFromPrefs sets them in the constructor before any getter
     * can run.
     */
    private boolean voiceChatEnabled;
    private boolean vibrateEnabled;
    private boolean notifyInviteToPlayEnabled;
    private boolean notifyFriendOnlineEnabled;
    private boolean notifyFreeChipsEnabled;

    /**
     * The constructor replaces these initializers with stored values or with initFromPrefs's own
     * defaults.
     */
    private int findTableBuyInRangeIdx = 0;
    private int findTableMaxPlayers = 9;
    private PokerProtobuf.TableSpeed findTableTableSpeed = PokerProtobuf.TableSpeed.NORMAL;
    private boolean findTableMatchUp = false;

    private boolean firstTimeVoiceChatNoticeDisplayed = false;
    private boolean startupMusicEnabled = true;

    // APIs
    public PokerSettings(UserPreferences prefs) {
        this.prefs = prefs;
        initFromPrefs();
    }

    /**
     * Defaults for unstored keys: chat, vibrate, all three notification kinds and startup music
     * are on. Buy-in index is 0, max players 9, and match-up and the voice notice flag are off.
     */
    private void initFromPrefs() {
        textChatEnabled = prefs.getBoolean(KEY_TEXT_CHAT_ENABLED, true);
        voiceChatEnabled = prefs.getBoolean(KEY_VOICE_CHAT_ENABLED, true);
        vibrateEnabled = prefs.getBoolean(KEY_VIBRATE_ENABLED, true);

        notifyInviteToPlayEnabled = prefs.getBoolean(KEY_NOTIFY_INVITE_TO_PLAY_ENABLED, true);
        notifyFriendOnlineEnabled = prefs.getBoolean(KEY_NOTIFY_FRIEND_ONLINE_ENABLED, true);
        notifyFreeChipsEnabled = prefs.getBoolean(KEY_NOTIFY_FREE_CHIPS_ENABLED, true);

        findTableBuyInRangeIdx = prefs.getInt(KEY_FIND_TABLE_BUY_IN_RANGE_IDX, 0);
        findTableMaxPlayers = prefs.getInt(KEY_FIND_TABLE_MAX_PLAYERS, 9);
        // Protobuf's valueOf(int) returns null for a number with no constant, and the getter then
        // returns that null.
        findTableTableSpeed = PokerProtobuf.TableSpeed.valueOf(prefs.getInt(KEY_FIND_TABLE_TABLE_SPEED, 0));
        findTableMatchUp = prefs.getBoolean(KEY_FIND_TABLE_MATCH_UP, false);

        firstTimeVoiceChatNoticeDisplayed = prefs.getBoolean(KEY_FIRST_TIME_VOICE_CHAT_NOTICE_DISPLAYED, false);
        startupMusicEnabled = prefs.getBoolean(KEY_START_UP_MUSIC_ENABLED, true);

    } // initFromPrefs

    /**
     * Reads the sound controller's mute flag, so the value reflects mute changes made anywhere,
     * not only through this class.
     */
    public boolean isSoundEnabled() {
        return !GameController.getInstance().getSoundController().isMuted();
    }

    public void setSoundEnabled(boolean enabled) {
        // Voice playback is stopped only on a change from enabled to disabled; muting while
        // already muted does not call VoiceChatManager.
        if(isSoundEnabled() && !enabled) {
            VoiceChatManager.getInstance().stopAllPlayback();
        }

        GameController.getInstance().getSoundController().setMuted(!enabled);
    }

    public boolean isTextChatEnabled() {
        return textChatEnabled;
    }

    public void setTextChatEnabled(boolean textChatEnabled) {
        this.textChatEnabled = textChatEnabled;
        prefs.setBoolean(KEY_TEXT_CHAT_ENABLED, textChatEnabled);
    }

    public boolean isVoiceChatEnabled() {
        return voiceChatEnabled;
    }

    public void setVoiceChatEnabled(boolean voiceChatEnabled) {
        this.voiceChatEnabled = voiceChatEnabled;
        prefs.setBoolean(KEY_VOICE_CHAT_ENABLED, voiceChatEnabled);
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
        prefs.setBoolean(KEY_VIBRATE_ENABLED, vibrateEnabled);
    }

    public boolean isNotifyInviteToPlayEnabled() {
        return notifyInviteToPlayEnabled;
    }

    public void setNotifyInviteToPlayEnabled(boolean notifyInviteToPlayEnabled) {
        this.notifyInviteToPlayEnabled = notifyInviteToPlayEnabled;
        prefs.setBoolean(KEY_NOTIFY_INVITE_TO_PLAY_ENABLED, notifyInviteToPlayEnabled);
    }

    public boolean isNotifyFriendOnlineEnabled() {
        return notifyFriendOnlineEnabled;
    }

    public void setNotifyFriendOnlineEnabled(boolean notifyFriendOnlineEnabled) {
        this.notifyFriendOnlineEnabled = notifyFriendOnlineEnabled;
        prefs.setBoolean(KEY_NOTIFY_FRIEND_ONLINE_ENABLED, notifyFriendOnlineEnabled);
    }

    public boolean isNotifyFreeChipsEnabled() {
        return notifyFreeChipsEnabled;
    }

    public void setNotifyFreeChipsEnabled(boolean notifyFreeChipsEnabled) {
        this.notifyFreeChipsEnabled = notifyFreeChipsEnabled;
        prefs.setBoolean(KEY_NOTIFY_FREE_CHIPS_ENABLED, notifyFreeChipsEnabled);
    }

    public int getFindTableBuyInRangeIdx() {
        return findTableBuyInRangeIdx;
    }

    /**
     * Stored as given with no range check, so readers of the index must handle out-of-range
     * values.
     */
    public void setFindTableBuyInRangeIdx(int findTableBuyInRangeIdx) {
        this.findTableBuyInRangeIdx = findTableBuyInRangeIdx;
        prefs.setInt(KEY_FIND_TABLE_BUY_IN_RANGE_IDX, findTableBuyInRangeIdx);
    }

    public int getFindTableMaxPlayers() {
        return findTableMaxPlayers;
    }

    /**
     * Any int is accepted and saved; the default when nothing is stored is 9.
     */
    public void setFindTableMaxPlayers(int findTableMaxPlayers) {
        this.findTableMaxPlayers = findTableMaxPlayers;
        prefs.setInt(KEY_FIND_TABLE_MAX_PLAYERS, findTableMaxPlayers);
    }

    public PokerProtobuf.TableSpeed getFindTableTableSpeed() {
        return findTableTableSpeed;
    }

    /**
     * Saves getNumber() so that initFromPrefs can rebuild the value with valueOf; a null speed
     * throws NullPointerException here.
     */
    public void setFindTableTableSpeed(PokerProtobuf.TableSpeed findTableTableSpeed) {
        this.findTableTableSpeed = findTableTableSpeed;
        prefs.setInt(KEY_FIND_TABLE_TABLE_SPEED, findTableTableSpeed.getNumber());
    }

    public boolean isFindTableMatchUp() {
        return findTableMatchUp;
    }

    public void setFindTableMatchUp(boolean findTableMatchUp) {
        this.findTableMatchUp = findTableMatchUp;
        prefs.setBoolean(KEY_FIND_TABLE_MATCH_UP, findTableMatchUp);
    }

    /**
     * Stays false until set to true through the setter; because it is persisted, the flag survives
     * restarts.
     */
    public boolean wasFirstTimeVoiceChatNoticeDisplayed() {
        return firstTimeVoiceChatNoticeDisplayed;
    }

    public void setFirstTimeVoiceChatNoticeDisplayed(boolean firstTimeVoiceChatNoticeDisplayed) {
        this.firstTimeVoiceChatNoticeDisplayed = firstTimeVoiceChatNoticeDisplayed;
        prefs.setBoolean(KEY_FIRST_TIME_VOICE_CHAT_NOTICE_DISPLAYED, firstTimeVoiceChatNoticeDisplayed);
    }

    /**
     * Defaults to true when nothing has been saved.
     */
    public boolean isStartupMusicEnabled() {
        return startupMusicEnabled;
    }

    public void setStartupMusicEnabled(boolean startupMusicEnabled) {
        this.startupMusicEnabled = startupMusicEnabled;
        prefs.setBoolean(KEY_START_UP_MUSIC_ENABLED, startupMusicEnabled);
    }

} // PokerSettings
