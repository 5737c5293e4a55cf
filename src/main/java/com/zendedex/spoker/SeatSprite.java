/*
 * Draws and animates one player's seat at a poker table: name, chip stack, avatar, face-down and
 * face-up cards, last-action marker, dealer button, turn timer, bet cell, highlight and chat
 * bubble. Every piece is built elsewhere and handed to the constructor; the methods only swap
 * delegates or renderables, change alpha and scale, and queue actions built with
 * UpdatableActionBuilder. The seat keeps a little state of its own (stack total, the two shown up
 * cards, folded, sitting-out, highlight and chat-muted flags) so that later calls can choose
 * between animating and updating in place. One-shot animations go onto a caller's Layer and remove
 * themselves, while those tied to a sprite replace whatever action that sprite was running.
 */
package com.zendedex.spoker;

import android.os.Vibrator;
import android.view.MotionEvent;

import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableStub;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.EllipseRenderable;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.ScaleAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.pokereval.Card;

/**
 * Serves as the touch target for the seat as well as its display; see onMotion.
 */
public class SeatSprite extends Sprite {
    // Wraps the seat renderable so it can be faded when the player folds or sits out;
    // the chat bubble is added beside it in topRenderable and is never faded.
    private Sprite alphableTopSprite;

    /**
     * Set as this sprite's renderable in the constructor, so anything added to it draws as part of
     * the seat.
     */
    private CompositeRenderable topRenderable;

    private CardFactory cardFactory;

    private BitmapableText nameText;

    /**
     * Raw chip count last passed to setStackAmount, kept so addToStackAmount can work from it;
     * volatile so a read on another thread sees the latest write.
     */
    private volatile long stack;

    private TextRenderable stackText;

    /**
     * Its delegate is switched between the empty, one-card and two-card face-down renderables that
     * cardFactory supplies.
     */
    private PositionedRenderable downCardsContainer;

    private TextureAtlasImage avatarImage;

    private Renderable allInMarker;

    private Renderable betRaiseMarker;

    private Renderable callMarker;

    private Renderable checkMarker;

    private Renderable foldMarker;

    private Renderable smallBlindMarker;

    private Renderable bigBlindMarker;

    private Renderable emptyMarker;

    /**
     * Holds one marker at a time, chosen by setLastPlayerAction; emptyMarker when there is none.
     */
    private PositionedRenderable actionMarkerContainer;

    private Sprite bottomUpCardSprite;

    private Sprite topUpCardSprite;

    /**
     * The card last shown face up in each slot, or null when the slot is empty; setUpCards treats
     * null as the cue to flip the next card in.
     */
    private Card bottomUpCard;

    private Card topUpCard;

    private boolean isFolded;

    private boolean isSittingOut;

    private boolean isHightlighted;

    /**
     * Resting scale of both up-card sprites, used as the end point of the flip and as the scale
     * for cards shown without one.
     */
    private float upCardScale;

    private PositionedRenderable dealerButtonContainer;

    /**
     * Placed in dealerButtonContainer while this seat holds the button, with emptyDealerButton
     * taking its place otherwise.
     */
    private Renderable dealerButton;

    private Renderable emptyDealerButton;

    /**
     * Shows timerRenderable while a turn timer runs and emptyMarker after cancelActionTimer.
     */
    private Sprite timerSprite;

    private CompositeRenderable timerRenderable;

    private EllipseRenderable timerArcRenderable;

    private Sprite timerArcSprite;

    private Sprite betCellSprite;

    private TextRenderable betCellText;

    private Renderable betCellRenderable;

    /**
     * Shown when the bet is zero; setBet compares the sprite's renderable with betCellRenderable
     * to tell whether the cell is already open.
     */
    private Renderable invisbleBetCellRenderable;

    private Renderable playerCellHighlightRenderable;

    private CompositeRenderable playerCellHighlightContainer;

    /**
     * Its visibility follows the chatMuted flag set in setChatMuted.
     */
    private Sprite chatMutedSprite;

    private Sprite chatBubble;

    private BitmapableText chatText;

