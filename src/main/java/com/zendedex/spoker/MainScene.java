/*
 * Builds and owns the poker client's shared UI: init loads the sounds, measures the view, creates
 * the texture-backed factories, every dialog and the home and table layers, and then switches
 * between the two layers with a rotate-away transition. Server events arrive at processEvent,
 * which routes them by type code to handlers that feed data into dialogs or open them over the
 * current layer. getCurrentLayer falls back to the scene itself when no layer is shown, so dialogs
 * always get a parent. Dialogs, factories and sounds are made once and handed out through package
 * getters. friendRequests is shared state that holds back repeated friend requests for three
 * minutes.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;

import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.SoundController;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.Scene;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All main layer control happens here, menu layouts, top level events etc
 */
public class MainScene extends Scene {
    private static final String TAG = "MainScene";

    /**
     * 3 minutes
     */
    private static final long FRIEND_REQUEST_WAIT_MILLIS = 3 * 60 * 1000;

    private Context context;
    private HomeLayer homeLayer;
    private TableLayer tableLayer;
    /**
     * The layer that receives events and parents dialogs; null before the first showLayer and
     * after every hideAllLayers.
     */
    private MainLayer currentLayer = null;
    private Analytics analytics;

    /**
     * All requests are stored here and purged if needed
     */
    private Map<String, Long> friendRequests = new HashMap<String, Long>();

    //-------------------------- Dialogs -------------------------//

    private ProfileDialog profileDialog;
    private FindTableDialog findTableDialog;
    private FindTournamentTableDialog findTournamentTableDialog;
    private GetChipsDialog getChipsDialog;
    private ChipAwardDialog chipAwardDialog;
    private FriendListDialog friendListDialog;
    private FriendRequestDialog friendRequestDialog;
    private ConfirmDialog confirmDialog;
    private JoinedTableDialog joinedTableDialog;
    private SettingsDialog settingsDialog;
    private LeaderboardsDialog leaderboardsDialog;
    private HelpOverlay helpOverlay;
    private HelpMenu helpMenu;
    private HandRanksSprite handRanksSprite;
    private HandRanksPopUp handRanksPopUp;
    private AvatarFactory avatarFactory;
    private CardFactory cardFactory;
    private CountryFlagFactory countryFlagFactory;

    //-------------------------- Sounds ----------------------------//
    private Sound buttonClickSound;
    private Sound dialogOpenSound;
    private Sound dialogCloseSound;
    private Sound timeoutWarningSound;
    private Sound lotteryGrantSound;
    private Sound foldSound;
    private Sound checkSound;
    private Sound allInSound;
    private Sound dealOneCardSound;
    private Sound betChipsSound;
    private Sound startTurnSound;
    private Sound joinTableSound;
    private Sound leaveTableSound;
    private Sound shuffleSound;
    private Sound yay1Sound;
    private Sound yay2Sound;
    private Sound anyPlayerWinsSound;

    /**
     * The view size is read once in initElements, and dialogs receive these values when they are
     * built, so a later change of view size is not picked up.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Only stores collaborators; nothing is built until init runs, so every getter below returns
     * null before that.
     */
    public MainScene(Context context, Analytics analytics) {
        this.context = context;
        this.analytics = analytics;
    }

    @Override
    public void init() {
        FilteredLog.d(TAG, "init");
        // Atlas resources held by the controller are cleared first, so each init builds every
        // sound, factory, dialog and layer against a fresh atlas.
        GameController.getInstance().clearAtlasResources();
        initElements();
    }

    /**
     * Order matters: sounds and screen size must be set before initDialogs passes them into each
     * dialog, avatarFactory must exist before countryFlagFactory takes its URL cache, and the
     * layers come last because they receive this scene.
     */
    private void initElements() {
        initSounds();
        Rect rect = GameController.getInstance().getViewRect();
        screenWidth = rect.width();
        screenHeight = rect.height();

        // One set of graphics params and one atlas are shared by every factory, dialog and layer
        // built here.
        GfxRuntimeParams gfxParams = new GfxRuntimeParams(R.raw.class, R.raw.drawable_specs);
        TextureAtlas atlas = getTextureAtlas();

        avatarFactory = new AvatarFactory(gfxParams, atlas);
        countryFlagFactory = new CountryFlagFactory(avatarFactory.getUrlCache());
        cardFactory = new CardFactory(context, gfxParams, atlas);
        initDialogs(atlas, gfxParams);

        homeLayer = new HomeLayer(this, gfxParams, atlas, analytics);
        tableLayer = new TableLayer(this, gfxParams, atlas, analytics);
    }

