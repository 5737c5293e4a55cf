/*
 * Builds one row of a friend list as a sprite whose renderable is a layer holding a background, a
 * bottom divider, an avatar, name, level and chip texts, online/offline indicators with status
 * text, a news message and three buttons. The constructor lays these out from position parameters.
 * When a template item is passed, it reuses the template's divider, background, avatar stub and
 * chip, and wraps its indicator and more-button renderables in new sprites; texts and the join and
 * invite buttons are always created anew. A cell is filled by setProfile,
 * setProfileForFriendInvite or setFriendNewsFeedItem and cleared by reset. The friendId these
 * store is what the button handlers act on, and every handler returns at once while it is -1.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableStub;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * When passing a template instance, all static content will be reused.
 */
public class FriendListItem extends Sprite {
    /**
     * Taken from the template item when one is given, so cells share the same divider image
     * instead of each adding it to the atlas.
     */
    private Renderable divider;
    /**
     * Background rectangle sized from friendCellRect, also shared with the template item.
     */
    private RectangleRenderable bkg;
    /**
     * Atlas slot showing either stubAvatar or an avatar placed by avatarFactory; reset points it
     * back at stubAvatar.
     */
    private TextureAtlasImage avatarImage;
    /**
     * Placeholder bitmapable sized to the avatarImage rectangle; shared with the template item.
     */
    private BitmapableStub stubAvatar;
    private BitmapableText nameText;
    private BitmapableText levelText;

    /**
     * Chip image shared with the template; chipSprite wraps it so each cell can hide its own chip
     * for news items.
     */
    private Renderable chip;
    private BitmapableText chipAmountText;
    private Sprite chipSprite;

    /** Online status indicators. */
    private Sprite onlineIndicator;
    /**
     * Drawn at the same position as onlineIndicator; setProfile and reset show exactly one of the
     * two, while news items hide both.
     */
    private Sprite offlineIndicator;

    /** 'Online - Playing', 'Online - Lobby,' and so forth */
    private BitmapableText onlineOfflineText;
    /**
     * The only text here with auto-fit turned on, and only setFriendNewsFeedItem fills it.
     */
    private BitmapableText newsMsgText;

    /** Visible only when the friend is at a table. */
    private ButtonSprite joinTableButton;

    /**
     * Placed at the moreButton position, so setProfileForFriendInvite hides moreButton whenever it
     * shows this one.
     */
    private ButtonSprite inviteFriendButton;

    /** Shows a dialog with more info about a friend. */
    private ButtonSprite moreButton;

    /**
     * Owning dialog, used for analytics events, the profile dialog and hiding after a join or
     * invite.
     */
    private FriendListDialog friendListDialog;
    private PokerMessageFormatter pokerMessageFormatter;
    private AvatarFactory avatarFactory;

    /**
     * The three status strings are loaded once in the constructor and chosen between by setProfile
     * and reset.
     */
    private String onlineLobbyText;
    private String onlinePlayingText;
    private String offlineText;

    /**
     * String.format pattern applied to the profile level.
     */
    private String levelFmt;

    /**
     * -1 means no friend is bound to the cell.
     */
    private long friendId = -1;