    SeatSprite(CompositeRenderable seatCompositeRenderable,
            CardFactory cardFactory,
            BitmapableText nameText,
            TextRenderable stackText,
            PositionedRenderable downCardsContainer,
            TextureAtlasImage avatarRenderable,
            Renderable allInMarker,
            Renderable betRaiseMarker,
            Renderable callMarker,
            Renderable checkMarker,
            Renderable foldMarker,
            Renderable smallBlindMarker,
            Renderable bigBlindMarker,
            Renderable emptyMarker,
            PositionedRenderable actionMarkerContainer,
            Sprite bottomUpCardSprite,
            Sprite topUpCardSprite,
            PositionedRenderable dealerButtonContainer,
            Renderable dealerButton,
            Renderable emptyDealerButton,
            Sprite timerSprite,
            CompositeRenderable timerRenderable,
            EllipseRenderable timerArcRenderable,
            Sprite timerArcSprite,
            Sprite betCellSprite,
            TextRenderable betCellText,
            Renderable betCellRenderable,
            Renderable invisbleBetCellRenderable,
            Renderable playerCellHighlightRenderable,
            CompositeRenderable playerCellHighlightContainer,
            Sprite chatBubble,
            BitmapableText chatText,
            Sprite chatMutedSprite) {
        alphableTopSprite = new Sprite(seatCompositeRenderable);
        topRenderable = new CompositeRenderable();
        topRenderable.add(alphableTopSprite);
        // From here on this sprite draws topRenderable rather than seatCompositeRenderable
        // directly.
        setRenderable(topRenderable);

        this.cardFactory = cardFactory;
        this.nameText = nameText;
        this.stackText = stackText;
        this.downCardsContainer = downCardsContainer;
        this.avatarImage = avatarRenderable;
        this.allInMarker = allInMarker;
        this.betRaiseMarker = betRaiseMarker;
        this.callMarker = callMarker;
        this.checkMarker = checkMarker;
        this.foldMarker = foldMarker;
        this.smallBlindMarker = smallBlindMarker;
        this.bigBlindMarker = bigBlindMarker;
        this.emptyMarker = emptyMarker;
        this.actionMarkerContainer = actionMarkerContainer;
        this.bottomUpCardSprite = bottomUpCardSprite;
        this.topUpCardSprite = topUpCardSprite;

        // Read once at construction, and only the X scale of the top sprite; the bottom sprite is
        // set to the same value whenever a card is shown in it.
        this.upCardScale = topUpCardSprite.getScaleX();

        this.dealerButtonContainer = dealerButtonContainer;
        this.dealerButton = dealerButton;
        this.emptyDealerButton = emptyDealerButton;

        this.timerSprite = timerSprite;
        this.timerRenderable = timerRenderable;
        this.timerArcRenderable = timerArcRenderable;
        this.timerArcSprite = timerArcSprite;

        this.betCellSprite = betCellSprite;
        this.betCellText = betCellText;
        this.betCellRenderable = betCellRenderable;
        this.invisbleBetCellRenderable = invisbleBetCellRenderable;

        this.playerCellHighlightRenderable = playerCellHighlightRenderable;
        this.playerCellHighlightContainer = playerCellHighlightContainer;

        this.chatBubble = chatBubble;
        this.chatText = chatText;
        this.chatMutedSprite = chatMutedSprite;
    }

    public void setSeatName(String seatName) {
        nameText.setText(seatName);
    }

    public Renderable getPlayerCellHighlightContainer() {
        return playerCellHighlightContainer;
    }

    /**
     * Stores the raw amount for addToStackAmount and displays it through ChipUtils.formatChips.
     */
    public void setStackAmount(long amount) {
        this.stack = amount;
        stackText.setText(ChipUtils.formatChips(amount));
    }

    public Renderable getStackAmountRenderable() {
        return stackText;
    }

    public Renderable getDealerButtonContainer() {
        return dealerButtonContainer;
    }

    public Renderable getActionMarkerContainer() {
        return actionMarkerContainer;
    }

    /**
     * A negative amount takes chips off: a stack of 1000 with amount -250 becomes 750 and is
     * redrawn through setStackAmount.
     */
    public void addToStackAmount(long amount) {
        setStackAmount(stack + amount);
    }

    /**
     * Each handled count clears the up cards first, since the seat shows either face-down or
     * face-up cards. A value other than 0, 1 or 2 matches no case and leaves both displays as they
     * are.
     */
    public void setNumDownCards(int numDownCards) {
        switch (numDownCards) {
            case 0:
                clearUpCards();
                clearDownCards();
                break;

            case 1:
                clearUpCards();
                downCardsContainer.setDelegate(cardFactory.getOneDownCard());
                break;

            case 2:
                clearUpCards();
                downCardsContainer.setDelegate(cardFactory.getTwoDownCards());
                break;
        }
    }

    private void clearDownCards() {
        downCardsContainer.setDelegate(cardFactory.getEmptyDownCards());
    }

    public void setAvatar(PokerProtobuf.AvatarInfo avatarInfo, AvatarFactory avatarFactory) {
        avatarFactory.setAvatar(avatarInfo, avatarImage);
    }