    /**
     * True only for the layer last passed to showLayer; after hideAllLayers no layer qualifies.
     */
    public boolean isEventHandlingLayer(Layer layer) {
        return currentLayer == layer;
    }

    /**
     * The overloads without an argument enable game queue polling.
     */
    public void showHomeLayer() {
        showLayer(homeLayer, true);
    }

    public void showHomeLayer(boolean enablePolling) {
        showLayer(homeLayer, enablePolling);
    }

    public void showTableLayer() {
        showLayer(tableLayer, true);
    }

    public void showTableLayer(boolean enablePolling) {
        showLayer(tableLayer, enablePolling);
    }

    /**
     * Removes both layers whether or not they were added, and clearing currentLayer makes
     * getCurrentLayer fall back to the scene.
     */
    public void hideAllLayers() {
        remove(tableLayer);
        remove(homeLayer);
        currentLayer = null;
    }

    private void showLayer(MainLayer layer, boolean enablePolling) {
        // Captured before hideAllLayers nulls currentLayer, because the outgoing layer is still
        // needed for the transition snapshot below.
        MainLayer previousLayer = currentLayer;
        hideAllLayers();

        // Every layer change sets polling explicitly, so a show call with false keeps it off until
        // a later show call turns it back on.
        PokerApp.getController().enableGameQueuePolling(enablePolling);
        // Android views may only be touched on the UI thread; this posts the removal and does not
        // wait, so it can run after the layer swap below.
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                GameActivity.getInstance().removeAllTransientViews();
            }
        });

        // prepare runs before add so the layer is set up before it first appears in the scene.
        layer.prepare();
        add(layer);
        currentLayer = layer;
        // Sent to the back so the snapshot sprite added next is drawn over the incoming layer
        // while it rotates away.
        sendToBack(layer);

        // The outgoing layer is drawn into a sprite that rotates from 0 to -90 over a duration of
        // 600 about (0, screenHeight) when going to the table or (screenWidth, screenHeight)
        // otherwise; the action then removes the sprite and itself. No transition runs on the
        // first show, when previousLayer is null.
        if (previousLayer != null) {
            // Quick and dirty transition effect, drawn to a sprite and rotated away
            Sprite s = new Sprite(previousLayer);
            add(s);
            boolean goingToTable = layer == tableLayer;
            add(new UpdatableActionBuilder(s).
                    rotate(0, -90, goingToTable ? 0 : screenWidth, screenHeight, 600).
                    removeSprite(this).
                    removeSelf(this).
                    getAction());
        }
    }

    /**
     * One missing or unreadable asset throws a RuntimeException wrapping the IOException, so init
     * fails outright instead of leaving the remaining sounds null.
     */
    private void initSounds() {
        SoundController sc = GameController.getInstance().getSoundController();
        AssetManager assets = context.getAssets();
        try {
            buttonClickSound = sc.loadSound(assets.openFd("sounds/button_click.ogg"));
            dialogOpenSound = sc.loadSound(assets.openFd("sounds/dialog_open.ogg"));
            dialogCloseSound = sc.loadSound(assets.openFd("sounds/dialog_close.ogg"));
            lotteryGrantSound = sc.loadSound(assets.openFd("sounds/lottery_grant.ogg"));
            betChipsSound = sc.loadSound(assets.openFd("sounds/bet_chips.ogg"));
            foldSound = sc.loadSound(assets.openFd("sounds/fold.ogg"));
            checkSound = sc.loadSound(assets.openFd("sounds/check.ogg"));
            allInSound = sc.loadSound(assets.openFd("sounds/all_in.ogg"));
            startTurnSound = sc.loadSound(assets.openFd("sounds/start_turn.ogg"));
            timeoutWarningSound = sc.loadSound(assets.openFd("sounds/timeout_warning.ogg"));
            joinTableSound = sc.loadSound(assets.openFd("sounds/join_table.ogg"));
            leaveTableSound = sc.loadSound(assets.openFd("sounds/leave_table.ogg"));
            shuffleSound = sc.loadSound(assets.openFd("sounds/shuffle.ogg"));
            dealOneCardSound = sc.loadSound(assets.openFd("sounds/deal_one_card.ogg"));
            yay1Sound = sc.loadSound(assets.openFd("sounds/yay1.ogg"));
            yay2Sound = sc.loadSound(assets.openFd("sounds/yay2.ogg"));
            anyPlayerWinsSound = sc.loadSound(assets.openFd("sounds/any_player_wins.ogg"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Construction order follows the dependencies: getChipsDialog before profileDialog,
     * confirmDialog before settingsDialog, profileDialog before friendListDialog, and
     * handRanksSprite before handRanksPopUp.
     */
    private void initDialogs(TextureAtlas atlas, GfxRuntimeParams params) {
        // Instantiate dialogs
        chipAwardDialog = new ChipAwardDialog(context, params, atlas, screenWidth, screenHeight, buttonClickSound, lotteryGrantSound, dialogCloseSound);
        // Closing the award dialog goes through hideChipAwardDialog, which also asks for a fresh
        // profile.
        chipAwardDialog.setOnCloseButton(new Runnable() {
            @Override
            public void run() {
                hideChipAwardDialog();
            }
        });
        getChipsDialog = new GetChipsDialog(context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound);
        profileDialog = new ProfileDialog(context, params, atlas, avatarFactory, cardFactory, screenWidth, screenHeight,
                buttonClickSound, dialogOpenSound, dialogCloseSound, getChipsDialog, countryFlagFactory, analytics);
        // Add callback
        profileDialog.setOnAddFriend(new Runnable() {
            @Override
            public void run() {
                // tableLayer is read when the button is pressed, not now; it is assigned only
                // after initDialogs returns, so this works once initElements has finished.
                tableLayer.onAddPlayerAsFriend();
            }
        });

        friendRequestDialog = new FriendRequestDialog(context, params, atlas, avatarFactory, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound);

        // confirmDialog is shared: settingsDialog receives it, and showSimpleConfirmDialog
        // replaces its confirm callback each time it is used.
        confirmDialog = new ConfirmDialog(context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound);
        settingsDialog = new SettingsDialog(context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound, confirmDialog, analytics);
        findTableDialog = new FindTableDialog(context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound, this, analytics);
        findTournamentTableDialog = new FindTournamentTableDialog(context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound, this, analytics);
        joinedTableDialog = new JoinedTableDialog(context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound);
        friendListDialog = new FriendListDialog(context, params, atlas, avatarFactory, screenWidth, screenHeight, profileDialog, buttonClickSound, dialogOpenSound, dialogCloseSound, analytics);
        leaderboardsDialog = new LeaderboardsDialog(context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound, countryFlagFactory, analytics);

        helpOverlay = new HelpOverlay(context, screenWidth, screenHeight);
        helpMenu = new HelpMenu(this, context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound, dialogCloseSound, analytics);
        handRanksSprite = new HandRanksSprite(context, params, atlas, cardFactory);
        handRanksPopUp = new HandRanksPopUp(context, screenWidth, screenHeight, handRanksSprite);
    }

    /**
     * Shown over the current layer, or over the scene when no layer is shown.
     */
    void showGetChipsDialog() {
        getChipsDialog.show(getCurrentLayer());
    }

    /**
     * Each close asks the controller for the player's profile again, so figures changed by the
     * award get refreshed.
     */
    private void hideChipAwardDialog() {
        chipAwardDialog.hide();
        // Refresh the player's profile
        PokerApp.getController().requestMyProfile(true);
    }

    public void showLeaderboards() {
        leaderboardsDialog.show(getCurrentLayer());
    }

    /**
     * Reads the integer query parameters bid, s1id and s2id, for example "?bid=3&s1id=7&s2id=8"
     * selects 3, 7 and 8. A missing or non-numeric one makes parseInt throw; the error is logged
     * and no ids are set, even when earlier ones parsed, because the setter runs only after all
     * three. The dialog is shown in both cases.
     */
    public void showLeaderboardsWithURL(String url) {
        Uri uri = Uri.parse(url);
        try {
            int leaderboardId = Integer.parseInt(uri.getQueryParameter("bid"));
            int chipBankSeasonId = Integer.parseInt(uri.getQueryParameter("s1id"));
            int chipWonSeasonId = Integer.parseInt(uri.getQueryParameter("s2id"));
            leaderboardsDialog.setLeaderBoardSelectionIds(leaderboardId, chipBankSeasonId, chipWonSeasonId);
        } catch (Exception e) {
            FilteredLog.e(TAG, "Bad URL: " + url, e);
        }
        leaderboardsDialog.show(getCurrentLayer());
    }

    /**
     * Replaces the shared confirmDialog's confirm callback with one that only hides it; the title
     * and button text are resolved from string resources through the context.
     */
    public void showSimpleConfirmDialog(int titleResId, String line1, String line2, int buttonResId) {

        confirmDialog.setOnConfirmButton(new Runnable() {
            @Override
            public void run() {
                confirmDialog.hide();
            }
        });
        confirmDialog.show(getCurrentLayer(), context.getString(titleResId), line1, line2, context.getString(buttonResId), null);
    }

    /**
     * Routes by the event's numeric type to one handler each; any type not listed is silently
     * ignored.
     */
    void processEvent(Event event) {
        switch (event.getType()) {
            case 93:
                onFriendRequest(event);
                break;
            case 94:
                onFriendRequestAccepted(event);
                break;
            case 117:
                onTableInviteNotification(event);
                break;
            case 130:
                onLeaderBoardDefinitionsResponse(event);
                break;
            case 132:
                onLeaderBoardResponse(event);
                break;
            case 99:
                onRemoveFriendSuccess(event);
                break;
            case 101:
                onFriendIdList(event);
                break;
            case 92:
                onLotteryGrant(event);
                break;
            case 102:
                onLevelUp(event);
                break;
            case 112:
                onClaimAllPurchasesSuccess(event);
                break;
            case 108:
                onSkuDetailsResponse(event);
                break;
        }
    }

    private void onSkuDetailsResponse(Event event) {
        getChipsDialog.onSkuDetailsResponse(event.getExtension(PokerProtobuf.skuDetailsResponse));
    }

    private void onLevelUp(Event event) {
        PokerProtobuf.LevelUpInfo levelUpInfo = event.getExtension(PokerProtobuf.levelUpInfo);
        // Level-up analytics send two events: the chip amount bucketed by ChipUtils into a range
        // label, and the new level as a raw number.
        analytics.sendEvent("UI", "levelUp", "numChips-" + ChipUtils.getChipRangeString(levelUpInfo.getAmountWon()), (long) levelUpInfo.getAmountWon());
        analytics.sendEvent("UI", "levelUp", "level-" + levelUpInfo.getNewLevel(), (long) levelUpInfo.getNewLevel());
        chipAwardDialog.show(getCurrentLayer(), levelUpInfo);
    }

    private void onLotteryGrant(Event event) {
        PokerProtobuf.LotteryGrant lotteryGrant = event.getExtension(PokerProtobuf.lotteryGrant);
        // The analytics action depends on the bankruptcy flag; both kinds of grant then open the
        // same award dialog.
        analytics.sendEvent("UI", lotteryGrant.getIsBankruptcyProtection() ?
                "bankruptcyProtection" :
                "lotteryGrant",
                "numChips-" + ChipUtils.getChipRangeString(lotteryGrant.getGrantAmount()),
                (long) lotteryGrant.getGrantAmount());

        chipAwardDialog.show(getCurrentLayer(), lotteryGrant);
        // A notification alarm is set after every grant.
        PokerApp.getController().setLotteryGrantNotificationAlarm();
    }

    private void onFriendRequest(Event event) {
        final PokerProtobuf.FriendRequestInfo friendRequestInfo = event.getExtension(PokerProtobuf.friendRequestInfo);
        final String friendRequestToken = friendRequestInfo.getFriendRequestToken();

        // Purges entries at least FRIEND_REQUEST_WAIT_MILLIS (180000 ms) old, using the iterator's
        // remove because removing from a HashMap during a for-each loop throws
        // ConcurrentModificationException. Example: a token stored at t=0 and seen again at
        // t=60000 is still held and ignored; seen at t=180000 it is purged and shown again.
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = friendRequests.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (now - entry.getValue() >= FRIEND_REQUEST_WAIT_MILLIS) {
                it.remove();
            }
        }

        Long requestTime = friendRequests.get(friendRequestToken);
        // A token already held in the window is dropped without showing any dialog.
        if (requestTime != null) {
            return;
        }
        friendRequests.put(friendRequestToken, now);

        // The confirm callback reads the token back from the dialog rather than using the captured
        // one, so it acts on whatever token the dialog holds when pressed. Accepting removes the
        // token from friendRequests, so the same token can show again at once; rejecting leaves it
        // held until the window expires.
        friendRequestDialog.setFriendRequestToken(friendRequestToken);
        friendRequestDialog.setOnConfirmButton(new Runnable() {
            @Override
            public void run() {
                friendRequestDialog.hide();
                String friendRequestToken = friendRequestDialog.getFriendRequestToken();
                PokerApp.getController().acceptFriendRequest(friendRequestToken);
                friendRequests.remove(friendRequestToken);
            }
        });
        friendRequestDialog.setOnRejectButton(new Runnable() {
            @Override
            public void run() {
                friendRequestDialog.hide();
                PokerApp.getController().rejectFriendRequest(friendRequestDialog.getFriendRequestToken());
            }
        });
        friendRequestDialog.showAcceptRejectDialog(getCurrentLayer(), friendRequestInfo);
    }

    /**
     * Never returns null: the scene itself stands in when no layer is shown.
     */
    private Layer getCurrentLayer() {
        return currentLayer == null ? this : currentLayer;
    }

    private void onFriendRequestAccepted(Event event) {
        analytics.sendEvent("UI", "friendRequestAccepted", null, null);
        PokerProtobuf.FriendRequestInfo friendRequestInfo = event.getExtension(PokerProtobuf.friendRequestInfo);
        friendRequestDialog.showAcceptedDialog(getCurrentLayer(), friendRequestInfo);
    }

    /**
     * Table invites reuse friendRequestDialog and replace the confirm and reject callbacks set by
     * onFriendRequest; they are not checked against friendRequests, and the invite code is
     * captured in the confirm closure.
     */
    private void onTableInviteNotification(Event event) {
        PokerProtobuf.TableInviteNotification tableInviteNotification = event.getExtension(PokerProtobuf.tableInviteNotification);
        final String inviteCode = tableInviteNotification.getInviteCode();

        friendRequestDialog.setOnConfirmButton(new Runnable() {
            @Override
            public void run() {
                friendRequestDialog.hide();
                PokerApp.getController().acceptInviteToPlay(inviteCode);
            }
        });

        friendRequestDialog.setOnRejectButton(new Runnable() {
            @Override
            public void run() {
                friendRequestDialog.hide();
            }
        });
        friendRequestDialog.showTableInviteAcceptRejectDialog(getCurrentLayer(), tableInviteNotification);
    }

    private void onLeaderBoardDefinitionsResponse(Event event) {
        leaderboardsDialog.setLeaderboardDefinitions(event.getExtension(PokerProtobuf.leaderBoardDefinitions));
    }

    private void onLeaderBoardResponse(Event event) {
        leaderboardsDialog.setLeaderboard(event.getExtension(PokerProtobuf.leaderBoardResponse));
    }

    private void onRemoveFriendSuccess(Event event) {
        analytics.sendEvent("UI", "friendRemovedSuccess", null, null);
        PokerApp.getController().toast(context.getString(R.string.friend_removed_msg), false);
    }

    private void onFriendIdList(Event event) {
        PokerProtobuf.FriendIdsInfo friendIdsInfo = event.getExtension(PokerProtobuf.friendIdsInfo);
        friendListDialog.setFriendIdList(friendIdsInfo.getFriendIdsList());
    }

    /**
     * The profile is requested again before the dialog opens; unlike the other award handlers, the
     * analytics label uses the raw chip count instead of a range string.
     */
    private void onClaimAllPurchasesSuccess(Event event) {
        PokerApp.getController().requestMyProfile(true);
        PokerProtobuf.ClaimIapPurchasesResponse response = event.getExtension(PokerProtobuf.claimIapPurchasesResponse);
        analytics.sendEvent("UI", "purchaseChipAward", "numChips-" + response.getNumChipsPurchased(), (long) response.getNumChipsPurchased());
        chipAwardDialog.show(getCurrentLayer(), response);
    }

    Context getContext() {
        return context;
    }

    ProfileDialog getProfileDialog() {
        return profileDialog;
    }

    FriendRequestDialog getFriendRequestDialog() {
        return friendRequestDialog;
    }

    FriendListDialog getFriendListDialog() {
        return friendListDialog;
    }


    ConfirmDialog getConfirmDialog() {
        return confirmDialog;
    }

    SettingsDialog getSettingsDialog() {
        return settingsDialog;
    }

    FindTableDialog getFindTableDialog() {
        return findTableDialog;
    }

    FindTournamentTableDialog getFindTournamentTableDialog() {
        return findTournamentTableDialog;
    }

    ChipAwardDialog getChipAwardDialog() {
        return chipAwardDialog;
    }

    GetChipsDialog getGetChipsDialog() {
        return getChipsDialog;
    }

    JoinedTableDialog getJoinedTableDialog() {
        return joinedTableDialog;
    }

    HelpOverlay getHelpOverlay() {
        return helpOverlay;
    }

    HelpMenu getHelpMenu() {
        return helpMenu;
    }

    HandRanksSprite getHandRanksSprite() {
        return handRanksSprite;
    }

    HandRanksPopUp getHandRanksPopUp() {
        return handRanksPopUp;
    }

    HomeLayer getHomeLayer() {
        return homeLayer;
    }

    TableLayer getTableLayer() {
        return tableLayer;
    }

    AvatarFactory getAvatarFactory() {
        return avatarFactory;
    }

    CardFactory getCardFactory() {
        return cardFactory;
    }

    Sound getButtonClickSound() {
        return buttonClickSound;
    }

    Sound getDialogCloseSound() {
        return dialogCloseSound;
    }

    Sound getDialogOpenSound() {
        return dialogOpenSound;
    }

    Sound getLotteryGrantSound() {
        return lotteryGrantSound;
    }

    Sound getBetChipsSound() {
        return betChipsSound;
    }

    Sound getFoldSound() {
        return foldSound;
    }

    Sound getCheckSound() {
        return checkSound;
    }

    Sound getAllInSound() {
        return allInSound;
    }

    Sound getStartTurnSound() {
        return startTurnSound;
    }

    Sound getTimeoutWarningSound() {
        return timeoutWarningSound;
    }

    Sound getJoinTableSound() {
        return joinTableSound;
    }

    Sound getLeaveTableSound() {
        return leaveTableSound;
    }

    Sound getShuffleSound() {
        return shuffleSound;
    }

    Sound getDealOneCardSound() {
        return dealOneCardSound;
    }

    Sound getYay1Sound() {
        return yay1Sound;
    }

    Sound getYay2Sound() {
        return yay2Sound;
    }

    Sound getAnyPlayerWinsSound() {
        return anyPlayerWinsSound;
    }

    /**
     * Only subclasses of this type can be passed to showLayer, which calls prepare each time,
     * right before the layer is added.
     */
    public static abstract class MainLayer extends Layer {
        /**
         * Called before the layer is shown
         */
        abstract void prepare();

    }

}