    /**
     * templateFriendListItem may be null; then every image is added to the atlas here, otherwise
     * the shared ones come from the template.
     */
    public FriendListItem(Context context, GfxRuntimeParams params, TextureAtlas textureAtlas,
                          AvatarFactory avatarFactory, Sound buttonPressSound,
                          final FriendListDialog friendListDialog,
                          FriendListItem templateFriendListItem) {

        this.avatarFactory = avatarFactory;
        this.friendListDialog = friendListDialog;
        pokerMessageFormatter = new PokerMessageFormatter(context);

        // True when a template was passed in, not when this item is itself the template.
        boolean isTemplate = templateFriendListItem != null;

        Layer dialogLayer = new Layer(false);
        dialogLayer.setWantEvents(true);

        divider = isTemplate ?
                templateFriendListItem.divider : params.addScaledResourceAndReturnPosition(
                R.raw.friend_list_cell_divider, textureAtlas, null);

        RectF friendCellRect = params.getContainerRectXYWHParam(
                R.raw.generic_dialog_background, "friendCellRect");

        // Adding 0.5 before the int cast rounds a positive size to the nearest pixel, e.g. a width
        // of 300.6 becomes 301.
        bkg = isTemplate ?
                templateFriendListItem.bkg : new RectangleRenderable(
                (int) (friendCellRect.width() + 0.5f),
                (int) (friendCellRect.height() + 0.5f));

        Sprite bkgSprite = new Sprite(bkg);
        bkgSprite.setARGB(context.getResources().getColor(R.color.friend_list_cell_bkg_color));
        dialogLayer.add(bkgSprite);

        /** Add divider at the bottom of the cell */
        Rect bkgBounds = bkg.getBounds();
        Rect dividerBounds = divider.getBounds();
        // Centres the divider horizontally and puts it flush with the bottom, e.g. a 400x80
        // background and a 380x2 divider give x = 10, y = 78.
        PositionedRenderable dividerPR = new PositionedRenderable(
                divider, (bkgBounds.width() - dividerBounds.width()) / 2.f,
                bkgBounds.height() - dividerBounds.height());
        dialogLayer.add(dividerPR);

        // Positions inside the cell come from the friend_list_cell_divider parameters, while the
        // cell size came from generic_dialog_background.
        RectF avatarBackground = params.getContainerRectXYWHParam(
                R.raw.friend_list_cell_divider, "avatarBackground");

        /** Add avatar background */
        Sprite avatarBackgroundSprite = new Sprite(new RectangleRenderable(
                (int)(avatarBackground.width() + 0.5f),
                (int)(avatarBackground.height() + 0.5f)));

        avatarBackgroundSprite.setPosition(avatarBackground.left, avatarBackground.top);
        avatarBackgroundSprite.setARGB(context.getResources().getColor(
                R.color.friend_list_avatar_bkg_color));
        dialogLayer.add(avatarBackgroundSprite);

        RectF avatarImageRect = params.getContainerRectXYWHParam(
                R.raw.friend_list_cell_divider, "avatarImage");

        stubAvatar = isTemplate ?
                templateFriendListItem.stubAvatar : new BitmapableStub(
                (int)(avatarImageRect.width() + 0.5f),
                (int)(avatarImageRect.height() + 0.5f));

        // Even with a shared stub, each cell gets its own atlas image, so setting one cell's
        // avatar does not change the others.
        avatarImage = textureAtlas.addBitmapable(stubAvatar);
        dialogLayer.add(new PositionedRenderable(avatarImage,
                avatarImageRect.left, avatarImageRect.top));

        /** Add name text */
        GfxRuntimeParams.BitmapableTextResult btr =
                params.createPositionedBitmapableTextRenderable(
                        context, textureAtlas, R.raw.friend_list_cell_divider, "name",
                        R.color.dialog_label_color,
                        TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        nameText = btr.bitmapableText;
        // Auto-fit is off for the name, level, chip and status texts, unlike newsMsgText.
        nameText.setAutoFit(false);
        nameText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogLayer.add(btr.positionedRenderable);

        /** Level text */
        btr = params.createPositionedBitmapableTextRenderable(
                        context, textureAtlas, R.raw.friend_list_cell_divider, "levelText",
                        R.color.dialog_label_color,
                        TypefaceFactory.getInstance().getTextLabelTypeface(), "");

        levelText = btr.bitmapableText;
        levelText.setAutoFit(false);
        levelText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogLayer.add(btr.positionedRenderable);

        /** Chip and chip amount text */
        RectF chipRect = params.getContainerRectXYWHParam(R.raw.friend_list_cell_divider, "chip");
        chip = isTemplate ? templateFriendListItem.chip :
                params.addScaledResourceAndReturnPosition(R.raw.blue_chip,
                textureAtlas, null);

        chipSprite = new Sprite(chip);
        chipSprite.setPosition(chipRect.left, chipRect.top);
        dialogLayer.add(chipSprite);

        btr = params.createPositionedBitmapableTextRenderable(
                context, textureAtlas, R.raw.friend_list_cell_divider, "chipAmountText",
                R.color.dialog_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        chipAmountText = btr.bitmapableText;
        chipAmountText.setAutoFit(false);
        chipAmountText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogLayer.add(btr.positionedRenderable);

        /** Online/offline indicator. */
        RectF onlineIndicatorRect = params.getContainerRectXYWHParam(
                R.raw.friend_list_cell_divider, "onlineOfflineIndicator");
        // A new Sprite around the template's renderable gives this cell its own position and
        // visibility while sharing the image.
        onlineIndicator = isTemplate ? new Sprite(templateFriendListItem.onlineIndicator.getRenderable()) :
                params.addScaledAndPositionedSprite(
                        R.raw.online_indicator, textureAtlas);
        onlineIndicator.setPosition(onlineIndicatorRect.left, onlineIndicatorRect.top);
        dialogLayer.add(onlineIndicator);

        offlineIndicator = isTemplate ? new Sprite(templateFriendListItem.offlineIndicator.getRenderable()) :
                params.addScaledAndPositionedSprite(
                        R.raw.offline_indicator, textureAtlas);
        offlineIndicator.setPosition(onlineIndicatorRect.left, onlineIndicatorRect.top);
        dialogLayer.add(offlineIndicator);

        /** Online/offline text ('Online - Playing', 'Online - Lobby,' and so forth) */
        btr = params.createPositionedBitmapableTextRenderable(
                context, textureAtlas, R.raw.friend_list_cell_divider,
                "onlineOfflineText", R.color.dialog_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        onlineOfflineText = btr.bitmapableText;
        onlineOfflineText.setAutoFit(false);
        onlineOfflineText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogLayer.add(btr.positionedRenderable);

        btr = params.createPositionedBitmapableTextRenderable(
                context, textureAtlas, R.raw.friend_list_cell_divider, "newsMsg",
                R.color.dialog_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        newsMsgText = btr.bitmapableText;
        newsMsgText.setAutoFit(true);
        newsMsgText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogLayer.add(btr.positionedRenderable);

        // The join button is never taken from the template, so each cell adds its own to the
        // atlas.
        joinTableButton = params.addScaledAndPositionedButtonSprite(
                R.raw.join_table_button, textureAtlas);
        RectF joinButtonRect = params.getContainerRectXYWHParam(R.raw.friend_list_cell_divider,
                "joinTableButton");
        joinTableButton.setPosition(joinButtonRect.left, joinButtonRect.top);

        joinTableButton.setSelectSound(buttonPressSound);
        // The click first sends an analytics event, then runs the handler, which itself checks
        // friendId.
        joinTableButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                friendListDialog.getAnalytics().sendEvent("UI", "friendListJoinFriendAtTable", null, null);
                onJoinTableButton();
            }
        });
        // Hidden until setProfile finds the friend at a table.
        joinTableButton.setVisible(false);

        dialogLayer.add(joinTableButton);

        inviteFriendButton = params.addScaledAndPositionedButtonSprite(
                R.raw.invite_friend_button, textureAtlas);
        // Reads the "moreButton" rectangle, so the invite button sits exactly over the more
        // button.
        RectF inviteButtonRect = params.getContainerRectXYWHParam(R.raw.friend_list_cell_divider,
                "moreButton");
        inviteFriendButton.setPosition(inviteButtonRect.left, inviteButtonRect.top);

        inviteFriendButton.setSelectSound(buttonPressSound);
        inviteFriendButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                friendListDialog.getAnalytics().sendEvent("UI", "friendListInviteFriendToTable", null, null);
                onInviteFriendButton();
            }
        });
        inviteFriendButton.setVisible(false);

        dialogLayer.add(inviteFriendButton);

        // A template's more-button image is reused in a new ButtonSprite, so the click handler and
        // position set below belong to this cell only.
        moreButton = isTemplate ?
                new ButtonSprite(templateFriendListItem.moreButton.getRenderable()) :
                params.addScaledAndPositionedButtonSprite(
                R.raw.more_button, textureAtlas);
        RectF moreButtonRect = params.getContainerRectXYWHParam(R.raw.friend_list_cell_divider,
                "moreButton");
        moreButton.setPosition(moreButtonRect.left, moreButtonRect.top);

        moreButton.setSelectSound(buttonPressSound);
        moreButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                friendListDialog.getAnalytics().sendEvent("UI", "friendListViewFriendProfile", null, null);
                onMoreButton();
            }
        });

        dialogLayer.add(moreButton);

        onlineLobbyText = context.getString(R.string.friend_list_online_lobby_label);
        onlinePlayingText = context.getString(R.string.friend_list_online_playing_label);
        offlineText = context.getString(R.string.friend_list_offline_label);

        levelFmt = context.getString(R.string.level_label_format);

        // Everything above is drawn through this one layer as the sprite's renderable.
        this.setRenderable(dialogLayer);
    }

    /**
     * Returned as a plain Renderable, not as a ButtonSprite.
     */
    public Renderable getMoreInfoButton() {
        return moreButton;
    }

    public ButtonSprite getJoinTableButton() {
        return joinTableButton;
    }

    /** Returns the current friendId, or -1 if no friend is set. */
    public long getFriendId() {
        return friendId;
    }

    /**
     * Opens the profile dialog for the bound friend; does nothing on an empty cell.
     */
    private void onMoreButton() {
        if (friendId == -1) {
            return;
        }
        friendListDialog.showProfileDialogFor(friendId);
    }

    private void onJoinTableButton() {
        if (friendId == -1) {
            return;
        }

        // Asks the controller to join the table through a JoinRequest carrying only the friend id,
        // then closes the friend list.
        PokerApp.getController().joinTable(
                PokerProtobuf.JoinRequest.newBuilder().setFriendId(friendId).build());

        friendListDialog.hide();
    }

    private void onInviteFriendButton() {
        if (friendId == -1) {
            return;
        }

        // Sends the invite for the bound friend and closes the friend list.
        PokerApp.getController().inviteFriendToPlay(friendId);
        friendListDialog.hide();
    }

    /**
     * Resets values added to this cell.
     */
    public void reset() {
        avatarImage.setBitmapable(stubAvatar);
        nameText.setText("");
        levelText.setText("");
        chipAmountText.setText("");
        newsMsgText.setText("");

        onlineIndicator.setVisible(false);
        offlineIndicator.setVisible(true);
        onlineOfflineText.setText(offlineText);
        joinTableButton.setVisible(false);
        inviteFriendButton.setVisible(false);
        moreButton.setVisible(true);

        friendId = -1;
    }

    /**
     * A response whose original request has no friend id is ignored, leaving the cell as it was.
     * Without avatar info, the avatar keeps whatever it showed before, such as the stub after
     * reset.
     */
    public void setProfile(PokerProtobuf.ProfileResponse profileResponse) {
        if (!profileResponse.getOriginalRequest().hasFriendId()) {
            return;
        }

        friendId = profileResponse.getOriginalRequest().getFriendId();

        if (profileResponse.hasAvatarInfo()) {
            avatarFactory.setAvatar(profileResponse.getAvatarInfo(), avatarImage);
        }

        nameText.setText(profileResponse.getNickName());
        levelText.setText(String.format(levelFmt,
                profileResponse.getLevel()));
        chipAmountText.setText(ChipUtils.formatChips(profileResponse.getBankroll()));

        boolean isConnected = profileResponse.getIsConnected();
        boolean isAtATable = profileResponse.getIsAtATable();

        // Set the online indicator text and join table button
        onlineIndicator.setVisible(isConnected);
        offlineIndicator.setVisible(!isConnected);
        // Connected and at a table gives the playing text, connected but not at a table gives the
        // lobby text, and not connected gives the offline text.
        onlineOfflineText.setText(isConnected ?
                (isAtATable ? onlinePlayingText : onlineLobbyText) :
                offlineText);

        chipSprite.setVisible(true);
        newsMsgText.setText("");
        // Follows isAtATable alone, whatever the connection flag says; the invite button is left
        // as it was.
        joinTableButton.setVisible(isAtATable);
        moreButton.setVisible(true);
    }

    /**
     * Binds friendId unconditionally, then clears the profile-only fields and hides the chip,
     * indicators and join and invite buttons. moreButton keeps its visibility.
     */
    public void setFriendNewsFeedItem(PokerProtobuf.FriendNewsFeedItem newsFeedItem) {
        friendId = newsFeedItem.getFriendId();

        if (newsFeedItem.hasAvatarInfo()) {
            avatarFactory.setAvatar(newsFeedItem.getAvatarInfo(), avatarImage);
        }

        nameText.setText(newsFeedItem.getNickName());
        newsMsgText.setText(pokerMessageFormatter.format(newsFeedItem.getMessage()));

        levelText.setText("");
        chipAmountText.setText("");
        onlineIndicator.setVisible(false);
        offlineIndicator.setVisible(false);
        onlineOfflineText.setText("");
        chipSprite.setVisible(false);
        joinTableButton.setVisible(false);
        inviteFriendButton.setVisible(false);
    }

    /**
     * Fills the cell through setProfile, then swaps the join and more buttons for the invite
     * button. If setProfile returned early, the button swap still happens.
     */
    public void setProfileForFriendInvite(PokerProtobuf.ProfileResponse profileResponse) {
        setProfile(profileResponse);
        joinTableButton.setVisible(false);
        moreButton.setVisible(false);
        inviteFriendButton.setVisible(true);
    }
}