    /**
     * The stub keeps the image's current width and height, so the seat layout does not change
     * size.
     */
    public void clearAvatar() {
        avatarImage.setBitmapable(new BitmapableStub(avatarImage.getWidth(), avatarImage.getHeight()));
    }

    public void setIsFolded(boolean folded) {
        this.isFolded = folded;
        setCommonAlpha();
    }

    public void setIsSittingOut(boolean isSittingOut) {
        this.isSittingOut = isSittingOut;
        setCommonAlpha();
    }

    private void setCommonAlpha() {
        // Either flag alone fades the seat to 0.5; alpha goes back to 1 only when both are false,
        // so clearing one flag never undoes the other.
        alphableTopSprite.setAlpha((isFolded || isSittingOut) ? 0.5f : 1);
    }

    public void setLastPlayerAction(PokerProtobuf.PlayerAction lastAction) {
        // A null action, or a number with no case below, leaves the empty marker showing.
        Renderable markerToSet = emptyMarker;
        if (lastAction != null) {
            // Keyed by the protobuf number of the action
            switch (lastAction.getNumber()) {
                case 0:
                    markerToSet = smallBlindMarker;
                    break;
                case 1:
                    markerToSet = bigBlindMarker;
                    break;
                case 2:
                    markerToSet = checkMarker;
                    break;
                case 3:
                    markerToSet = betRaiseMarker;
                    break;
                case 4:
                    markerToSet = foldMarker;
                    break;
                case 5:
                    markerToSet = callMarker;
                    break;
                // Numbers 3 and 6 share betRaiseMarker, so the seat cannot tell those two actions
                // apart on screen.
                case 6:
                    markerToSet = betRaiseMarker;
                    break;
                case 7:
                    markerToSet = allInMarker;
                    break;
                default:
                    break;
            }
        }
        actionMarkerContainer.setDelegate(markerToSet);
    }

    public void clearUpDownCards() {
        clearDownCards();
        clearUpCards();
    }

    /**
     * Resetting both stored cards to null means the next card shown in either slot flips in rather
     * than appearing at once.
     */
    public void clearUpCards() {
        bottomUpCardSprite.setRenderable(cardFactory.getEmptyUpCard());
        topUpCardSprite.setRenderable(cardFactory.getEmptyUpCard());
        bottomUpCard = null;
        topUpCard = null;
    }

    /**
     * Either card may be null, which leaves that slot's sprite untouched while its stored card
     * still becomes null at the end. The flip animation only runs when updatableLayer is non-null.
     */
    public void setUpCards(Layer updatableLayer, Card bottomCard, Card topCard) {
        // The face-up cards take the place of the face-down ones.
        clearDownCards();

        ScaleAction bottomUpCardScaleAction = null;
        ScaleAction topUpCardScaleAction = null;
        if (bottomCard != null) {
            bottomUpCardSprite.setRenderable(cardFactory.getUpCardSprite(bottomCard));
            // A slot that was empty gets the flip; a slot that already held a card is just redrawn
            // at resting scale.
            if (bottomUpCard == null) {
                // Need to flip it
                bottomUpCardSprite.setScale(0, upCardScale, 0.5f, 0.0f);
                bottomUpCardScaleAction = new ScaleAction(bottomUpCardSprite,
                    0,
                    upCardScale,
                    upCardScale,
                    upCardScale,
                    0.5f,
                    0.0f,
                    250,
                    Linear.INSTANCE);
            } else {
                // No animation here: the new card face simply appears at resting scale.
                bottomUpCardSprite.setScale(upCardScale, upCardScale, 0.5f, 0.0f);
            }
        }
        if (topCard != null) {
            topUpCardSprite.setRenderable(cardFactory.getUpCardSprite(topCard));
            if (topUpCard == null) {
                topUpCardSprite.setScale(0, upCardScale, 0.5f, 0.0f);
                topUpCardScaleAction = new ScaleAction(topUpCardSprite,
                    0,
                    upCardScale,
                    upCardScale,
                    upCardScale,
                    0.5f,
                    0.0f,
                    250,
                    Linear.INSTANCE);
            } else {
                topUpCardSprite.setScale(upCardScale, upCardScale, 0.5f, 0.0f);
            }
        }
        // Both flips go into one builder, so they run together under a single updatable that takes
        // itself off the layer when done. Nothing is added unless at least one slot needs a flip.
        if (updatableLayer != null && (bottomUpCardScaleAction != null || topUpCardScaleAction != null)) {
            updatableLayer.add(
                new UpdatableActionBuilder()
                        .addAction(bottomUpCardScaleAction)
                        .addAction(topUpCardScaleAction)
                        .removeSelf(updatableLayer)
                        .getAction());
        }

        // Stored only after the flip decisions above, because those decisions compare the new
        // cards with the previous ones.
        bottomUpCard = bottomCard;
        topUpCard = topCard;
    }

