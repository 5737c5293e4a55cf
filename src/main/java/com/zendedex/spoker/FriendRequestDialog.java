/*
 * Modal dialog reused for three prompts: an incoming friend request to accept or reject, a notice
 * that a request was accepted, and a table invite. The constructor adds an avatar background, an
 * avatar image, name and message texts and a reject button to the base dialog's container, and
 * moves the base confirm button. Each show method records the layer, shows the base dialog, sets
 * the title, avatar, name and message, and then sets the confirm and reject buttons visible or
 * hidden. What reject does is left to the caller through setOnRejectButton, and friendRequestToken
 * is only stored and returned here.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.PointF;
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
import com.valvirel.android.kage.sprite.ButtonSprite;

/**
 * Modal popup that appears when a player receives a request to be a friend.
 * Used for both friend requests and table invites.
 */
public class FriendRequestDialog extends BaseModalDialog {
    /**
     * Fills avatarImage from avatar info carried by a request or invite.
     */
    private AvatarFactory avatarFactory;

    /**
     * Placed in the atlas once in the constructor. A show without avatar info points the image
     * back at it, so the previous avatar is not left showing.
     */
    private BitmapableStub stubAvatar;

    /**
     * Single atlas slot reused by every show, which is why shows without an avatar point it back
     * at stubAvatar.
     */
    private TextureAtlasImage avatarImage;

    /**
     * Auto-fit is on for both texts, so long names and messages are fitted to their boxes.
     */
    private BitmapableText nameText;

    private BitmapableText msgText;

    /**
     * Labelled with the reject string and placed at the cancel button position.
     */
    private ButtonSprite rejectButton;
    /**
     * Stored for the caller; nothing in this class reads it.
     */
    private String friendRequestToken;
    /**
     * May be null, in which case pressing reject does nothing.
     */
    private Runnable onRejectButton;

    /** Layer the dialog is currently shown on. */
    private Layer layerShownOn = null;

    /**
     * Loaded once; the accept-or-reject and accepted views each pick one.
     */
    private String acceptMsg;
    private String acceptedMsg;

