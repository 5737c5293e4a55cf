/*
 * Builds the on-screen pieces of each poker table seat. The constructor runs once: it loads the
 * shared seat graphics into the texture atlas, works out where markers, cards, the dealer button,
 * the bet cell and the chat bubble sit relative to the player cell, and reserves avatar, name and
 * chat text images for each of up to nine seats. create(seatIndex) then assembles a render tree
 * for one seat. It reuses the shared renderables and that seat's reserved images, and passes the
 * tree and every part that changes later to a new SeatSprite.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.atlas.BitmapableStub;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.EllipseRenderable;
import com.valvirel.android.kage.renderable.InvisibleRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.util.JSONObjectWrapper;

public class SeatSpriteFactory {

    /**
     * Sizes every per-seat array, so create only accepts seatIndex values from 0 to 8; any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_SEATS = 9;

    private CardFactory cardFactory;

    private Renderable playerCellRenderable;
    private Rect playerCellBounds;
    private RectF playerCellInsets;
    private RectF nameRect;
    private RectF stackRect;
    private RectF playerCellAvatarRect;

    private PointF downCardsPos;
    private float upCardScale;
    private PointF topUpCardPos;
    private float topUpCardRotation;
    private PointF bottomUpCardPos;
    private float bottomUpCardRotation;
    private PointF betCellPos;
    private RectF betCellTextBounds;
    private Font betAmountFont;

    private Font stackAmountFont;
    private int nameColor;

    private Renderable allInMarker;
    private Renderable betRaiseMarker;
    private Renderable callMarker;
    private Renderable checkMarker;
    private Renderable foldMarker;
    private Renderable smallBlindMarker;
    private Renderable bigBlindMarker;
    private RectF actionMarkerInsets;
    private Rect actionMarkerBounds;
    private Renderable emptyMarker;
    private PointF actionMarkerPos;

    private Renderable dealerButton;
    private PointF dealerButtonPos;
    private InvisibleRenderable emptyDealerButton;

    private Renderable timerBkgRenderable;
    private Renderable timerOuterFrameRenderable;

    private Renderable betCellBkgRenderable;
    private InvisibleRenderable invisbleBetCellRenderable;

    private Renderable playerCellHighlightRenderable;

    private RectF chatTextBounds;
    private int chatTextColor;
    private PointF chatPos;
    private Renderable chatRenderable;
    private Renderable chatMutedRenderable;

    /**
     * One atlas image per seat, registered with the stub avatar in the constructor and reset to
     * that stub each time create runs for the seat.
     */
    private TextureAtlasImage avatarImages[] = new TextureAtlasImage[MAX_SEATS];

    /**
     * Name image and name text for each seat share an index; each text is linked to its image
     * through setTextureAtlasImage.
     */
    private TextureAtlasImage nameRenderables[] = new TextureAtlasImage[MAX_SEATS];
    private BitmapableText nameTexts[] = new BitmapableText[MAX_SEATS];

    /**
     * Chat text slots follow the same pairing as the name slots, one image and one text per seat.
     */
    private TextureAtlasImage[] chatRenderables = new TextureAtlasImage[MAX_SEATS];
    private BitmapableText[] chatTexts = new BitmapableText[MAX_SEATS];
    /**
     * Blank placeholder sized to the avatar box, used to register and reset avatar images.
     */
    private BitmapableStub stubAvatar;

    /**
     * The order of steps matters: the player cell bounds and insets are read first because the
     * marker and dealer button positions are computed from them, and cardFactory must be usable
     * because the up-card scale is derived from its empty up card.
     */
    public SeatSpriteFactory(Context context, GfxRuntimeParams gfxRuntimeParams, TextureAtlas atlas, CardFactory cardFactory) {
        this.cardFactory = cardFactory;

        this.playerCellRenderable = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.player_cell, atlas);
        this.playerCellBounds = this.playerCellRenderable.getBounds();
        this.playerCellInsets = gfxRuntimeParams.getContainerRectLTRBParam(R.raw.player_cell, "inset");
        this.nameRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.player_cell, "name");
        this.stackRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.player_cell, "stack");
        this.playerCellAvatarRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.player_cell, "avatar");

        JSONObjectWrapper playerCellRuntimeParams = gfxRuntimeParams.getRuntimeParamsForId(R.raw.player_cell);
        this.downCardsPos = gfxRuntimeParams.getScaledPosition(playerCellRuntimeParams, "downCardsX", "downCardsY");
        // The same key is passed for both coordinates, so y holds the scaled configured up-card
        // height; dividing by the empty up card's height gives the scale factor. For example, a
        // scaled height of 60 over a card 120 high gives 0.5.
        this.upCardScale = gfxRuntimeParams.getScaledPosition(playerCellRuntimeParams, "upCardHeight", "upCardHeight").y / cardFactory.getEmptyUpCard().getBounds().height();
        this.topUpCardPos = gfxRuntimeParams.getScaledPosition(playerCellRuntimeParams, "topUpCardX", "topUpCardY");
        this.topUpCardRotation = (float)playerCellRuntimeParams.getDouble("topUpCardRotation", 0.0);
        this.bottomUpCardPos = gfxRuntimeParams.getScaledPosition(playerCellRuntimeParams, "bottomUpCardX", "bottomUpCardY");
        this.bottomUpCardRotation = (float)playerCellRuntimeParams.getDouble("bottomUpCardRotation", 0.0);

        this.betCellPos = gfxRuntimeParams.getScaledPosition(playerCellRuntimeParams, "betCellX", "betCellY");
        this.betCellTextBounds = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.player_cell, "betCellText");
        // The font's pixel size is the bet text box height rounded to the nearest integer. The
        // amount character set is registered before the font is added to the atlas, and the stack
        // font below follows the same order.
        this.betAmountFont = Font.createUnstrokedFont(TypefaceFactory.getInstance().getBetAmountTypeface(), Math.round(this.betCellTextBounds.height()), context.getResources().getColor(R.color.bet_amount_color));
        this.betAmountFont.addSupportedCharacters(ChipUtils.AMOUNT_FONT_CHARS);
        this.betAmountFont.addToAtlas(atlas);

        this.stackAmountFont = Font.createUnstrokedFont(TypefaceFactory.getInstance().getAmountTypeface(), Math.round(this.stackRect.height()), context.getResources().getColor(R.color.stack_amount_color));
        this.stackAmountFont.addSupportedCharacters(ChipUtils.AMOUNT_FONT_CHARS);
        this.stackAmountFont.addToAtlas(atlas);

        this.nameColor = context.getResources().getColor(R.color.player_cell_name_color);

        this.allInMarker = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.marker_allin, atlas);
        this.betRaiseMarker = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.marker_betraise, atlas);
        this.callMarker = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.marker_call, atlas);
        this.checkMarker = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.marker_check, atlas);
        this.foldMarker = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.marker_fold, atlas);
        this.smallBlindMarker = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.marker_sb, atlas);
        this.bigBlindMarker = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.marker_bb, atlas);
        this.actionMarkerInsets = gfxRuntimeParams.getContainerRectLTRBParam(R.raw.player_cell, "markerInset");
        // The fold marker's bounds stand for the size of the empty marker, the action marker
        // position and the timer in create.
        this.actionMarkerBounds = this.foldMarker.getBounds();
        this.emptyMarker = new InvisibleRenderable(this.actionMarkerBounds.left, this.actionMarkerBounds.top, this.actionMarkerBounds.right, this.actionMarkerBounds.bottom);
        // Inner marker size is the marker bounds minus its insets on both sides.
        float emptyMarkerWidth = this.actionMarkerBounds.width() - (this.actionMarkerInsets.left + this.actionMarkerInsets.right);
        float emptyMarkerHeight = this.actionMarkerBounds.height() - (this.actionMarkerInsets.top + this.actionMarkerInsets.bottom);
        // Places the marker so that its inner area is centred horizontally on the cell's inset
        // right edge and vertically on the inset top edge. The y value is relative to the cell
        // top, because the top term cancels out. For example, cell right 200, inset 10, marker
        // width 40 and insets 4 and 4 give an inner width of 32 and x = 200 - 10 - 16 - 4 = 170,
        // so the inner area spans 174 to 206, centred on 190.
        this.actionMarkerPos = new PointF(this.playerCellBounds.right - this.playerCellInsets.right - (emptyMarkerWidth / 2.0f) - this.actionMarkerInsets.left,
                this.playerCellBounds.top + this.playerCellInsets.top - (emptyMarkerHeight / 2.0f) - this.actionMarkerInsets.top - this.playerCellBounds.top);

        this.dealerButton = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.dealer_button, atlas);
        Rect dealerButtonBounds = this.dealerButton.getBounds();
        RectF dealerButtonInsets = gfxRuntimeParams.getContainerRectLTRBParam(R.raw.dealer_button, "inset");
        float dealerButtonWidth = dealerButtonBounds.width() - (dealerButtonInsets.left + dealerButtonInsets.right);
        float dealerButtonHeight = dealerButtonBounds.height() - (dealerButtonInsets.top + dealerButtonInsets.bottom);
        // The dealer button's inner area is centred horizontally on the cell's inset right edge.
        // Its bottom rests on the inset bottom edge, because y plus the top inset plus the inner
        // height equals bottom minus the bottom inset.
        this.dealerButtonPos = new PointF(this.playerCellBounds.right - this.playerCellInsets.right - (dealerButtonWidth / 2.0f) - dealerButtonInsets.left,
                this.playerCellBounds.bottom - this.playerCellInsets.bottom - dealerButtonHeight  - dealerButtonInsets.top);
        // An invisible renderable with the button's bounds; each new seat holds it at
        // dealerButtonPos instead of the real button.
        this.emptyDealerButton = new InvisibleRenderable(dealerButtonBounds.left, dealerButtonBounds.top, dealerButtonBounds.right, dealerButtonBounds.bottom);

        this.timerBkgRenderable = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.timer_bkg, atlas);
        this.timerOuterFrameRenderable = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.timer_outer_frame, atlas);

        this.betCellBkgRenderable = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.bet_cell, atlas);
        Rect betCellBkgBounds = this.betCellBkgRenderable.getBounds();
        this.invisbleBetCellRenderable = new InvisibleRenderable(betCellBkgBounds.left, betCellBkgBounds.top, betCellBkgBounds.right, betCellBkgBounds.bottom);

        this.playerCellHighlightRenderable = gfxRuntimeParams.addScaledAndPositionedResource(R.raw.player_cell_active_player_outline, atlas);

        this.chatTextBounds = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.player_chat_bubble, "text");
        this.chatTextColor = context.getResources().getColor(R.color.player_chat_text_color);

        this.chatPos = new PointF();
        // The call writes the bubble's scaled position into chatPos, which create later uses to
        // place the chat sprite; the muted icon below passes null and gets no position.
        this.chatRenderable = gfxRuntimeParams.addScaledResourceAndReturnPosition(R.raw.player_chat_bubble, atlas, this.chatPos);

        this.chatMutedRenderable = gfxRuntimeParams.addScaledResourceAndReturnPosition(R.raw.seat_chat_muted, atlas, null);

        // floor(x + 0.5) rounds the avatar box to the nearest pixel, so 47.5 becomes 48 and 47.4
        // becomes 47.
        this.stubAvatar = new BitmapableStub((int)Math.floor(this.playerCellAvatarRect.width() + 0.5f), (int)Math.floor(this.playerCellAvatarRect.height() + 0.5f));

        float textHeight = this.nameRect.height();
        // Atlas entries for every seat are allocated once here. create reuses them by index, so a
        // second create for the same seat resets images shared with the earlier sprite.
        for (int i = 0; i < MAX_SEATS; i++) {
            this.avatarImages[i] = atlas.addBitmapable(this.stubAvatar);

            // Name text uses a fixed size equal to the name box height with auto-fit off, aligned
            // left and centred vertically; chat text below auto-fits and is centred both ways.
            BitmapableText text = new BitmapableText(this.nameRect.width(), textHeight);
            text.setAutoFit(false);
            text.setTextSize(textHeight);
            text.setText("");
            text.setFillColor(this.nameColor);
            text.setTypeface(TypefaceFactory.getInstance().getTextTypeface());
            text.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
            text.setVerticalAlignment(BitmapableText.VerticalAlignment.CENTER);
            TextureAtlasImage image = atlas.addBitmapable(text);
            text.setTextureAtlasImage(image);
            this.nameRenderables[i] = image;
            this.nameTexts[i] = text;

            text = new BitmapableText(this.chatTextBounds.width(), this.chatTextBounds.height());
            text.setAutoFit(true);
            text.setText("");
            text.setFillColor(this.chatTextColor);
            text.setTypeface(TypefaceFactory.getInstance().getPlayerChatTypeface());
            text.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
            text.setVerticalAlignment(BitmapableText.VerticalAlignment.CENTER);
            image = atlas.addBitmapable(text);
            text.setTextureAtlasImage(image);
            this.chatRenderables[i] = image;
            this.chatTexts[i] = text;
        }
    }

    /**
     * Returns a new rectangle each call: the cell bounds shrunk by the insets. For example, bounds
     * 0,0,200,100 with insets of 10 on every side give 10,10,190,90.
     */
    public RectF getPlayerCellRenderableInsetBounds() {
        return new RectF(this.playerCellBounds.left + this.playerCellInsets.left,
                this.playerCellBounds.top + this.playerCellInsets.top,
                this.playerCellBounds.right - this.playerCellInsets.right,
                this.playerCellBounds.bottom - this.playerCellInsets.bottom);
    }

    /**
     * Assumes the constructor's atlas entries exist and that seatIndex is between 0 and MAX_SEATS
     * - 1. Only root reaches the display tree here. The bet cell composite, the large timer and
     * the chat sprite are built but not added to root; they are only handed to SeatSprite.
     */
    public SeatSprite create(int seatIndex) {
        CompositeRenderable root = new CompositeRenderable();
        // innerRoot starts empty, goes into root directly after the cell background, and is passed
        // to SeatSprite.
        CompositeRenderable innerRoot = new CompositeRenderable();
        root.add(this.playerCellRenderable);
        root.add(innerRoot);

        // Clears any avatar left from an earlier seat at this index.
        this.avatarImages[seatIndex].setBitmapable(this.stubAvatar);
        root.add(new PositionedRenderable(this.avatarImages[seatIndex], this.playerCellAvatarRect.left, this.playerCellAvatarRect.top));

        Sprite chatMutedSprite = new Sprite(this.chatMutedRenderable);
        chatMutedSprite.setVisible(false);
        Rect bounds = chatMutedSprite.getBounds();
        // Puts the muted icon in the avatar's bottom-right corner, hidden at first and drawn at 75
        // percent alpha.
        chatMutedSprite.setPosition(this.playerCellAvatarRect.right - bounds.width(), this.playerCellAvatarRect.bottom - bounds.height());
        chatMutedSprite.setAlpha(0.75f);
        root.add(chatMutedSprite);

        // Clears any name left from an earlier seat at this index.
        this.nameTexts[seatIndex].setText("");
        root.add(new PositionedRenderable(this.nameRenderables[seatIndex], this.nameRect.left, this.nameRect.top));

        // Stack text starts at the formatted zero amount and is right-aligned within the stack box
        // width rounded up.
        TextRenderable stackRenderable = new TextRenderable(this.stackAmountFont, ChipUtils.formatChips(0));
        stackRenderable.align(TextRenderable.HorizontalAlignment.RIGHT, (int)Math.ceil(this.stackRect.width()));
        root.add(new PositionedRenderable(stackRenderable, this.stackRect.left, this.stackRect.top));

        CompositeRenderable betCellCompositeRenderable = new CompositeRenderable();
        betCellCompositeRenderable.add(this.betCellBkgRenderable);
        TextRenderable betAmountRenderable = new TextRenderable(this.betAmountFont, "0");
        betCellCompositeRenderable.add(new PositionedRenderable(betAmountRenderable, this.betCellTextBounds.left, this.betCellTextBounds.top));

        // The sprite starts with the invisible bet cell; the real background and amount sit in
        // betCellCompositeRenderable, which is passed to SeatSprite.
        Sprite betCellSprite = new Sprite(this.invisbleBetCellRenderable);
        betCellSprite.setPosition(this.betCellPos.x, this.betCellPos.y);
        root.add(betCellSprite);

        PositionedRenderable downCards = new PositionedRenderable(this.cardFactory.getEmptyDownCards(), this.downCardsPos.x, this.downCardsPos.y);
        root.add(downCards);

        // Both up-card sprites start from the empty up card, scaled by upCardScale so their height
        // matches the configured height, each with its own position and rotation.
        Sprite bottomUpCardSprite = new Sprite(this.cardFactory.getEmptyUpCard());
        bottomUpCardSprite.setPosition(this.bottomUpCardPos.x, this.bottomUpCardPos.y);
        bottomUpCardSprite.setScale(this.upCardScale, this.upCardScale, 0.0f, 0.0f);
        bottomUpCardSprite.setRotation(this.bottomUpCardRotation, 0.5f, 0.5f);
        root.add(bottomUpCardSprite);

        Sprite topUpCardSprite = new Sprite(this.cardFactory.getEmptyUpCard());
        topUpCardSprite.setPosition(this.topUpCardPos.x, this.topUpCardPos.y);
        topUpCardSprite.setScale(this.upCardScale, this.upCardScale, 0.0f, 0.0f);
        topUpCardSprite.setRotation(this.topUpCardRotation, 0.5f, 0.5f);
        root.add(topUpCardSprite);

        // The empty marker is placed at the action marker position both as a fixed child here and
        // through markerSprite below, and SeatSprite receives both.
        PositionedRenderable emptyMarkerPositionedRenderable = new PositionedRenderable(this.emptyMarker, this.actionMarkerPos.x, this.actionMarkerPos.y);
        root.add(emptyMarkerPositionedRenderable);

        PositionedRenderable emptyDealerButtonPosRenderable = new PositionedRenderable(this.emptyDealerButton, this.dealerButtonPos.x, this.dealerButtonPos.y);
        root.add(emptyDealerButtonPosRenderable);


        float markerWithoutInset = this.actionMarkerBounds.width() - (this.actionMarkerInsets.left + this.actionMarkerInsets.right);
        // Radius is half the marker's inner width less one pixel on each side. For example, width
        // 40 with insets 4 and 4 gives 32, so the radius is 15.
        float timerRadius = (markerWithoutInset - 2.0f) / 2;

        EllipseRenderable emptyTimerRenderable = new EllipseRenderable(timerRadius, timerRadius, timerRadius);
        // A sweep angle of zero starts the timer with no arc drawn.
        emptyTimerRenderable.setSweepArcAngle(0.0f);
        Sprite timerSprite = new Sprite(emptyTimerRenderable);

        // The one-pixel offset into the inset matches the two pixels taken off the diameter.
        float posX = this.actionMarkerInsets.left + 1.0f;
        float posY = this.actionMarkerInsets.top + 1.0f;
        timerSprite.setPosition(posX, posY);

        // Stacks the timer background, the arc sprite and the outer frame, in that sequence, into
        // one composite for SeatSprite.
        CompositeRenderable largeTimerRenderable = new CompositeRenderable();
        largeTimerRenderable.add(this.timerBkgRenderable);
        largeTimerRenderable.add(timerSprite);
        largeTimerRenderable.add(this.timerOuterFrameRenderable);

        Sprite markerSprite = new Sprite(this.emptyMarker);
        markerSprite.setPosition(this.actionMarkerPos.x, this.actionMarkerPos.y);
        root.add(markerSprite);

        // The chat bubble and this seat's chat text are combined, with the text at the bubble's
        // text box offset, and the whole is placed at chatPos.
        CompositeRenderable chatRootRenderable = new CompositeRenderable();
        chatRootRenderable.add(this.chatRenderable);
        PositionedRenderable chatPositionedRenderable = new PositionedRenderable(this.chatRenderables[seatIndex], this.chatTextBounds.left, this.chatTextBounds.top);
        chatRootRenderable.add(chatPositionedRenderable);
        Sprite chatSprite = new Sprite(chatRootRenderable);
        chatSprite.setPosition(this.chatPos.x, this.chatPos.y);

        // SeatSprite takes its parts by position, so this argument sequence must match its
        // constructor. The shared renderables go to every seat, while the name, avatar and chat
        // text slots belong to seatIndex.
        SeatSprite seat = new SeatSprite(
                root,
                this.cardFactory,
                this.nameTexts[seatIndex],
                stackRenderable,
                downCards,
                this.avatarImages[seatIndex],
                this.allInMarker,
                this.betRaiseMarker,
                this.callMarker,
                this.checkMarker,
                this.foldMarker,
                this.smallBlindMarker,
                this.bigBlindMarker,
                this.emptyMarker,
                emptyMarkerPositionedRenderable,
                bottomUpCardSprite,
                topUpCardSprite,
                emptyDealerButtonPosRenderable,
                this.dealerButton,
                this.emptyDealerButton,
                markerSprite,
                largeTimerRenderable,
                emptyTimerRenderable,
                timerSprite,
                betCellSprite,
                betAmountRenderable,
                betCellCompositeRenderable,
                this.invisbleBetCellRenderable,
                this.playerCellHighlightRenderable,
                innerRoot,
                chatSprite,
                this.chatTexts[seatIndex],
                chatMutedSprite);

        return seat;
    }
}