    /**
     * Index 0 is the bottom card; any other index, not just 1, selects the top card.
     */
    public void setUpCardAlpha(int index, float alpha) {
        if (index == 0) {
            bottomUpCardSprite.setAlpha(alpha);
        } else {
            topUpCardSprite.setAlpha(alpha);
        }
    }

    public void resetUpCardAlpha() {
        bottomUpCardSprite.setAlpha(1);
        topUpCardSprite.setAlpha(1);
    }

    public void setIsDealer(boolean isDealer) {
        dealerButtonContainer.setDelegate(isDealer ? dealerButton : emptyDealerButton);
    }

    /**
     * Both times are in milliseconds. The colour and arc actions also receive the full timeout, so
     * they can resume partway through a turn that is already running.
     */
    public void startActionTimer(final int timeoutLeftMillis,
            int timeoutMillis,
            boolean isMyTurn,
            final Sound timerSound,
            final Vibrator vibrator) {
        // cancelActionTimer puts emptyMarker back in place of this renderable.
        timerSprite.setRenderable(timerRenderable);
        // Everything between startConcurrent and the closing end() runs at once: the bounce-in
        // zoom, the colour change, the arc sweep, the endlessly repeating pulse and, on the
        // player's own turn, the beep sequence.
        UpdatableActionBuilder actionBuilder =
            new UpdatableActionBuilder(timerSprite)
                .startConcurrent()
                    // zoom
                    .scale(
                        /* from scaleX */ 0, /* from scaleY */ 0,
                        /* scaleX */ 1, /* scaleY */ 1,
                        /* pivotX */ .5f, /* pivotY */ .5f,
                        /* mills */ 250,
                        Bounce.OUT)
                    // button green to red
                    .addAction(new WallClockTimerGreenYellowRedAction(
                        /* sprite */ timerArcSprite,
                        timeoutLeftMillis,
                        timeoutMillis))
                    // timer arc
                    .addAction(new WallClockSweepArcAction(
                        /* arc renderable */ timerArcRenderable,
                        timeoutLeftMillis,
                        timeoutMillis))
                    // repeating pulse
                    .startSequence(true)
                        .scale(
                            /* from scale */ 1.0f, /* to scale */ 1.1f,
                            /* pivotX */ 0.5f, /* pivotY */ 0.5f,
                            /* mills */ 500)
                        .scale(
                            /* from scale */ 1.1f, /* to scale */ 1.0f,
                            /* pivotX */ 0.5f, /* pivotY */ 0.5f,
                            /* mills */ 500)
                    .end();
        // Beep (and vibrate, if enabled) once a second for the last five seconds
        if (isMyTurn && timeoutLeftMillis >= 5000) {
            // Left null when vibration is disabled; the setting is read once, when the timer
            // starts, not at each beep.
            Runnable vibrateTask = null;
            if (PokerApp.getSettings().isVibrateEnabled()) {
                vibrateTask = new Runnable() {
                    @Override
                    public void run() {
                        vibrator.vibrate(100L);
                    }
                };
            }
            // This delay counts from when the action starts. For example, timeoutLeftMillis 15000
            // gives beeps at 10000, 11000, 12000, 13000 and 14000 ms. The check
            // timeoutLeftMillis >= 5000 keeps the first delay from going negative.
            actionBuilder
                    .startSequence(false)
                    .delay(timeoutLeftMillis - 5000)
                    .play(timerSound)
                    .execute(vibrateTask)
                    .delay(1000)
                    .play(timerSound)
                    .execute(vibrateTask)
                    .delay(1000)
                    .play(timerSound)
                    .execute(vibrateTask)
                    .delay(1000)
                    .play(timerSound)
                    .execute(vibrateTask)
                    .delay(1000)
                    .play(timerSound)
                    .execute(vibrateTask)
                    .end();
        }

        // end() closes the concurrent block and cancelActionTimer follows it;
        // clearAndSetSpriteAction drops any timer left running from an earlier turn before this
        // one begins.
        timerSprite.clearAndSetSpriteAction(
            actionBuilder
                .end()
                .execute(cancelActionTimer)
                .getAction());
    }

    /**
     * Runnable form of cancelActionTimer so it can be passed to execute as the timer's final step.
     */
    private Runnable cancelActionTimer = new Runnable() {
        @Override
        public void run() {
            cancelActionTimer();
        }
    };