    public FriendRequestDialog(Context context, GfxRuntimeParams params,
                               TextureAtlas textureAtlas, AvatarFactory avatarFactory, int screenWidth,
                               int screenHeight, Sound buttonClickSound, Sound dialogOpenSound, Sound dialogCloseSound) {
        // The base dialog supplies the background, the title and the confirm button, labelled with
        // the accept string.
        super(context, params, textureAtlas, screenWidth, screenHeight,
                R.raw.generic_dialog_background, R.string.friend_request_title,
                R.raw.generic_confirm_button, R.string.friend_request_accept,
                buttonClickSound, dialogOpenSound, dialogCloseSound);

        this.avatarFactory = avatarFactory;

        Renderable avatarBackground = params.addScaledResourceAndReturnPosition(
                R.raw.avatar_background, textureAtlas, null);
        PointF init = params.getScaledPosition(R.raw.generic_dialog_background,
                "friendRequestAvatarX", "friendRequestAvatarY");
        dialogContainer.add(
                new PositionedRenderable(avatarBackground, init.x, init.y));

        RectF avatarImageRect = params.getContainerRectXYWHParam(
                R.raw.generic_dialog_background, "friendRequestAvatarImage");

        // Adding 0.5 before the int cast rounds the stub to the nearest pixel, e.g. 95.5 by 95.5
        // becomes 96 by 96.
        stubAvatar = new BitmapableStub(
                (int)(avatarImageRect.width() + 0.5f),
                (int)(avatarImageRect.height() + 0.5f));

        avatarImage = textureAtlas.addBitmapable(stubAvatar);
        dialogContainer.add(
                new PositionedRenderable(avatarImage, avatarImageRect.left, avatarImageRect.top));

        GfxRuntimeParams.BitmapableTextResult btr = params.
                createPositionedBitmapableTextRenderable(
                context, textureAtlas, R.raw.generic_dialog_background, "friendRequestName",
                R.color.dialog_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        nameText = btr.bitmapableText;
        nameText.setAutoFit(true);
        nameText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogContainer.add(btr.positionedRenderable);

        btr = params.createPositionedBitmapableTextRenderable(
                context, textureAtlas, R.raw.generic_dialog_background, "friendRequestMsg",
                R.color.dialog_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        msgText = btr.bitmapableText;
        msgText.setAutoFit(true);
        msgText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        dialogContainer.add(btr.positionedRenderable);

        init = params.getScaledPosition(R.raw.generic_dialog_background,
                "confirmButtonX", "confirmButtonY");
        // Moves the confirm button to the confirmButtonX/Y position so it sits opposite the reject
        // button.
        getConfirmButton().setPosition(init.x, init.y);

        rejectButton = params.addScaledAndPositionedButtonSpriteWithLabel(
                context, R.raw.generic_cancel_button,
                context.getString(R.string.friend_request_reject),
                R.color.dialog_confirm_button_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), textureAtlas);

        init = params.getScaledPosition(R.raw.generic_dialog_background,
                "cancelButtonX", "cancelButtonY");
        rejectButton.setPosition(init.x, init.y);
        dialogContainer.add(rejectButton);

        rejectButton.setSelectSound(buttonClickSound);
        // Reject only forwards to the current onRejectButton, read at click time so it can be
        // replaced between shows.
        rejectButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                if (onRejectButton != null) {
                    onRejectButton.run();
                }
            }
        });

        acceptMsg = context.getString(R.string.friend_request_accept_msg);
        acceptedMsg = context.getString(R.string.friend_request_accepted_msg);

        // Closing hides from the layer stored by the last show, which is null until a show method
        // has run.
        this.setOnCloseButton(new Runnable() {
            @Override
            public void run() {
                FriendRequestDialog.this.hide(layerShownOn);
            }
        });
    }

    /** The token for the current showing friend request. */
    public String getFriendRequestToken() {
        return friendRequestToken;
    }

    public void setFriendRequestToken(String friendRequestToken) {
        this.friendRequestToken = friendRequestToken;
    }

    /** Run when the reject button is pushed. */
    public Runnable getOnRejectButton() {
        return onRejectButton;
    }

    public void setOnRejectButton(Runnable onRejectButton) {
        this.onRejectButton = onRejectButton;
    }

    public void showAcceptRejectDialog(Layer layer,
                                       PokerProtobuf.FriendRequestInfo friendRequest) {
        // The layer is stored before showing so that the close button later hides from this same
        // layer.
        this.layerShownOn = layer;
        super.show(layer);
        setTitle(R.string.friend_request_title);
        setAvatar(friendRequest);
        nameText.setText(friendRequest.getNickName());
        msgText.setText(acceptMsg);

        // Both buttons are made visible again because showAcceptedDialog may have hidden them.
        getConfirmButton().setVisible(true);
        rejectButton.setVisible(true);
    }

    public void showAcceptedDialog(Layer layer,
                                       PokerProtobuf.FriendRequestInfo friendRequest) {
        this.layerShownOn = layer;
        super.show(layer);
        setTitle(R.string.friend_request_title);
        setAvatar(friendRequest);
        nameText.setText(friendRequest.getNickName());
        msgText.setText(acceptedMsg);

        // Hiding both buttons leaves this view purely informational.
        getConfirmButton().setVisible(false);
        rejectButton.setVisible(false);
    }

    /**
     * Same layout with its own title and message. The avatar logic repeats setAvatar because the
     * invite is a different message type.
     */
    public void showTableInviteAcceptRejectDialog(
            Layer layer, PokerProtobuf.TableInviteNotification tableInviteNotification) {
        this.layerShownOn = layer;
        super.show(layer);
        setTitle(R.string.friend_table_join_request_title);

        if (tableInviteNotification.hasAvatarInfo()) {
            avatarFactory.setAvatar(tableInviteNotification.getAvatarInfo(), avatarImage);
        } else {
            avatarImage.setBitmapable(stubAvatar);
        }

        nameText.setText(tableInviteNotification.getNickName());
        // The invite message is looked up on each show instead of being cached like acceptMsg.
        msgText.setText(getContext().getString(R.string.friend_request_table_invite_msg));

        getConfirmButton().setVisible(true);
        rejectButton.setVisible(true);
    }

    /**
     * Only delegates to the base hide; layerShownOn is left unchanged.
     */
    @Override
    public void hide(Layer layer) {
        super.hide(layer);
    }

    /**
     * Without avatar info the stub is restored, so a previous sender's avatar never stays visible.
     */
    private void setAvatar(PokerProtobuf.FriendRequestInfo friendRequest) {
        if (friendRequest.hasAvatarInfo()) {
            avatarFactory.setAvatar(friendRequest.getAvatarInfo(), avatarImage);
        } else {
            avatarImage.setBitmapable(stubAvatar);
        }
    }
}