    /**
     * Clearing the sprite action first stops the pulse, arc, colour change and any pending beeps
     * before the renderable is swapped back to emptyMarker.
     */
    public void cancelActionTimer() {
        timerSprite.clearSpriteAction();
        timerSprite.setRenderable(emptyMarker);
    }

    public void setBet(final long amount) {
        // Zero hides the cell and stops any grow animation still running on it.
        if (amount == 0) {
            betCellSprite.clearSpriteAction();
            betCellSprite.setRenderable(invisbleBetCellRenderable);
        } else {
            betCellText.setText(ChipUtils.formatChips(amount));
            // A reference comparison: the cell grows in only when it was hidden, so changing a bet
            // already on screen just updates the text.
            if (betCellSprite.getRenderable() != betCellRenderable) {
                // animate bet expanding from player's cell
                betCellSprite.setRenderable(betCellRenderable);
                // Grows from the cell's top-left corner, scale 0 to 1 over 400 ms with a bounce.
                betCellSprite.clearAndSetSpriteAction(
                    new UpdatableActionBuilder(betCellSprite)
                            .scale(
                                /* from scaleX */ 0,
                                /* from scaleY */0,
                                /* scaleX */ 1,
                                /* scaleY */ 1,
                                /* pivotX */ 0,
                                /* pivotY */ 0,
                                /* mills */ 400,
                                Bounce.OUT)
                            .getAction());
            }
        }
    }

    public void setPlayerHighlight(final boolean highlight) {
        // Repeating the current state does nothing, so the container is not refilled or emptied
        // again.
        if (isHightlighted == highlight) {
            return;
        }

        isHightlighted = highlight;

        if (highlight) {
            playerCellHighlightContainer.addIfNotAlreadyThere(playerCellHighlightRenderable);
        } else {
            // removeAll empties the whole container, not only the highlight renderable added
            // above.
            playerCellHighlightContainer.removeAll();
        }
    }

    /**
     * Safe to call while a bubble is already up: the text is replaced, the bubble grows in again
     * and the hide timer restarts. durationMills is in milliseconds.
     */
    public void showChat(final Layer layer, String chatMessage, final int durationMills) {
        chatText.setText(chatMessage);
        // addIfNotAlreadyThere keeps a repeated message from adding the bubble to topRenderable
        // twice.
        topRenderable.addIfNotAlreadyThere(chatBubble);
        // Collapsed to nothing so the grow action below starts from scale 0 on its first frame.
        chatBubble.setScale(0, 0, 0f, 0f);

        // The grow runs on the caller's layer and removes itself, leaving the bubble's own sprite
        // action free for the hide timer set below. Pivot (1, 1) anchors it at the bottom-right
        // corner over 400 ms.
        layer.add(
            new UpdatableActionBuilder(chatBubble)
                .scale(   /* from scaleX */ 0,
                          /* from scaleY */ 0,
                          /* to scaleX */ 1,
                          /* to scaleY */ 1,
                          /* pivotX */ 1,
                          /* pivotY */ 1,
                          /* time */ 400,
                          Bounce.OUT)
                .removeSelf(layer)
                .getAction());

        // A duration of zero or less keeps the bubble up until hideChat is called, and clears any
        // hide timer left from an earlier message.
        if (durationMills > 0) {
            chatBubble.clearAndSetSpriteAction(
                new UpdatableActionBuilder()
                        .delay(durationMills)
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                hideChat();
                            }
                        })
                        .getAction());
        } else {
            chatBubble.clearSpriteAction();
        }
    }

    /**
     * Only takes the bubble out of topRenderable; its text and scale are set again by the next
     * showChat.
     */
    public void hideChat() {
        topRenderable.remove(chatBubble);
    }

    /**
     * Run on ACTION_UP; while null, a finished touch is not claimed by the seat.
     */
    private Runnable onClick = null;

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    /**
     * The base sprite sees the event first. Down, move and cancel are always claimed so the seat
     * keeps receiving the gesture; an up is claimed only when onClick is set, and any other action
     * returns false.
     */
    @Override
    public boolean onMotion(MotionEvent event) {
        super.onMotion(event);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (onClick != null) {
                    onClick.run();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                return true;
            case MotionEvent.ACTION_DOWN:
                return true;
        }
        return false;
    }

    private boolean chatMuted;

    /**
     * Keeps the flag and the muted icon's visibility in step, so isChatMuted always matches what
     * is on screen.
     */
    public void setChatMuted(boolean chatMuted) {
        this.chatMuted = chatMuted;
        chatMutedSprite.setVisible(chatMuted);
    }

    public boolean isChatMuted() {
        return chatMuted;
    }
}
