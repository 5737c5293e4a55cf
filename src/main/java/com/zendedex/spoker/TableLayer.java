/*
 * Drives the poker table screen. It builds the table, seats, community cards, pot, dealer and
 * action buttons once from a texture atlas, then keeps them in step with game events pulled from
 * the controller's queue. On each frame, update polls events and processTableEvent passes each one
 * to a handler. The handlers patch or replace the lastTableInfo snapshot and redraw seats, cards
 * and pot from it. Animations that must finish before later events call holdEventProcessing and
 * end by running resumeEventProcessingRunnable; while the hold count is above zero, only
 * high-priority events pass. Player input goes out through the controller's fold, call, bet,
 * raise, sit-in and chat calls. A scripted help run replays built events through the same
 * handlers.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.google.protobuf.ByteString;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.entity.HandRank;
import com.zendedex.voicechat.BaseVoiceChatRecordListener;
import com.zendedex.voicechat.VoiceChatManager;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.SoundController;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.easing.Cubic;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.particles.actions.Age;
import com.valvirel.android.kage.particles.actions.Move;
import com.valvirel.android.kage.particles.actions.Rotate;
import com.valvirel.android.kage.particles.actions.ScaleAll;
import com.valvirel.android.kage.particles.counters.TimePeriod;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.initializers.Lifetime;
import com.valvirel.android.kage.particles.initializers.RenderableInit;
import com.valvirel.android.kage.particles.initializers.RotateVelocity;
import com.valvirel.android.kage.particles.initializers.Velocity;
import com.valvirel.android.kage.particles.zones.DiscZone;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.EllipseRenderable;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.ActionTrigger;
import com.valvirel.android.kage.updatable.action.UpdatableAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.JSONObjectWrapper;
import com.valvirel.pokereval.Card;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

/**
 * The constructor calls load once to create all sprites, dialogs and fonts. prepare then rebuilds
 * the scene graph and resets per-table state each time the layer is reused, so load-time objects
 * outlive any one table.
 */
public class TableLayer extends MainScene.MainLayer {

  private static final String TAG = TableLayer.class.getSimpleName();
  /**
   * Used with Vibrator.vibrate(pattern, -1) when it is the player's turn: no initial delay, 300 ms
   * on, 100 ms off, 300 ms on, with no repeat.
   */
  private static final long[] VIBRATE_PATTERN = new long[] {0, 300, 100, 300};

  /**
   * Longest single push-to-talk clip. It also seeds the timer arc and colour actions until each
   * recording sets its own length.
   */
  private static final int VOICE_CHAT_MAX_CLIP_MILLIS = 5000;
  /**
   * Total voice time one player may send in a hand. It is restored on every hand start and in
   * prepare.
   */
  private static final int VOICE_CHAT_MAX_PER_HAND_MILLIS = 10000;

  private GfxRuntimeParams gfxParams;
  /**
   * Top-left of the table image on screen. y comes from the resource placement, and loadTable
   * overwrites x so the table is centred horizontally.
   */
  private PointF tableLayerPos;
  private Layer tableLayoutLayer;

  private Renderable tableRenderable;
  private PositionedRenderable compositeTableLayout;
  private Renderable tableBkg;

  /**
   * Owns the dealer figure and creates every expression, look, shuffle and card-flight action
   * queued by the handlers below.
   */
  private DealerAnimator dealerAnimator = new DealerAnimator();
  /**
   * The five board slots in deal order. Each slot shows the factory's empty card until
   * syncTableInfo gives it a real card.
   */
  private Sprite[] commonCardSprites = new Sprite[5];
  private Sprite potCell;
  private TextRenderable potCellText;

  private ButtonSprite chatButton;
  private ButtonSprite voiceChatButton;
  private Sprite voiceChatTimerSprite;
  private WallClockSweepArcAction voiceChatActionArcAction;
  private WallClockTimerGreenYellowRedAction voiceChatTimerColorAction;
  private ButtonSprite inviteFriendButton;
  private ButtonSprite foldButton;
  private ButtonSprite betButton;
  private ButtonSprite checkButton;
  private ButtonSprite allInButton;
  private ButtonSprite raiseButton;
  private ButtonSprite callButton;

  private ButtonSprite menuButton;
  private TableMenu tableMenu;
  private RaiseDialog raiseDialog;
  /**
   * Set by showBetRaiseDialog so the confirm step knows whether to send a bet or a raise for the
   * same dialog.
   */
  private boolean raiseDialogIsBetMode = false;
  /**
   * Guards hideBetRaiseDialog so the dialog is hidden only once, whether the user closes it or the
   * player's own action arrives first.
   */
  private boolean betRaiseDialogShown;
  private BuyInDialog buyInDialog;
  private ChatDialog chatDialog;

  private Sprite tableLabelSprite;
  private BitmapableText tableLabelText;
  private Sprite tableStatusSprite;
  private BitmapableText tableStatusText;
  /**
   * Latest table snapshot from the server. Protobuf messages are immutable, so local patches (hand
   * start, shown hands, seat changes) build a new message and replace this field. Null until the
   * first table event after prepare.
   */
  private PokerProtobuf.TableInfo lastTableInfo;
  private PokerProtobuf.BlindLevel lastBlindLevelInfo;
  /**
   * Wall-clock time when the next blind level starts, found by adding the event's remaining
   * milliseconds to the time of arrival.
   */
  private long nextBlindLevelAtMillis;

  /**
   * One entry per seat position. buildTable fills all nine, and every seat loop indexes this array
   * by the server's seat index, so a table must report at most nine seats.
   */
  private Seat[] seats = new Seat[9];
  /** Sit button for each seat. */
  private ButtonSprite[] sitButtons = new ButtonSprite[9];
  /**
   * Player id of this device's user, or -1 when unknown or after leaving. Most "is it me" checks
   * compare against it, and seat lookups with -1 find nothing unless a seat holds that id.
   */
  private long myPlayerId = -1;
  /**
   * Set when a hand starts and cleared by the next table-changed event, which then runs the deal
   * animation. While it is set, syncSeat leaves seat cards alone so they appear only as the
   * animated cards land.
   */
  private boolean needToDealToSeats;
  /**
   * Own hole cards from the pocket-cards event. Read by the deal animation and syncSeat, and
   * cleared on hand start, stand and join.
   */
  private PokerProtobuf.PocketCardsInfo myPocketCards;
  private RectF playerCellInsetBounds;

  /**
   * Turn data from the last your-turn event. It supplies the bet/raise dialog's minimum and
   * maximum, so the dialog must not open before a turn arrives.
   */
  private PokerProtobuf.TurnInfo lastTurnInfo;
  /**
   * Last confirmed buy-in. It pre-fills the buy-in dialog, and is 0 before the first sit-in.
   */
  private long lastBuyIn = 0;

  private Renderable sitIcon;
  private Renderable winnerSparkle;

  private Random random = new Random();
  /**
   * One shared sprite that carries a won amount from the pot to the winner's seat.
   * createPotAwardAction repositions it and adds it to the table for each award.
   */
  private Sprite potAwardSprite;
  private TextRenderable potAwardCellText;
  /**
   * The currently scheduled idle dealer animation, kept so it can be removed when a hand starts or
   * a new idle cycle begins.
   */
  private UpdatableAction lastWaitingAnimation;

  /**
   * While greater than zero, an animation is holding the queue and only high priority
   * events are processed.
   */
  private int eventProcessingOnHoldCount = 0;

  /**
   * The bubble message now shown, or null when the bubble is hidden. Its priority decides whether
   * a new message may replace it.
   */
  private ChatMessageInfo dealerChat;
  private Sprite dealerChatBubble;
  private BitmapableText dealerChatText;

  /**
   * Offset of the bubble image from its resource placement. buildTable adds it to the dealer body
   * position.
   */
  private PointF dealerChatOffset;

  private volatile long potAmount;

  /**
   * Shared runnable placed at the end of every animation that called holdEventProcessing, so each
   * hold is released exactly once when its animation ends.
   */
  private Runnable resumeEventProcessingRunnable = new Runnable() {
    @Override public void run() {
      resumeEventProcessing();
    }
  };
  /**
   * Runs updateStatusLine, then waits 5000 ms. onBlindLevel removes and re-adds it to restart the
   * wait, and buildTable removes it so a new table starts without it.
   */
  private UpdatableAction statusUpdateAction = new UpdatableActionBuilder(true)
      .execute(new Runnable() {
        @Override public void run() {
          updateStatusLine();
        }
      })
      .delay(5000)
      .getAction();

  /**
   * Remaining voice milliseconds for the current hand. Each sent clip subtracts its length,
   * clamped at 0. Example: after clips of 5000 and 4000 ms, 1000 remain, so the next clip is
   * capped at 1000 ms.
   */
  private int voiceChatTimeLeftForHand = VOICE_CHAT_MAX_PER_HAND_MILLIS;
  /**
   * Ids whose text and voice chat are ignored. The set survives seat changes within a table and is
   * cleared only by prepare.
   */
  private Set<Long> chatMutedPlayers = new HashSet<>();

  private int screenWidth;
  private int screenHeight;

  /**
   * Compared by ordinal in showDealerChat, so declaration order matters: a shown message blocks
   * only messages of strictly lower rank.
   */
  private enum ChatPriority {
    LOW,
    MEDIUM,
    HIGH;
  }

  /**
   * Lets hideDealerChat remove only one kind of bubble. For example, an own action clears the
   * USER_INSTRUCTION prompt but leaves a flop announcement showing.
   */
  private enum ChatType {
    USER_INSTRUCTION,
    USER_COMMENT,
    GAME_INFO,
  }

  /**
   * View state for one seat position. The sprite and position are fixed at build time; the profile
   * and seated flag change as players come and go.
   */
  private static final class Seat {
    /** Profile of the player shown in this seat, if known. */
    PokerProtobuf.ProfileResponse profile;
    SeatSprite sprite;
    PointF tablePos;
    /**
     * True while the sprite is in the table layer. syncSeats uses it to add or remove the sprite
     * only when occupancy changes.
     */
    boolean isSeated;

    Seat() {
      isSeated = false;
    }
  }

  /**
   * Bookkeeping for the dealer bubble. An expiresAt of 0 means the message stays until it is
   * replaced or hidden by type.
   */
  private static final class ChatMessageInfo {
    ChatPriority priority;
    ChatType type;
    long expiresAt;
    ChatMessageInfo(ChatPriority priority, ChatType type, long expiresAt) {
      this.priority = priority;
      this.type = type;
      this.expiresAt = expiresAt;
    }
  }

  private Vibrator vibratorService;
  private Analytics analytics;

  private MainScene mainScene;

  /**
   * Loads every asset before fetching the vibrator service. load reads the screen size from the
   * game controller and needs mainScene already set.
   */
  public TableLayer(MainScene mainScene, GfxRuntimeParams gfxRuntimeParams,
      TextureAtlas atlas, Analytics analytics) {
    super();
    this.mainScene = mainScene;
    this.gfxParams = gfxRuntimeParams;
    this.analytics = analytics;
    load(atlas);
    vibratorService = (Vibrator) mainScene.getContext().getSystemService(Context.VIBRATOR_SERVICE);
  }

  /**
   * The screen size is read first because dialogs, corner buttons and the status line all place
   * themselves from it. Buttons load before the table, and the background is created between
   * dialogs and buttons.
   */
  private void load(TextureAtlas atlas) {
    Rect rect = GameController.getInstance().getViewRect();
    screenWidth = rect.width();
    screenHeight = rect.height();

    loadDialogs(atlas);

    tableBkg = gfxParams.addScaledAndPositionedResource(R.raw.background_for_table, atlas);
    loadButtons(atlas);
    loadTable(atlas);
  }

  /**
   * Rebuilds the scene graph, then clears per-table state. The player id, table snapshot, hold
   * count, voice budget and mute list all start fresh, the dealer bubble is hidden and any idle
   * dealer animation stops.
   */
  @Override public void prepare() {
    buildScene();

    myPlayerId = -1L;
    lastTableInfo = null;
    eventProcessingOnHoldCount = 0;
    voiceChatTimeLeftForHand = VOICE_CHAT_MAX_PER_HAND_MILLIS;
    chatMutedPlayers.clear();

    hideDealerChatAlways();
    cancelLastWaitingAnimation();
  }

  /**
   * Clears every child and re-adds them in a fixed order: background first, then buttons, then the
   * table layer, which buildTable creates new each time.
   */
  private void buildScene() {
    removeAll();
    add(tableBkg);
    buildButtons();
    buildTable();
  }

  /**
   * Creates the four dialogs once and wires their buttons to this layer. The raise and buy-in
   * confirm callbacks turn the dialog values into controller calls.
   */
  private void loadDialogs(TextureAtlas atlas) {
    Context context = mainScene.getContext();
    Sound buttonSound = mainScene.getButtonClickSound();
    Sound openSound = mainScene.getDialogOpenSound();
    Sound closeSound = mainScene.getDialogCloseSound();

    raiseDialog = new RaiseDialog(context, gfxParams, atlas, screenWidth, screenHeight,
        buttonSound, openSound, null);
    raiseDialog.setOnCloseButton(new Runnable() {
      @Override public void run() {
        hideBetRaiseDialog();
      }
    });
    raiseDialog.setOnConfirmButton(new Runnable() {
      @Override public void run() {
        confirmBetRaiseDialog();
      }
    });
    raiseDialog.setConfirmButtonAllInText(context.getString(R.string.all_in_button_label));

    buyInDialog = new BuyInDialog(context, gfxParams, atlas, screenWidth, screenHeight,
        buttonSound, openSound, closeSound, mainScene, analytics);
    buyInDialog.setOnCloseButton(new Runnable() {
      @Override public void run() {
        hideBuyInDialog();
      }
    });
    buyInDialog.setOnConfirmButton(new Runnable() {
      @Override public void run() {
        confirmBuyInDialog();
      }
    });

    tableMenu = new TableMenu(context, gfxParams, atlas, screenWidth, screenHeight,
        buttonSound, openSound, closeSound, mainScene.getSettingsDialog(),
        mainScene.getGetChipsDialog(), analytics, mainScene.getHandRanksPopUp());

    chatDialog = new ChatDialog(context, gfxParams, atlas, screenWidth, screenHeight,
        buttonSound, openSound, closeSound);
    chatDialog.setOnCloseButton(new Runnable() {
      @Override public void run() {
        chatDialog.hide();
      }
    });
  }

  /**
   * Lays out table-relative pieces: pot cell, award cell, sparkle and sit icons, dealer bubble and
   * table label. Positions are relative to the table image, except the status line, which uses
   * screen coordinates.
   */
  private void loadTable(TextureAtlas atlas) {
    tableLayerPos = new PointF();
    tableRenderable = gfxParams.addScaledResourceAndReturnPosition(R.raw.table, atlas,
        tableLayerPos);
    Rect tableRect = tableRenderable.getBounds();
    // Centres the table horizontally. Example: a 1280 px screen and a 1000 px table give x = 140.
    tableLayerPos.x = (screenWidth - tableRect.width()) / 2.0f;

    dealerAnimator.load(gfxParams, atlas, tableRect);

    seatSpriteFactory = new SeatSpriteFactory(mainScene.getContext(), gfxParams, atlas,
        mainScene.getCardFactory());

    RectF rect = gfxParams.getContainerRectXYWHParam(R.raw.pot_cell, "text");
    // The amount font's pixel size is the rounded height of the pot cell's "text" rectangle, so
    // the digits fill that box. Only the characters listed in ChipUtils are put into the atlas.
    Font chipsFont = Font.createUnstrokedFont(TypefaceFactory.getInstance().getAmountTypeface(),
        Math.round(rect.height()),
        mainScene.getContext().getResources().getColor(R.color.pot_amount_color));
    chipsFont.addSupportedCharacters(ChipUtils.AMOUNT_FONT_CHARS);
    chipsFont.addToAtlas(atlas);

    PointF potCellPos = new PointF();
    CompositeRenderable potCellRenderable = new CompositeRenderable();
    Renderable potCellBkg = gfxParams.addScaledResourceAndReturnPosition(R.raw.pot_cell,
        atlas, potCellPos);
    potCellRenderable.add(potCellBkg);

    potCellText = new TextRenderable(chipsFont, "0");
    // Centres the amount inside the text rectangle's width, so changing amounts stay centred on
    // the cell.
    potCellText.align(TextRenderable.HorizontalAlignment.CENTER, (int) rect.width());
    potCellRenderable.add(new PositionedRenderable(potCellText, rect.left, rect.top));

    Rect potCellBounds = potCellBkg.getBounds();
    // Centres the pot cell on the table. Example: table 1000 px and cell 200 px give x = 400.
    potCellPos.x = (tableRect.width() - potCellBounds.width()) / 2.0f;
    potCell = new Sprite(potCellRenderable);
    potCell.setPosition(potCellPos.x, potCellPos.y);

    // The award cell reuses the same background renderable as the pot cell, with its own text. Its
    // text starts empty until createPotAwardAction sets the won amount.
    CompositeRenderable potAwardCellRenderable = new CompositeRenderable();
    potAwardCellRenderable.add(potCellBkg);
    potAwardCellText = new TextRenderable(chipsFont);
    potAwardCellRenderable.add(new PositionedRenderable(potAwardCellText, rect.left, rect.top));
    potAwardSprite = new Sprite(potAwardCellRenderable);

    winnerSparkle = gfxParams.addScaledAndPositionedResource(R.raw.winner_sparkle, atlas);
    sitIcon = gfxParams.addScaledAndPositionedResource(R.raw.sit_icon, atlas);

    // Dealer chat bubble.
    RectF dealerChatBubbleTextRect = gfxParams.getContainerRectXYWHParam(
        R.raw.dealer_chat_bubble, "text");
    // The bubble text is drawn into an atlas image sized to the bubble's text rectangle. autoFit
    // is set so long messages fit that box.
    dealerChatText = new BitmapableText(dealerChatBubbleTextRect.width(),
        dealerChatBubbleTextRect.height());
    dealerChatText.setAutoFit(true);
    dealerChatText.setText("");
    dealerChatText.setFillColor(
        mainScene.getContext().getResources().getColor(R.color.dealer_chat_text_color));
    dealerChatText.setTypeface(TypefaceFactory.getInstance().getDealerChatTypeface());
    dealerChatText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
    dealerChatText.setVerticalAlignment(BitmapableText.VerticalAlignment.CENTER);
    TextureAtlasImage textAtlasImg = atlas.addBitmapable(dealerChatText);
    dealerChatText.setTextureAtlasImage(textAtlasImg);
    dealerChatOffset = new PointF();
    CompositeRenderable dealerChatRenderable = new CompositeRenderable();
    dealerChatRenderable.add(gfxParams.addScaledResourceAndReturnPosition(
        R.raw.dealer_chat_bubble, atlas, dealerChatOffset));
    dealerChatRenderable.add(new PositionedRenderable(
        textAtlasImg, dealerChatBubbleTextRect.left, dealerChatBubbleTextRect.top));
    dealerChatBubble = new Sprite(dealerChatRenderable);

    // Table label.
    RectF tblLabelTextBounds = new RectF();
    // The label is only shown on private or sit-and-go tables. syncTableInfo sets its text and
    // visibility, so it starts empty.
    tableLabelText = gfxParams.createBitmapableText(mainScene.getContext(), atlas, R.raw.table,
        "tableLabel",
        R.color.private_table_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(),
        "", tblLabelTextBounds);
    tableLabelText.setAutoFit(true);
    tableLabelText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
    tableLabelText.setVerticalAlignment(BitmapableText.VerticalAlignment.TOP);
    tableLabelSprite = new Sprite(tableLabelText.getTextureAtlasImage());
    // Centres the label on the table horizontally. The top comes from the "tableLabel" rectangle
    // in the table resource.
    tableLabelSprite.setPosition(
        (tableRect.width() - tblLabelTextBounds.width()) / 2, tblLabelTextBounds.top);

    // Table status line (bottom of screen).
    RectF textBounds = new RectF();
    tableStatusText = gfxParams.createBitmapableText(mainScene.getContext(), atlas, R.raw.table,
        "tableBottomStatus",
        R.color.table_status_line_color, TypefaceFactory.getInstance().getTextLabelTypeface(),
        "", textBounds);
    tableStatusText.setAutoFit(true);
    tableStatusText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
    tableStatusText.setVerticalAlignment(BitmapableText.VerticalAlignment.CENTER);
    tableStatusSprite = new Sprite(tableStatusText.getTextureAtlasImage());
    // Centres the status line horizontally and aligns its bottom with the bottom of the screen.
    // Example: a 720 px screen and a 40 px line give y = 680.
    tableStatusSprite.setPosition(
        (screenWidth - textBounds.width()) / 2, (screenHeight - textBounds.height()));
  }

  private SeatSpriteFactory seatSpriteFactory;

  /**
   * Builds a new table layer for each prepare. Seat sprites and sit buttons are created here but
   * not added; syncSeats adds them once table data shows which seats are occupied.
   */
  private void buildTable() {
    tableLayoutLayer = new Layer();
    tableLayoutLayer.add(tableRenderable);
    tableLayoutLayer.add(tableLabelSprite);
    tableLabelSprite.setVisible(false);
    add(tableStatusSprite);
    tableStatusSprite.setVisible(false);
    // Removes any ticking status updater from the previous table. onBlindLevel re-adds it.
    remove(statusUpdateAction);
    tableStatusText.setText("");

    dealerAnimator.addToTable(tableRenderable, tableLayoutLayer);
    PointF dealerLocation = dealerAnimator.getBodyPosition();
    // The bubble follows the dealer body, so this needs the dealer added to the table first.
    dealerChatBubble.setPosition(
        dealerLocation.x + dealerChatOffset.x, dealerLocation.y + dealerChatOffset.y);
    compositeTableLayout = new PositionedRenderable(tableLayoutLayer,
        tableLayerPos.x, tableLayerPos.y);
    add(compositeTableLayout);

    Rect tableRect = tableRenderable.getBounds();
    JSONObjectWrapper potCellParams = gfxParams.getRuntimeParamsForId(R.raw.pot_cell);
    PointF commonCardSpacing = gfxParams.getScaledPosition(potCellParams,
        "commonCardsXSpacing", "commonCardsY");
    Renderable emptyUpCard = mainScene.getCardFactory().getEmptyUpCard();
    float commonCardWidth = emptyUpCard.getBounds().width();
    // Centres five card-plus-gap cells across the table. Example: table 1000, gap 10, card 90 →
    // start x = (1000 − 500) / 2 = 250, then 350, 450, 550, 650.
    float commonCardX = (tableRect.width() -
        5 * (commonCardSpacing.x + commonCardWidth)) / 2;
    for (int i = 0; i < 5; i++) {
      commonCardSprites[i] = new Sprite(emptyUpCard);
      commonCardSprites[i].setPosition(commonCardX, commonCardSpacing.y);
      tableLayoutLayer.add(commonCardSprites[i]);
      commonCardX += commonCardSpacing.x + commonCardWidth;
    }

    playerCellInsetBounds = seatSpriteFactory.getPlayerCellRenderableInsetBounds();

    JSONObjectWrapper playerCellParams = gfxParams.getRuntimeParamsForId(R.raw.player_cell);
    // Seat positions come from numbered keys in the player cell params. Index 0 reads
    // "seat1PosX"/"seat1PosY", index 8 reads "seat9…".
    for (int i = 0; i < seats.length; i++) {
      final int seatIdx = i;
      Seat seat = new Seat();
      seats[i] = seat;
      String posPrefix = "seat" + (i + 1);
      seat.tablePos = gfxParams.getScaledPosition(playerCellParams,
          posPrefix + "PosX", posPrefix + "PosY");
      seat.sprite = seatSpriteFactory.create(i);
      seat.sprite.setPosition(seat.tablePos.x, seat.tablePos.y);
      // A tap on a seat opens a profile view, and does nothing if the seat is empty (see
      // onSeatClick).
      seat.sprite.setOnClick(new Runnable() {
        @Override public void run() {
          analytics.sendEvent("UI", "tableSeatProfileView", null, null);
          onSeatClick(seatIdx);
        }
      });
    }

    tableLayoutLayer.add(potCell);

    RectF playerCellDimension = gfxParams.getScaledDrawableDimension(R.raw.player_cell);
    Rect sitIconBounds = sitIcon.getBounds();
    // Centres the sit icon inside a player cell. Example: a cell 160 × 120 and an icon 60 × 60
    // give an offset of (50, 30) from the seat position.
    float sitButtonX = (playerCellDimension.width() - sitIconBounds.width()) / 2;
    float sitButtonY = (playerCellDimension.height() - sitIconBounds.height()) / 2;
    for (int i = 0; i < sitButtons.length; i++) {
      final int seatIdx = i;
      sitButtons[i] = new ButtonSprite(sitIcon, new Runnable() {
        @Override public void run() {
          analytics.sendEvent("UI", "sitButtonClick", null, null);
          onSitClick(seatIdx);
        }
      }, mainScene.getButtonClickSound());
      PointF seatPos = seats[i].tablePos;
      sitButtons[i].setPosition(seatPos.x + sitButtonX, seatPos.y + sitButtonY);
    }

    tableLayoutLayer.add(dealerChatBubble);
  }

  /**
   * Builds an action or menu button pinned to a screen corner: the button image, an auto-fit label
   * aligned toward the pinned side and, when asked, a pulsing glow behind. The resource's
   * offsetX/offsetY give the inset from that corner.
   */
  private ButtonSprite createCornerButton(Resources res, GfxRuntimeParams gfxRuntimeParams,
      TextureAtlas atlas, int buttonDrawableId, int stringId, boolean alignLeft, boolean alignTop,
      boolean glowEffect) {
    Renderable screenBkg = gfxRuntimeParams.addScaledAndPositionedResource(buttonDrawableId,
        atlas);
    GfxRuntimeParams.BitmapableTextResult textResult =
        gfxRuntimeParams.createPositionedBitmapableTextRenderable(mainScene.getContext(), atlas,
        buttonDrawableId, "label", R.color.action_button_label_color,
        TypefaceFactory.getInstance().getCondensedTextLabelTypeface(), stringId);
    textResult.bitmapableText.setAutoFit(true);
    textResult.bitmapableText.setHorizontalAlignment(
        alignLeft ? BitmapableText.HorizontalAlignment.LEFT
        : BitmapableText.HorizontalAlignment.RIGHT);

    JSONObjectWrapper params = gfxRuntimeParams.getRuntimeParamsForId(buttonDrawableId);
    PointF offset = gfxRuntimeParams.getScaledPosition(params, "offsetX", "offsetY");

    // The label is shifted left by offsetX so it keeps its place relative to the image once the
    // whole button is moved by the same offset below.
    textResult.positionedRenderable.setPosition(textResult.positionedRenderable.getX() - offset.x,
        textResult.positionedRenderable.getY());

    final CompositeRenderable composite = new CompositeRenderable();
    if (glowEffect) {
      Sprite bkgGlowSprite = gfxRuntimeParams.addScaledAndPositionedSprite(
          R.raw.action_button_glow, atlas);
      // GL_SRC_ALPHA, GL_ONE is additive blending, so the glow brightens what lies beneath. It
      // then pulses from 1.0 to 1.3 and back over 700 ms each way, around its centre.
      bkgGlowSprite.setBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
      bkgGlowSprite.clearAndSetSpriteAction(new UpdatableActionBuilder(true)
          .scale(bkgGlowSprite, 1.0f, 1.0f, 1.3f, 1.3f, 0.5f, 0.5f, 700, Linear.INSTANCE)
          .scale(bkgGlowSprite, 1.3f, 1.3f, 1.0f, 1.0f, 0.5f, 0.5f, 700, Linear.INSTANCE)
          .getAction());
      composite.add(bkgGlowSprite);
    }
    composite.add(screenBkg);
    composite.add(textResult.positionedRenderable);
    ButtonSprite buttonSprite = new ButtonSprite(composite, null, mainScene.getButtonClickSound());
    float x = offset.x;
    float y = offset.y;
    // Right- or bottom-pinned buttons move by screen size minus image size. Example: screen width
    // 1280, image 200, offsetX 10 give x = 10 + 1080 = 1090.
    if (!alignLeft) {
      x += screenWidth - screenBkg.getBounds().width();
    }
    if (!alignTop) {
      y += screenHeight - screenBkg.getBounds().height();
    }
    buttonSprite.setPosition(x, y);
    return buttonSprite;
  }

  /**
   * Fold, call and check sit in bottom corners, while bet, raise and all-in share the top-right
   * corner. Only one of those three is shown at a time (see enableBettingButton).
   */
  private void loadButtons(TextureAtlas atlas) {
    Resources res = mainScene.getContext().getResources();
    menuButton = createCornerButton(res, gfxParams, atlas,
        R.raw.table_menu_button, R.string.table_menu_button_label, true, true, false);
    menuButton.setOnClick(new Runnable() {
      @Override public void run() {
        analytics.sendEvent("UI", "tableMenuButtonClick", null, null);
        tableMenu.show(TableLayer.this);
      }
    });

    foldButton = createCornerButton(res, gfxParams, atlas,
        R.raw.fold_button, R.string.fold_button_label, true, false, true);
    foldButton.setOnClick(new Runnable() {
      @Override public void run() {
        // After the action is sent, every action button is disabled at once, which blocks a second
        // action before the server answers.
        PokerApp.getController().fold();
        disableAllActionButtons();
      }
    });

    allInButton = createCornerButton(res, gfxParams, atlas,
        R.raw.all_in_button, R.string.all_in_button_label, false, true, true);
    allInButton.setOnClick(new Runnable() {
      @Override public void run() {
        PokerApp.getController().allIn();
        disableAllActionButtons();
      }
    });

    betButton = createCornerButton(res, gfxParams, atlas,
        R.raw.bet_raise_button, R.string.bet_button_label, false, true, true);
    betButton.setOnClick(new Runnable() {
      @Override public void run() {
        // Bet and raise do not send straight away. They open the amount dialog, and
        // confirmBetRaiseDialog sends the chosen amount.
        showBetRaiseDialog(betButton, true);
      }
    });

    raiseButton = createCornerButton(res, gfxParams, atlas,
        R.raw.bet_raise_button, R.string.raise_button_label, false, true, true);
    raiseButton.setOnClick(new Runnable() {
      @Override public void run() {
        showBetRaiseDialog(raiseButton, false);
      }
    });

    callButton = createCornerButton(res, gfxParams, atlas,
        R.raw.call_button, R.string.call_button_label, false, false, true);
    callButton.setOnClick(new Runnable() {
      @Override public void run() {
        PokerApp.getController().call();
        disableAllActionButtons();
      }
    });

    checkButton = createCornerButton(res, gfxParams, atlas,
        R.raw.check_button, R.string.check_button_label, false, false, true);
    checkButton.setOnClick(new Runnable() {
      @Override public void run() {
        PokerApp.getController().check();
        disableAllActionButtons();
      }
    });

    chatButton = gfxParams.addScaledAndPositionedButtonSprite(R.raw.chat_button, atlas);
    chatButton.setOnClick(new Runnable() {
      @Override public void run() {
        onChatButtonClick();
      }
    });
    chatButton.setSelectSound(mainScene.getButtonClickSound());

    voiceChatButton = gfxParams.addScaledAndPositionedButtonSprite(R.raw.voice_chat_button, atlas);
    // Voice chat is push-to-talk. Press starts recording and release stops it. setStayDownUntilUp
    // keeps the button pressed while the finger stays down.
    voiceChatButton.setOnDown(new Runnable() {
      @Override public void run() {
        onVoiceChatButtonDown();
      }
    });
    voiceChatButton.setOnUp(new Runnable() {
      @Override public void run() {
        onVoiceChatButtonUp();
      }
    });
    voiceChatButton.setStayDownUntilUp(true);
    voiceChatButton.setSelectSound(mainScene.getButtonClickSound());
    // Mirrors the chat button's distance from the top onto the bottom. Example: screen 720, chat y
    // 20, voice button 100 tall → y = 600, so its bottom edge sits 20 px from the bottom.
    voiceChatButton.setPosition(chatButton.getX(),
        screenHeight - (chatButton.getY() + voiceChatButton.getBounds().height()));

    final Renderable timerBkg = gfxParams.addScaledAndPositionedResource(R.raw.timer_bkg, atlas);
    final Renderable timerCircle = gfxParams.addScaledAndPositionedResource(
        R.raw.timer_outer_frame, atlas);
    Rect timerCircleBounds = timerCircle.getBounds();
    PointF pos = gfxParams.getScaledPosition(R.raw.timer_outer_frame, "inset", "inset");
    // The sweep arc fits inside the frame's inset plus one pixel. Example: frame 80 px wide, inset
    // 4 → radius 40 − 5 = 35, drawn at (5, 5).
    float radius = timerCircleBounds.width() / 2.0f;
    radius -= pos.x + 1;
    final EllipseRenderable sweepRenderable = new EllipseRenderable(radius, radius, radius);
    sweepRenderable.setSweepArcAngle(0.0f);
    final Sprite arcSprite = new Sprite(sweepRenderable);
    arcSprite.setPosition(pos.x + 1, pos.x + 1);
    CompositeRenderable timerRenderable = new CompositeRenderable();
    timerRenderable.add(timerBkg);
    timerRenderable.add(arcSprite);
    timerRenderable.add(timerCircle);
    voiceChatTimerSprite = new Sprite(timerRenderable);
    // Centres the timer horizontally on the voice button and places it above the button by its own
    // height plus half the button's height.
    float timerX = voiceChatButton.getX() + voiceChatButton.getBounds().width() / 2;
    float timerY = voiceChatButton.getY() - (timerCircleBounds.height() +
        voiceChatButton.getBounds().height() / 2);
    voiceChatTimerSprite.setPosition(timerX - timerCircleBounds.width() / 2, timerY);
    // Both wall-clock actions start with the 5000 ms limit. onRecordingStarted resets the sprite's
    // action and sets the real clip length before each recording.
    voiceChatTimerColorAction = new WallClockTimerGreenYellowRedAction(arcSprite,
        VOICE_CHAT_MAX_CLIP_MILLIS, VOICE_CHAT_MAX_CLIP_MILLIS);
    voiceChatActionArcAction = new WallClockSweepArcAction(sweepRenderable,
        VOICE_CHAT_MAX_CLIP_MILLIS, VOICE_CHAT_MAX_CLIP_MILLIS);
    // Colour change, arc sweep and a looping 1.0→1.1→1.0 pulse (500 ms each way) run together on
    // the timer sprite.
    UpdatableAction action = new UpdatableActionBuilder(voiceChatTimerSprite)
        .startConcurrent()
        .addAction(voiceChatTimerColorAction)
        .addAction(voiceChatActionArcAction)
        .startSequence(true)
        .scale(1.0f, 1.1f, 0.5f, 0.5f, 500)
        .scale(1.1f, 1.0f, 0.5f, 0.5f, 500)
        .end()
        .end()
        .getAction();
    voiceChatTimerSprite.clearAndSetSpriteAction(action);

    inviteFriendButton = gfxParams.addScaledAndPositionedButtonSprite(
        R.raw.table_invite_friend_button, atlas);
    inviteFriendButton.setSelectSound(mainScene.getButtonClickSound());
    inviteFriendButton.setOnClick(new Runnable() {
      @Override public void run() {
        analytics.sendEvent("UI", "tableInviteFriendButtonClick", null, null);
        showFriendInviteDialog();
      }
    });
  }

  /**
   * Re-adds the load-time buttons to the new scene. The timer stays hidden until a recording
   * starts.
   */
  private void buildButtons() {
    add(menuButton);
    add(foldButton);
    add(betButton);
    add(raiseButton);
    add(allInButton);
    add(checkButton);
    add(callButton);
    add(chatButton);
    add(voiceChatButton);
    add(voiceChatTimerSprite);
    voiceChatTimerSprite.setVisible(false);
    add(inviteFriendButton);
    // Bet and check are shown first so the disable call that follows runs its shrink-and-hide
    // action on them. All six action buttons end up disabled.
    enableBettingButton(betButton);
    enableCheckCallButton(checkButton);
    disableAllActionButtons();
  }

  /**
   * A player who is not seated leaves at once. A seated player must confirm in a dialog, whose
   * confirm button hides it and leaves.
   */
  void leaveTable() {
    int seatIdx = getSeatIdxForPlayerId(myPlayerId);
    if (seatIdx < 0) {
      PokerApp.getController().leaveTable();
    } else {
      final ConfirmDialog confirmDialog = mainScene.getConfirmDialog();
      Context context = mainScene.getContext();
      confirmDialog.setOnConfirmButton(new Runnable() {
        @Override public void run() {
          confirmDialog.hide();
          PokerApp.getController().leaveTable();
        }
      });
      confirmDialog.show(this, context.getString(R.string.leave_table_dialog_title),
          context.getString(R.string.leave_table_dialog_line1),
          null, context.getString(R.string.leave_table_dialog_confirm),
          context.getString(R.string.leave_table_dialog_cancel));
    }
  }

  /**
   * Back is handled here only on key release and only when the base layer, including any open
   * dialog, did not use the event.
   */
  @Override public boolean onKeyEvent(int keyCode, KeyEvent event) {
    boolean result = super.onKeyEvent(keyCode, event);
    if (!result) {
      if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
        result = true;
        leaveTable();
      }
    }
    return result;
  }

  /**
   * Stores the amount and hides the pot cell when it is zero or negative. The old text remains in
   * the hidden cell.
   */
  private void setPot(long potAmount) {
    this.potAmount = potAmount;
    potCell.setVisible(potAmount > 0);
    if (potAmount > 0) {
      potCellText.setText(ChipUtils.formatChips(potAmount));
    }
  }

  /**
   * Requires lastTurnInfo. The dialog starts at the minimum raise-to, bounded by min and max
   * raise-to, with the sum of all pots for reference. The pressed button stays visible in the
   * shared corner.
   */
  private void showBetRaiseDialog(ButtonSprite button, boolean bet) {
    enableBettingButton(button);
    raiseDialogIsBetMode = bet;
    int stringId = bet ? R.string.bet_button_label : R.string.raise_button_label;
    raiseDialog.setConfirmButtonText(mainScene.getContext().getString(stringId));
    raiseDialog.setMinAmount(lastTurnInfo.getMinRaiseTo());
    raiseDialog.setMaxAmount(lastTurnInfo.getMaxRaiseTo());
    raiseDialog.setPot(getTotalPot());
    raiseDialog.setAmount(lastTurnInfo.getMinRaiseTo());
    raiseDialog.show(this);
    betRaiseDialogShown = true;
  }

  /**
   * Adds every pot in the last snapshot. Returns 0 before any table info.
   */
  private long getTotalPot() {
    long potSum = 0;
    if (lastTableInfo != null) {
      for (long amount : lastTableInfo.getPotsList()) {
        potSum += amount;
      }
    }
    return potSum;
  }

  private void hideBetRaiseDialog() {
    if (betRaiseDialogShown) {
      raiseDialog.hide(this);
      betRaiseDialogShown = false;
    }
  }

  /**
   * All-in takes precedence over bet or raise mode. The long amount is narrowed to int for bet and
   * raise.
   */
  private void confirmBetRaiseDialog() {
    hideBetRaiseDialog();
    long amount = raiseDialog.getAmount();
    if (raiseDialog.isAllIn()) {
      PokerApp.getController().allIn();
    } else if (raiseDialogIsBetMode) {
      PokerApp.getController().bet((int) amount);
    } else {
      PokerApp.getController().raise((int) amount);
    }
    disableAllActionButtons();
  }

  private void hideBuyInDialog() {
    buyInDialog.hide();
  }

  /**
   * Records the chosen buy-in for next time and sends the sit-in for the dialog's seat. All sit
   * buttons are then removed so no second seat can be chosen while the sit-in is pending.
   */
  private void confirmBuyInDialog() {
    buyInDialog.hide();
    lastBuyIn = buyInDialog.getBuyInAmount();
    PokerApp.getController().sitIn(buyInDialog.getSeatIdx(), lastBuyIn);
    for (ButtonSprite button : sitButtons) {
      tableLayoutLayer.remove(button);
    }
  }

  /**
   * Own seat opens the self profile; another seat asks for that player's profile and passes the
   * current mute state and a callback for mute changes. The request is sent before the dialog
   * opens, and onGetProfileResponse fills it.
   */
  private void onSeatClick(int seatIdx) {
    long playerId = getPlayerIdForSeatIdx(seatIdx);
    if (playerId == -1) {
      return;
    }
    ProfileDialog profileDialog = mainScene.getProfileDialog();
    if (playerId == myPlayerId) {
      PokerApp.getController().requestMyProfile(false);
      profileDialog.show(this, ProfileDialog.Type.SELF, 0);
    } else {
      PokerApp.getController().requestTablePlayerProfile(playerId, false);
      profileDialog.setSeatIdx(seatIdx);
      profileDialog.show(this, ProfileDialog.Type.PLAYER, playerId);
      profileDialog.setPlayerChatMuted(chatMutedPlayers.contains(playerId),
          new ProfileDialog.ChatMuteListener() {
            @Override public void onChatMuteChange(long playerId, boolean muted) {
              onChatMuteChanged(playerId, muted);
            }
          });
    }
  }

  /**
   * Holds nest: each hold needs its own resume. Two overlapping animations therefore keep normal
   * events waiting until both finish.
   */
  private void holdEventProcessing() {
    eventProcessingOnHoldCount++;
  }

  /**
   * Clamped at zero so an extra resume, such as one after prepare reset the count, cannot make the
   * count negative.
   */
  private void resumeEventProcessing() {
    eventProcessingOnHoldCount--;
    if (eventProcessingOnHoldCount < 0) {
      eventProcessingOnHoldCount = 0;
    }
  }

  /**
   * Dealer chat expiry runs on every frame, even when this layer is not handling events. The queue
   * is only read while the scene names this layer as the event handler.
   */
  @Override
  public void update() {
    super.update();
    // expiresAt of 0 means no expiry, so the your-turn prompt stays until the player acts or a
    // winner is shown.
    if ((dealerChat != null) && (dealerChat.expiresAt > 0) &&
        (System.currentTimeMillis() >= dealerChat.expiresAt)) {
      hideDealerChatAlways();
    }
    if (!mainScene.isEventHandlingLayer(this)) {
      return;
    }
    // While on hold, only high priority events are processed.
    while (eventProcessingOnHoldCount > 0) {
      // While held, only events matching the controller's high-priority filter are taken. The rest
      // stay queued in order.
      EventProtobuf.Event event =
          PokerApp.getController().pollFilteredGameQueue(PokerController.HIGH_PRIORITY_EVENTS);
      if (event == null) {
        break;
      } else {
        processTableEvent(event);
      }
    }
    // Normal events are processed only when nothing holds the queue.
    while (eventProcessingOnHoldCount == 0) {
      // Each event is re-checked against the hold count. An event whose handler starts a held
      // animation, such as a table change that deals cards, stops this loop until that animation
      // resumes processing.
      EventProtobuf.Event event = PokerApp.getController().pollGameQueue();
      if (event == null) {
        break;
      } else {
        processTableEvent(event);
      }
    }
  }

  private void processTableEvent(EventProtobuf.Event event) {
    // The scene sees every event before the table-specific handler runs.
    mainScene.processEvent(event);
    // Each numeric event type goes to the handler named in its branch. Unknown types are only
    // logged.
    switch (event.getType()) {
      case 85:
        onYourPlayerInfo(event);
        break;
      case 60:
        onStand(event);
        break;
      case 59:
        onSitOut(event);
        break;
      case 58:
        onSitIn(event);
        break;
      case 82:
        onLeftTable(event);
        break;
      case 47:
        onTableChanged(event);
        break;
      case 67:
        onPocketCards(event);
        break;
      case 49:
        onYourTurn(event);
        break;
      case 62:
        onHandStarted(event);
        break;
      case 86:
        onShowdown(event);
        break;
      case 63:
        onWinner(event);
        break;
      case 64:
        onDefaultWinner(event);
        break;
      case 65:
        onDefaultSidePotWinner(event);
        break;
      case 66:
        onShowHand(event);
        break;
      case 55:
      case 56:
        onBetRaisedAction(event);
        break;
      case 54:
        onCalledAction(event);
        break;
      case 61:
        onRoundStarted(event);
        break;
      case 52:
        onFoldedAction(event);
        break;
      case 53:
        onCheckedAction(event);
        break;
      case 37:
        onJoinSuccess(event);
        break;
      case 91:
        onGetProfileResponse(event);
        break;
      case 116:
        onReceiveChat(event);
        break;
      case 48:
        onStartTurnTimer(event);
        break;
      case 68:
        onFlop();
        break;
      case 69:
        onTurn();
        break;
      case 70:
        onRiver();
        break;
      case 120:
        onBlindLevel(event);
        break;
      case 57:
        onAllInAction(event);
        break;
      case 119:
        onTournamentPlacing(event);
        break;
      case 122:
        onTournamentJoinSuccess(event);
        break;
      // These two types are deliberately ignored.
      case 50:
      case 51:
        break;
      // Error types show a toast built from the event name. Some also keep the display on, and
      // some re-sync seats so sit buttons reappear.
      case 72:
        showTableError(event.getType());
        PokerApp.getController().keepDisplayOn(true);
        break;
      case 71:
      case 74:
      case 75:
      case 76:
        showTableError(event.getType());
        showSitButtons();
        break;
      case 77:
        showTableError(event.getType());
        break;
      case 73:
        onWaitingForMorePlayers();
        break;
      case 118:
        updateStatusLine();
        break;
      default: {
        FilteredLog.d(TAG, "Unhandled table event: " + event.getType());
        break;
      }
    }
  }

  /**
   * Low priority, so it never replaces a higher-priority bubble that is still up.
   */
  private void onWaitingForMorePlayers() {
    showDealerChat(ChatPriority.LOW, ChatType.GAME_INFO, 4000,
        R.string.EVENT_WAITING_FOR_MORE_PLAYERS);
  }

  /**
   * Maps the numeric type to the enum name, then to a string resource with exactly that name. It
   * falls back to the number when the enum has no such value, and to the raw name when no resource
   * matches.
   */
  private void showTableError(int eventType) {
    PokerProtobuf.PokerEventType eventEnum = PokerProtobuf.PokerEventType.valueOf(eventType);
    if (eventEnum == null) {
      PokerApp.getController().toast(String.valueOf(eventType), true);
      return;
    }
    String name = eventEnum.name();
    int resId = mainScene.getContext().getResources().getIdentifier(name, "string",
        mainScene.getContext().getPackageName());
    if (resId == 0) {
      PokerApp.getController().toast(name, true);
      return;
    }
    PokerApp.getController().toast(mainScene.getContext().getString(resId), true);
  }

  /**
   * The same pattern as the other action handlers: play the sound, clear the player's own UI if
   * the actor is the player, then queue a one-shot dealer expression that removes itself when
   * done.
   */
  private void onAllInAction(EventProtobuf.Event event) {
    mainScene.getAllInSound().play();
    PokerProtobuf.AllInInfo allInInfo =
        event.getExtension(PokerProtobuf.allInInfo);
    boolean isMe = (allInInfo.getPlayerId() == myPlayerId);
    onPlayerAction(isMe);
    UpdatableAction expressionAction = dealerAnimator.createGaspExpressionAction(100);
    add(new UpdatableActionBuilder()
        .addAction(expressionAction)
        .removeSelf(this).getAction());
  }

  private void onBetRaisedAction(EventProtobuf.Event event) {
    mainScene.getBetChipsSound().play();
    // A raise names its player in raiseInfo, a bet in betInfo.
    long playerId = (event.getType() == 56) ? event.getExtension(PokerProtobuf.raiseInfo).getPlayerId()
        : event.getExtension(PokerProtobuf.betInfo).getPlayerId();
    boolean isMe = (playerId == myPlayerId);
    onPlayerAction(isMe);
    UpdatableAction expressionAction = dealerAnimator.createHappyExpressionAction(100);
    add(new UpdatableActionBuilder()
        .addAction(expressionAction)
        .removeSelf(this).getAction());
  }

  private void onCalledAction(EventProtobuf.Event event) {
    mainScene.getBetChipsSound().play();
    PokerProtobuf.CallInfo callInfo =
        event.getExtension(PokerProtobuf.callInfo);
    boolean isMe = (callInfo.getPlayerId() == myPlayerId);
    onPlayerAction(isMe);
    UpdatableAction expressionAction = dealerAnimator.createHappyExpressionAction(100);
    add(new UpdatableActionBuilder()
        .addAction(expressionAction)
        .removeSelf(this).getAction());
  }

  private void onCheckedAction(EventProtobuf.Event event) {
    mainScene.getCheckSound().play();
    PokerProtobuf.PlayerInfo playerInfo =
        event.getExtension(PokerProtobuf.playerInfo);
    boolean isMe = (playerInfo.getPlayerId() == myPlayerId);
    onPlayerAction(isMe);
    UpdatableAction expressionAction = dealerAnimator.createNeutralExpressionAction(100);
    add(new UpdatableActionBuilder()
        .addAction(expressionAction)
        .removeSelf(this).getAction());
  }

  /**
   * Folding when the call amount is 0 draws a confused dealer face. If it was the player's own
   * fold, a low-priority hint also appears. Otherwise the face is a frown for the player's own
   * fold and neutral for others.
   */
  private void onFoldedAction(EventProtobuf.Event event) {
    mainScene.getFoldSound().play();
    PokerProtobuf.PlayerInfo playerInfo =
        event.getExtension(PokerProtobuf.playerInfo);
    boolean isMe = (playerInfo.getPlayerId() == myPlayerId);
    onPlayerAction(isMe);
    UpdatableAction expressionAction;
    // Uses the call amount from the last snapshot, which reflects the table before this fold.
    boolean couldHaveChecked = (lastTableInfo != null) && (lastTableInfo.getCallAmount() == 0);
    if (couldHaveChecked) {
      if (isMe) {
        showDealerChat(ChatPriority.LOW, ChatType.USER_COMMENT,
            7000, R.string.dealer_chat_you_could_have_checked);
        expressionAction = dealerAnimator.createConfusedExpressionAction(300);
      } else {
        expressionAction = dealerAnimator.createConfusedExpressionAction(300);
      }
    } else {
      if (isMe) {
        expressionAction = dealerAnimator.createFrownExpressionAction(100);
      } else {
        expressionAction = dealerAnimator.createNeutralExpressionAction(100);
      }
    }
    add(new UpdatableActionBuilder().addAction(expressionAction).removeSelf(this).getAction());
  }

  /**
   * Sets up the deal even if no table is known yet. It then builds a fresh-hand snapshot with no
   * board, no pots, and every seat without cards, bet or last action, and draws it so the previous
   * hand disappears before dealing.
   */
  private void onHandStarted(EventProtobuf.Event event) {
    // Set before the early return, so the next table-changed event still runs the deal animation.
    needToDealToSeats = true;
    voiceChatTimeLeftForHand = VOICE_CHAT_MAX_PER_HAND_MILLIS;
    if (lastTableInfo == null) {
      return;
    }
    myPocketCards = null;
    for (Seat seat : seats) {
      seat.sprite.clearUpDownCards();
    }
    PokerProtobuf.TableInfo.Builder tableBuilder = lastTableInfo.toBuilder()
        .clearCommunityCards().clearPots();
    for (int i = 0; i < tableBuilder.getSeatsCount(); i++) {
      PokerProtobuf.SeatInfo.Builder seatBuilder = tableBuilder.getSeats(i).toBuilder()
          .clearHoleCards().setHasCards(false).setBet(0).clearLastAction();
      tableBuilder.setSeats(i, seatBuilder.build());
    }
    syncTableInfo(tableBuilder.build());
    cancelLastWaitingAnimation();
  }

  /**
   * Animates two rounds of cards to every occupied seat, using the dealer index in lastTableInfo.
   * Event processing is held until the last card lands and the dealer returns to waiting.
   */
  private void dealToSeats() {
    int idx = lastTableInfo.getDealerSeatIdx();
    final CardFactory cardFactory = mainScene.getCardFactory();
    UpdatableAction action1 = null;
    UpdatableAction action2 = null;
    // Visits seats from the dealer downward, wrapping to the last index, until it is back at the
    // dealer. With 9 seats and the dealer at 2, the visit order is 2, 1, 0, 8, …, 3. The dealer
    // seat is visited first, so the loop always ends.
    do {
      PokerProtobuf.SeatInfo seatInfo = lastTableInfo.getSeats(idx);
      if (seatInfo.hasPlayerInfo()) {
        SeatSprite seatSprite = seats[idx].sprite;
        float cardSpriteX = seatSprite.getX();
        float cardSpriteY = seatSprite.getY();
        Renderable cardBk = cardFactory.getOneDownCard();
        Rect playerBounds = seatSprite.getBounds();
        Rect cardBkBounds = cardBk.getBounds();
        // Cards start vertically centred on the seat cell.
        float cardInsetY = (playerBounds.height() - cardBkBounds.height()) / 2;
        PointF startPosition = new PointF(cardSpriteX, cardSpriteY + cardInsetY);

        Runnable card1;
        Runnable card2;
        boolean isMe = (seatInfo.getPlayerInfo().getPlayerId() == myPlayerId);
        final SeatSprite sprite = seatSprite;
        // The player's own seat shows face-up cards as each one lands, using myPocketCards if it
        // has arrived by then. Other seats only gain a face-down card count.
        if (isMe) {
          card1 = new Runnable() {
            @Override public void run() {
              if (myPocketCards != null) {
                sprite.setUpCards(TableLayer.this,
                    Card.valueOf(myPocketCards.getPocket().getCards(0)), null);
              }
            }
          };
          card2 = new Runnable() {
            @Override public void run() {
              if (myPocketCards != null) {
                sprite.setUpCards(TableLayer.this,
                    Card.valueOf(myPocketCards.getPocket().getCards(0)),
                    Card.valueOf(myPocketCards.getPocket().getCards(1)));
              }
            }
          };
        } else {
          card1 = new Runnable() {
            @Override public void run() {
              sprite.setNumDownCards(1);
            }
          };
          card2 = new Runnable() {
            @Override public void run() {
              sprite.setNumDownCards(2);
            }
          };
        }
        // Each new deal action wraps the previous one after its own flick. The seat visited last
        // is therefore flicked first: with the dealer at 2, cards go to 3, 4, … 8, 0, 1, 2.
        // action1 holds round one and action2 round two.
        action1 = createDealOneCardAction(action1, idx, startPosition, card1);
        action2 = createDealOneCardAction(action2, idx, startPosition, card2);
      }
      idx--;
      if (idx < 0) { idx = lastTableInfo.getSeatsCount() - 1; }
    } while (idx != lastTableInfo.getDealerSeatIdx());

    UpdatableAction dealerExpressionAction = null;
    // The whistling expression loops until this trigger fires, which happens after both dealing
    // rounds finish. The other expressions ignore it.
    ActionTrigger sync = new ActionTrigger();
    switch (random.nextInt(3)) {
      case 0: {
        dealerExpressionAction = dealerAnimator.createSeriousExpressionAction(100);
        break;
      }
      case 1: {
        dealerExpressionAction = dealerAnimator.createLoopedWhistlingExpressionAction(sync);
        break;
      }
      case 2: {
        dealerExpressionAction = dealerAnimator.createHappyExpressionAction(100);
        break;
      }
    }
    UpdatableAction dealerExpressionAction2;
    if (random.nextInt(2) == 0) {
      dealerExpressionAction2 = dealerAnimator.createSeriousExpressionAction(100);
    } else {
      dealerExpressionAction2 = dealerAnimator.createHappyExpressionAction(100);
    }

    // One hold, released by resumeEventProcessingRunnable at the end of the dealing sequence.
    // Table events arriving during the deal wait in the queue.
    holdEventProcessing();
    // Dealer expressions.
    add(new UpdatableActionBuilder()
        .addAction(dealerExpressionAction)
        .addAction(dealerExpressionAction2)
        .removeSelf(this).getAction());
    // Shuffle for at least 750 ms, deal round one then round two, fire the whistle trigger, then
    // return the dealer to centre and resume events.
    add(new UpdatableActionBuilder()
        .startConcurrent()
          .addAction(dealerAnimator.createLookInDirectionAction(DealerAnimator.Direction.CENTER, 100))
          .addAction(dealerAnimator.createShuffleAction(100))
          .play(mainScene.getShuffleSound())
          .delay(750)
          .end()
        .addAction(action1)
        .addAction(action2)
        .trigger(sync)
        .startConcurrent()
          .addAction(dealerAnimator.createLookInDirectionAction(DealerAnimator.Direction.CENTER, 100))
          .addAction(dealerAnimator.createDealWaitingAction(100))
          .execute(resumeEventProcessingRunnable)
          .end()
        .removeSelf(this).getAction());
  }

  /**
   * Returns a flick toward the seat, then runs the earlier chain, a look at the seat, a deal sound
   * and the card flight together. finishAction runs when this card lands. Passing null as the
   * earlier action starts a new chain.
   */
  private UpdatableAction createDealOneCardAction(UpdatableAction action, int seatIdx,
      PointF startPosition, Runnable finishAction) {
    return new UpdatableActionBuilder()
              .addAction(dealerAnimator.createDealCardFlickAction(startPosition))
              .startConcurrent()
              .addAction(action)
              .addAction(dealerAnimator.createLookAtSeatAction(seatIdx, 100))
              .play(mainScene.getDealOneCardSound())
              .startSequence(false)
              .addAction(dealerAnimator.createCardSpinAndMoveAction(tableLayoutLayer,
                      startPosition, 250, mainScene.getCardFactory().getOneDownCard()))
              .execute(finishAction)
              .end()
              .end()
              .getAction();
  }

  /**
   * The original request decides the case. A player id means a table player. A friend id is
   * forwarded to the friend list. Neither means the player's own profile, which also updates the
   * buy-in bankroll and warns when it is zero or less.
   */
  private void onGetProfileResponse(EventProtobuf.Event event) {
    PokerProtobuf.ProfileResponse profile = event.getExtension(PokerProtobuf.profileResponse);

    long playerId;
    boolean isMyProfile;
    if (profile.getOriginalRequest().hasPlayerId()) {
      playerId = profile.getOriginalRequest().getPlayerId();
      isMyProfile = false;
    } else if (profile.getOriginalRequest().hasFriendId()) {
      mainScene.getFriendListDialog().handleProfile(profile);
      return;
    } else {
      playerId = myPlayerId;
      long bankroll = profile.getBankroll();
      if (bankroll <= 0) {
        PokerApp.getController().displayMessage(R.string.you_are_bankrupt);
      }
      buyInDialog.setBankroll(bankroll);
      isMyProfile = true;
    }
    ProfileDialog profileDialog = mainScene.getProfileDialog();
    profileDialog.setProfile(profile, isMyProfile);
    int seatIdx = getSeatIdxForPlayerId(playerId);
    if (seatIdx == -1) {
      return;
    }
    // The seat is updated only if the snapshot still holds this player there, so a late response
    // after the player moved or left does not rename a seat.
    PokerProtobuf.SeatInfo seatInfo =
        (lastTableInfo != null) && (lastTableInfo.getSeatsCount() > seatIdx) ?
        lastTableInfo.getSeats(seatIdx) : null;
    if ((seatInfo != null) && seatInfo.hasPlayerInfo() &&
        (playerId == seatInfo.getPlayerInfo().getPlayerId())) {
      Seat seat = seats[seatIdx];
      seat.profile = profile;
      seat.sprite.setSeatName(seat.profile.getNickName());
      if (profile.hasAvatarInfo()) {
        seat.sprite.setAvatar(profile.getAvatarInfo(), mainScene.getAvatarFactory());
      }
    }
  }

  private void onLeftTable(EventProtobuf.Event event) {
    myPlayerId = -1;
  }

  /**
   * Clears the player's own turn UI: the action prompt, buttons, all seat timers and any open bet
   * dialog. Nothing happens for other players' actions.
   */
  private void onPlayerAction(boolean isMe) {
    if (isMe) {
      hideDealerChat(ChatType.USER_INSTRUCTION);
      disableAllActionButtons();
      cancelAllActionTimers();
      hideBetRaiseDialog();
    }
  }

  private void onShowdown(EventProtobuf.Event event) {
    // Shares the table redraw with the table-changed handler, so shown cards and a pending deal
    // are handled the same way.
    onTableChanged(event);
    showDealerChat(ChatPriority.HIGH, ChatType.GAME_INFO, 4000, R.string.dealer_chat_showdown);
  }

  private void onFlop() {
    showDealerChat(ChatPriority.HIGH, ChatType.GAME_INFO, 4000, R.string.dealer_chat_flop);
  }

  private void onTurn() {
    showDealerChat(ChatPriority.HIGH, ChatType.GAME_INFO, 4000, R.string.dealer_chat_turn);
  }

  private void onRiver() {
    showDealerChat(ChatPriority.HIGH, ChatType.GAME_INFO, 4000, R.string.dealer_chat_river);
  }

  /**
   * Saves the new level, restarts the status updater's delay, shows the status line, announces the
   * new blinds and redraws the line at once.
   */
  private void onBlindLevel(EventProtobuf.Event event) {
    lastBlindLevelInfo = event.getExtension(PokerProtobuf.blindLevel);
    nextBlindLevelAtMillis = System.currentTimeMillis() +
        lastBlindLevelInfo.getMillisUntilNextBlindLevel();
    remove(statusUpdateAction); // If status line was already ticking, reset the delay.
    add(statusUpdateAction);
    tableStatusSprite.setVisible(true);
    showDealerChat(ChatPriority.HIGH, ChatType.GAME_INFO, 4000, R.string.dealer_chat_blinds_up,
        ChipUtils.formatChips(lastBlindLevelInfo.getSmallBlind()),
        ChipUtils.formatChips(lastBlindLevelInfo.getBigBlind()));
    updateStatusLine();
  }

  /**
   * Sit-and-go over wins, then not started, then blind countdown. A table without these data gets
   * an empty line.
   */
  private void updateStatusLine() {
    String statusLineText = "";
    if (lastTableInfo != null) {
      if (lastTableInfo.hasSitAndGoInfo() && lastTableInfo.getSitAndGoInfo().getIsTourneyOver()) {
        statusLineText = mainScene.getContext().getString(R.string.tournament_over_status);
      } else if (lastTableInfo.hasSitAndGoInfo() &&
          !lastTableInfo.getSitAndGoInfo().getIsTourneyStarted()) {
        statusLineText = mainScene.getContext().getString(
            R.string.tournament_waiting_for_start_status);
      } else if (lastBlindLevelInfo != null) {
        long millisLeft = Math.max(0, nextBlindLevelAtMillis -
            System.currentTimeMillis());
        // Rounds to the nearest second. Example: 90 400 ms left → 90 s → minutes 1, seconds 30; 1
        // 499 ms → 1 s.
        long secsLeft = (millisLeft + 500) / 1000;
        statusLineText = mainScene.getContext().getString(R.string.tournament_blinds_status_line,
            ChipUtils.formatChips(lastBlindLevelInfo.getSmallBlind()),
            ChipUtils.formatChips(lastBlindLevelInfo.getBigBlind()),
            secsLeft / 60, secsLeft % 60);
      }
    }
    tableStatusText.setText(statusLineText);
  }

  private void onTournamentPlacing(EventProtobuf.Event event) {
    PokerProtobuf.TournamentPlacing placing =
        event.getExtension(PokerProtobuf.tournamentPlacing);
    // Zero winnings means the player finished outside the money: a simple dialog with the place.
    // Otherwise the trophy dialog shows the place and formatted winnings.
    if (placing.getWinnings() <= 0) {
      mainScene.showSimpleConfirmDialog(R.string.tournament_busted_out_title,
          MessageFormat.format(mainScene.getContext()
              .getString(R.string.tournament_busted_out_line1), placing.getPlace()),
          mainScene.getContext().getString(R.string.tournament_busted_out_line2),
          R.string.dialog_ok_button_label);
    } else {
      showTournamentTrophyConfirmDialog(placing);
    }
  }

  private void showTournamentTrophyConfirmDialog(PokerProtobuf.TournamentPlacing placing) {
    final ConfirmDialog confirmDialog = mainScene.getConfirmDialog();
    confirmDialog.setOnConfirmButton(new Runnable() {
      @Override public void run() {
        confirmDialog.hide();
      }
    });
    Context context = mainScene.getContext();
    String placeString = MessageFormat.format(context.getString(
        R.string.tournament_in_the_money_line1), placing.getPlace());
    String winnings = MessageFormat.format(context.getString(R.string.tournament_in_the_money_line2),
        ChipUtils.formatChips(placing.getWinnings()));
    confirmDialog.show(this, context.getString(R.string.tournament_in_the_money_title),
        placeString, winnings, context.getString(R.string.dialog_ok_button_label), null);
    confirmDialog.showTrophy();
  }

  /**
   * Stores the shown cards in that seat of the snapshot, so onWinner can later compare them with
   * the winning hand, then turns them face up. Ignored if the player holds no seat.
   */
  private void onShowHand(EventProtobuf.Event event) {
    cancelAllActionTimers();
    PokerProtobuf.PocketCardsInfo pocketCardsInfo =
        event.getExtension(PokerProtobuf.pocketCardsInfo);
    int seatIdx = getSeatIdxForPlayerId(pocketCardsInfo.getPlayerId());
    if (seatIdx == -1) {
      return;
    }
    PokerProtobuf.SeatInfo seatInfo = lastTableInfo.getSeats(seatIdx);
    PokerProtobuf.SeatInfo.Builder seatBuilder =
        PokerProtobuf.SeatInfo.newBuilder(seatInfo).clearHoleCards()
        .addAllHoleCards(pocketCardsInfo.getPocket().getCardsList());
    lastTableInfo = PokerProtobuf.TableInfo.newBuilder(lastTableInfo)
        .setSeats(seatIdx, seatBuilder.build()).build();
    setPocketCards(seats[seatIdx].sprite, pocketCardsInfo.getPocket());
  }

  /**
   * Shows the winning hand by dimming unused cards, announces the pot, starts sparkles and holds
   * events while the pot amount moves to the winner. After a 2800 ms pause, card alpha is restored
   * and events resume.
   */
  private void onWinner(EventProtobuf.Event event) {
    cancelAllActionTimers();
    disableAllActionButtons();
    hideDealerChat(ChatType.USER_INSTRUCTION);

    final PokerProtobuf.WinnerInfo winnerInfo =
        event.getExtension(PokerProtobuf.winnerInfo);
    PokerProtobuf.PlayerInfo playerInfo = winnerInfo.getPlayerInfo();

    int winnerSeatIdx = getSeatIdxForPlayerId(playerInfo.getPlayerId());
    if (winnerSeatIdx == -1) {
      return;
    }
    int rankIdx = winnerInfo.getHandRank();
    // An out-of-range rank falls back to HighCard before it is formatted.
    if (rankIdx < 0 || rankIdx >= HandRank.values().length) {
      rankIdx = HandRank.HighCard.ordinal();
    }
    String handRankText = MessageFormat.format(
        mainScene.getContext().getString(R.string.player_chat_hand_rank), rankIdx);
    final SeatSprite seatSprite = seats[winnerSeatIdx].sprite;
    seatSprite.showChat(tableLayoutLayer, handRankText, 4000);

    // Dim the common and hole cards that are not part of the winning hand.
    List<String> cardList = new ArrayList<>(winnerInfo.getHand().getCardsList());
    // Each matched card is removed from the copy so it cannot match twice. Example: winning Ah Kh
    // Ks 7s Kd on board Ks 3c Kd 7s 2d → board alphas 1, 0.3, 1, 1, 0.3, and hole cards Ah and Kh
    // stay at 1.
    List<String> commonCards = lastTableInfo.getCommunityCardsList();
    for (int i = 0; i < commonCards.size(); i++) {
      float alpha = cardList.remove(commonCards.get(i)) ? 1.0f : 0.3f;
      commonCardSprites[i].setAlpha(alpha);
    }
    List<String> holeCards = lastTableInfo.getSeats(winnerSeatIdx).getHoleCardsList();
    for (int i = 0; i < holeCards.size(); i++) {
      float alpha = cardList.remove(holeCards.get(i)) ? 1.0f : 0.3f;
      seatSprite.setUpCardAlpha(i, alpha);
    }

    // Provide a context sensitive chat message.
    int potNumFromWinner = lastTableInfo.getPotsCount() - 1 - winnerInfo.getPotIdx();
    int dealerChatResId = (potNumFromWinner == 0) ?
        R.string.dealer_chat_main_pot_winner : R.string.dealer_chat_side_pot_winner;
    showDealerChat(ChatPriority.HIGH, ChatType.GAME_INFO, 4000, dealerChatResId, potNumFromWinner);

    placeWinnerEmitter(seatSprite);
    // One hold per winner event. The queued sequence ends with resumeEventProcessingRunnable.
    holdEventProcessing();
    add(createWinnerActionBuilder(winnerInfo, playerInfo, winnerSeatIdx)
        .execute(new Runnable() {
         @Override public void run() {
           seatSprite.resetUpCardAlpha();
           for (int i = 0; i < commonCardSprites.length; i++) {
             commonCardSprites[i].setAlpha(1.0f);
           }
        }})
        .execute(resumeEventProcessingRunnable)
        .addAction(dealerAnimator.createLookInDirectionAction(DealerAnimator.Direction.CENTER, 100))
        .removeSelf(this).getAction());
  }

  /**
   * Same award flow as onWinner but without card dimming; the seat says it was the last remaining
   * player.
   */
  private void onDefaultWinner(EventProtobuf.Event event) {
    cancelAllActionTimers();
    disableAllActionButtons();
    hideDealerChat(ChatType.USER_INSTRUCTION);
    PokerProtobuf.WinnerInfo winnerInfo =
        event.getExtension(PokerProtobuf.winnerInfo);
    PokerProtobuf.PlayerInfo playerInfo = winnerInfo.getPlayerInfo();
    int seatIdx = getSeatIdxForPlayerId(playerInfo.getPlayerId());
    if (seatIdx == -1) {
      return;
    }
    SeatSprite seatSprite = seats[seatIdx].sprite;
    seatSprite.showChat(tableLayoutLayer, mainScene.getContext().getResources().getString(
        R.string.player_chat_last_remaining_player), 4000);
    placeWinnerEmitter(seatSprite);
    holdEventProcessing();
    add(createWinnerActionBuilder(winnerInfo, playerInfo, seatIdx)
        .execute(resumeEventProcessingRunnable)
        .addAction(dealerAnimator.createLookInDirectionAction(DealerAnimator.Direction.CENTER, 100))
        .removeSelf(this).getAction());
  }

  /**
   * Returns an open builder so callers can add their own steps after the 2800 ms delay. The
   * concurrent group (expression, look at winner, pot award) is already closed.
   */
  private UpdatableActionBuilder createWinnerActionBuilder(
      PokerProtobuf.WinnerInfo winnerInfo, PokerProtobuf.PlayerInfo playerInfo, int winnerSeatIdx) {
    UpdatableActionBuilder winnerBuilder = new UpdatableActionBuilder().startConcurrent();
    int mySeatIdx = getSeatIdxForPlayerId(myPlayerId);
    // Happy if the player won or is not seated, neutral if the player folded, otherwise a frown.
    if (mySeatIdx == winnerSeatIdx || mySeatIdx == -1) {
      winnerBuilder.addAction(dealerAnimator.createHappyExpressionAction(100));
    } else {
      if (lastTableInfo.getSeats(mySeatIdx).getFolded()) {
        winnerBuilder.addAction(dealerAnimator.createNeutralExpressionAction(100));
      } else {
        winnerBuilder.addAction(dealerAnimator.createFrownExpressionAction(100));
      }
    }
    winnerBuilder.addAction(dealerAnimator.createLookAtSeatAction(winnerSeatIdx, 100));
    winnerBuilder.addAction(createPotAwardAction(winnerSeatIdx, playerInfo.getPlayerId(),
        winnerInfo.getAmount())).end().delay(2800);
    return winnerBuilder;
  }

  /**
   * Only lowers the shown pot by the awarded amount; no animation or hold.
   */
  private void onDefaultSidePotWinner(EventProtobuf.Event event) {
    cancelAllActionTimers();
    disableAllActionButtons();
    if (event.hasExtension(PokerProtobuf.winnerInfo)) {
      PokerProtobuf.WinnerInfo winnerInfo =
          event.getExtension(PokerProtobuf.winnerInfo);
      setPot(potAmount - winnerInfo.getAmount());
    }
  }

  /**
   * Centres the sparkle image on the seat's inset cell area, then brings the seat sprite to the
   * front so it is drawn over the emitter added just before.
   */
  private void placeWinnerEmitter(SeatSprite seatSprite) {
    final Emitter emitter = createWinnerEmitter();
    tableLayoutLayer.add(emitter);
    Rect sparkBounds = winnerSparkle.getBounds();
    emitter.setX(tableLayerPos.x + seatSprite.getX() + playerCellInsetBounds.left +
        playerCellInsetBounds.width() / 2 - sparkBounds.width() / 2);
    emitter.setY(tableLayerPos.y + seatSprite.getY() + playerCellInsetBounds.top +
        playerCellInsetBounds.height() / 2 - sparkBounds.height() / 2);
    emitter.start();
    tableLayoutLayer.bringToFront(seatSprite);
  }

  /**
   * Sparkles spin at random rates, grow from scale 0 to 2 over a short lifetime and fly out with
   * speeds taken from a disc sized from the cell inset width (1.25× and 0.75×).
   */
  private Emitter createWinnerEmitter() {
    final Emitter emitter = new Emitter();
    emitter.setCounter(new TimePeriod(500, 4000, Linear.INSTANCE));
    emitter.addInitializer(new RenderableInit(winnerSparkle));
    emitter.addInitializer(
        new Velocity(new DiscZone(new PointF(0.0f, 0.0f),
            playerCellInsetBounds.width() * 1.25f,
            playerCellInsetBounds.width() * 0.75f)));
    emitter.addInitializer(new Lifetime(0.4f, 0.5f));
    emitter.addInitializer(new RotateVelocity(0.0f, 360.0f));
    emitter.addAction(new Age(null));
    emitter.addAction(new Move());
    emitter.addAction(new ScaleAll(0.0f, 2.0f));
    emitter.addAction(new Rotate());

    // The emitter removes itself from the table layer when it is done, so repeated wins do not
    // pile up emitters.
    emitter.setEmitterDoneListener(new Runnable() {
      @Override public void run() {
        tableLayoutLayer.remove(emitter);
      }
    });
    return emitter;
  }

  /**
   * Fades the award cell in on the pot, drops it to the pot's bottom edge in 200 ms, subtracts the
   * amount from the pot, then glides to the winner's seat in 1000 ms and adds the amount to that
   * seat's stack before removing the sprite.
   */
  private UpdatableAction createPotAwardAction(final int winnerSeatIdx, final long winnerId,
      final long winningAmount) {
    float potX = potCell.getX();
    float potY = potCell.getY();
    float potBottomY = potCell.getBounds().bottom;
    final PointF seatRingPos = seats[winnerSeatIdx].tablePos;

    potAwardSprite.setPosition(potX, potY);
    potAwardSprite.setAlpha(0.0f);
    potAwardCellText.setText(ChipUtils.formatChips(winningAmount));
    tableLayoutLayer.add(potAwardSprite);

    Sound yaySound;
    // A cheer plays only when the player wins, picked at random between two sounds. For others the
    // sound is null.
    if (winnerId == myPlayerId) {
      yaySound = Math.random() >= 0.5 ? mainScene.getYay1Sound() : mainScene.getYay2Sound();
    } else {
      yaySound = null;
    }

    return new UpdatableActionBuilder(potAwardSprite)
        .play(yaySound)
        .startConcurrent()
          .fadeIn(100)
          .moveTo((int) potX, (int) potBottomY, 200)
          .end()
        .execute(new Runnable() {
          @Override public void run() {
            setPot(potAmount - winningAmount);
          }
        })
        .play(mainScene.getAnyPlayerWinsSound())
        .moveTo((int) seatRingPos.x, (int) seatRingPos.y, 1000, Cubic.OUT, Cubic.OUT)
        .execute(new Runnable() {
          @Override public void run() {
            seats[winnerSeatIdx].sprite.addToStackAmount(winningAmount);
          }
        })
        .removeSprite(tableLayoutLayer)
        .getAction();
  }

  /**
   * The id set here turns on all "is it me" checks and keeps the screen on.
   */
  private void onYourPlayerInfo(EventProtobuf.Event event) {
    PokerProtobuf.PlayerInfo playerInfo = event.getExtension(PokerProtobuf.playerInfo);
    myPlayerId = playerInfo.getPlayerId();
    PokerApp.getController().keepDisplayOn(true);
  }

  private void onStand(EventProtobuf.Event event) {
    mainScene.getLeaveTableSound().play();
    PokerProtobuf.PlayerAndSeat playerAndSeat =
        event.getExtension(PokerProtobuf.playerAndSeat);
    // Checked before updatePlayerAndSeat changes the snapshot, so the player's seat can still be
    // found. The buy-in dialog reopens unless a sit-and-go has already started.
    if ((myPlayerId != -1) && (playerAndSeat.getSeatIdx() == getSeatIdxForPlayerId(myPlayerId))) {
      if ((lastTableInfo != null) && ((!lastTableInfo.hasSitAndGoInfo() ||
          !lastTableInfo.getSitAndGoInfo().getIsTourneyStarted()))) {
        showBuyInDialog(playerAndSeat.getSeatIdx());
      }
      myPocketCards = null;
      PokerApp.getController().keepDisplayOn(false);
    }
    // Only the snapshot changes here; seat sprites follow at the next syncTableInfo.
    updatePlayerAndSeat(event);
  }

  private void onSitOut(EventProtobuf.Event event) {
    updatePlayerAndSeat(event);
    PokerProtobuf.PlayerAndSeat playerAndSeat = event.getExtension(PokerProtobuf.playerAndSeat);
    // The player's own sit-out gets a note to wait for the next hand.
    if (playerAndSeat.getPlayerInfo().getPlayerId() == myPlayerId) {
      int chatResId = R.string.dealer_chat_wait_for_next_hand;
      showDealerChat(ChatPriority.HIGH, ChatType.GAME_INFO, 5000, chatResId);
    }
  }

  private void onSitIn(EventProtobuf.Event event) {
    mainScene.getJoinTableSound().play();
    updatePlayerAndSeat(event);
  }

  /**
   * Replaces one seat's player info in a rebuilt snapshot. Missing extension or missing table
   * leaves the snapshot unchanged, and nothing is redrawn.
   */
  private void updatePlayerAndSeat(EventProtobuf.Event event) {
    if (!event.hasExtension(PokerProtobuf.playerAndSeat)) {
      FilteredLog.e(TAG, "Missing playerAndSeat");
      return;
    }
    if (lastTableInfo == null) {
      return;
    }
    PokerProtobuf.PlayerAndSeat playerAndSeat = event.getExtension(PokerProtobuf.playerAndSeat);
    int seatIdx = playerAndSeat.getSeatIdx();
    PokerProtobuf.SeatInfo seatInfo = PokerProtobuf.SeatInfo.newBuilder(lastTableInfo
        .getSeats(seatIdx))
        .setPlayerInfo(playerAndSeat.getPlayerInfo())
        .build();
    lastTableInfo = PokerProtobuf.TableInfo.newBuilder(lastTableInfo)
        .setSeats(seatIdx, seatInfo)
        .build();
  }

  private void onJoinSuccess(EventProtobuf.Event event) {
    onJoinCommon();
    if (event.hasExtension(PokerProtobuf.joinResponse)) {
      handleJoinResponse(event);
    }
  }

  private void onTournamentJoinSuccess(EventProtobuf.Event event) {
    onJoinCommon();
    if (event.hasExtension(PokerProtobuf.tournamentJoinResponse)) {
      PokerProtobuf.TournamentJoinResponse response =
          event.getExtension(PokerProtobuf.tournamentJoinResponse);
      analytics.sendEvent("UI", "joinedSitAndGo",
          "buyIn-" + response.getOriginalRequest().getTournamentParams().getBuyIn(),
          response.getOriginalRequest().getTournamentParams().getBuyIn());
    }
  }

  /**
   * Shared by both join kinds: clears seat sprites and own state, then asks the controller to
   * resend the player state.
   */
  private void onJoinCommon() {
    for (Seat seat : seats) {
      remove(seat.sprite);
    }
    // Reset the player state.
    myPocketCards = null;
    myPlayerId = -1;
    PokerApp.getController().resendPlayerState();
  }

  /**
   * The joined-table dialog opens when the response has no original request, or when big blind,
   * minimum buy-in, speed or max players differ from what was asked. Private tables also open the
   * friend invite and an info dialog.
   */
  private void handleJoinResponse(EventProtobuf.Event event) {
    PokerProtobuf.JoinResponse joinResponse =
        event.getExtension(PokerProtobuf.joinResponse);
    boolean isPrivateTable = false;
    boolean showJoinDialog = true;
    if (joinResponse.hasRequest()) {
      isPrivateTable = joinResponse.getRequest().getCreatePrivateTable();
      boolean differentMatch = (joinResponse.getRequest().getBlindsAndBuyInRange().getBigBlind() !=
              joinResponse.getBlindsAndBuyInRange().getBigBlind()) ||
          (joinResponse.getRequest().getBlindsAndBuyInRange().getMinBuyIn() !=
              joinResponse.getBlindsAndBuyInRange().getMinBuyIn()) ||
          (joinResponse.getRequest().getTableSpeed() !=
              joinResponse.getTableSpeed()) ||
          (joinResponse.getRequest().getMaxPlayers() !=
              joinResponse.getMaxPlayers());
      // Only show the dialog if the joined table differs from the requested one.
      showJoinDialog = differentMatch;
    }
    analytics.sendEvent("UI", "joinedTableBigBlind",
        "bigBlind-" + joinResponse.getBlindsAndBuyInRange().getBigBlind(),
        joinResponse.getBlindsAndBuyInRange().getBigBlind());
    if (showJoinDialog) {
      JoinedTableDialog joinedTableDialog = mainScene.getJoinedTableDialog();
      joinedTableDialog.setOnConfirmButton(joinedTableDialog.getOnCloseButton());
      joinedTableDialog.show(this, joinResponse);
    }
    if (isPrivateTable) {
      showFriendInviteDialog();
      mainScene.showSimpleConfirmDialog(R.string.private_table_confirm_title,
          mainScene.getContext().getString(R.string.private_table_confirm_line1),
          mainScene.getContext().getString(R.string.private_table_confirm_line2),
          R.string.dialog_ok_button_label);
    }
  }

  /**
   * Uses the seat saved in the profile dialog. It does nothing if no seat was saved or the seat is
   * now empty.
   */
  void onAddPlayerAsFriend() {
    int seatIdx = mainScene.getProfileDialog().getSeatIdx();
    mainScene.getProfileDialog().hide();
    if (seatIdx == -1) {
      return;
    }
    long playerId = getPlayerIdForSeatIdx(seatIdx);
    if (playerId == -1) {
      return;
    }
    PokerApp.getController().makeTableFriendRequest(playerId);
  }

  /**
   * Redraws from the new snapshot, runs a pending deal (clearing the flag first), and starts idle
   * dealer animations while the table waits for a hand.
   */
  private void onTableChanged(EventProtobuf.Event event) {
    syncTableInfo(event.getExtension(PokerProtobuf.tableInfo));
    if (needToDealToSeats) {
      needToDealToSeats = false;
      dealToSeats();
    }
    if (lastTableInfo.getTableState() == PokerProtobuf.TableState.WaitingForHandStart) {
      startWaitingAnimation();
    }
  }

  /**
   * Only stored here. The deal animation or syncSeat turns these cards face up.
   */
  private void onPocketCards(EventProtobuf.Event event) {
    myPocketCards = event.getExtension(PokerProtobuf.pocketCardsInfo);
  }

  /**
   * Shows one button per allowed action and a prompt with no time limit. Every check, call, bet or
   * raise option clears enableAllInOrFold, and a call option also chooses the call-to prompt.
   */
  private void onYourTurn(EventProtobuf.Event event) {
    PokerProtobuf.TurnInfo turnInfo = event.getExtension(PokerProtobuf.turnInfo);
    lastTurnInfo = turnInfo;
    PokerApp.getController().keepDisplayOn(true);
    boolean enableAllInOrFold = true;
    boolean enableCall = false;
    for (int i = 0; i < turnInfo.getPossibleActionsCount(); i++) {
      switch (turnInfo.getPossibleActions(i).getNumber()) {
        case 4:
          enableActionButton(foldButton);
          break;
        case 2:
          enableCheckCallButton(checkButton);
          enableAllInOrFold = false;
          break;
        case 5:
          enableCheckCallButton(callButton);
          enableAllInOrFold = false;
          enableCall = true;
          break;
        case 3:
          enableBettingButton(betButton);
          enableAllInOrFold = false;
          break;
        case 6:
          enableBettingButton(raiseButton);
          enableAllInOrFold = false;
          break;
        case 7:
          enableBettingButton(allInButton);
          break;
        default:
          break;
      }
    }
    int dealerChatResId;
    if (enableAllInOrFold) {
      dealerChatResId = R.string.dealer_chat_all_in_or_fold;
    } else if (enableCall) {
      dealerChatResId = R.string.dealer_chat_call_to_format;
    } else {
      dealerChatResId = R.string.dealer_chat_your_action;
    }
    // What the player still owes. Example: call amount 2 with 1 already bet → "1".
    String amountToCall = ChipUtils.formatChips(turnInfo.getCallAmount() - turnInfo.getBet());
    showDealerChat(ChatPriority.HIGH, ChatType.USER_INSTRUCTION, 0, dealerChatResId,
        amountToCall);

    mainScene.getStartTurnSound().play();
    if (PokerApp.getSettings().isVibrateEnabled()) {
      // Pattern as in VIBRATE_PATTERN, played once because the repeat index is -1.
      vibratorService.vibrate(VIBRATE_PATTERN, -1);
    }
  }

  private void disableAllActionButtons() {
    disableActionButton(foldButton);
    disableActionButton(betButton);
    disableActionButton(raiseButton);
    disableActionButton(allInButton);
    disableActionButton(checkButton);
    disableActionButton(callButton);
  }

  /**
   * Disabling is immediate. Visible buttons also shrink to zero around their centre in 300 ms and
   * then hide.
   */
  private void disableActionButton(final ButtonSprite button) {
    button.setEnabled(false);
    if (button.isVisible()) {
      button.setScale(1.0f, 1.0f, 0.5f, 0.5f);
      button.clearAndSetSpriteAction(new UpdatableActionBuilder(button)
          .scale(1.0f, 0.0f, 0.5f, 0.5f, 300)
          .execute(new Runnable() {
            @Override public void run() {
              button.setVisible(false);
            }
          })
          .getAction());
    }
  }

  /**
   * Shows the button at zero scale and bounces it up to full size in 300 ms.
   */
  private void enableActionButton(final ButtonSprite button) {
    button.setEnabled(true);
    button.setVisible(true);
    button.setScale(0.0f, 0.0f, 0.5f, 0.5f);
    button.clearAndSetSpriteAction(new UpdatableActionBuilder(button)
        .scale(0.0f, 0.0f, 1.0f, 1.0f, 0.5f, 0.5f, 300, Bounce.OUT)
        .getAction());
  }

  /**
   * Bet, raise and all-in share a screen corner, so the other two are hidden first. If a turn
   * allows several, the last one in the action list stays visible.
   */
  private void enableBettingButton(ButtonSprite button) {
    betButton.setVisible(false);
    raiseButton.setVisible(false);
    allInButton.setVisible(false);
    enableActionButton(button);
  }

  /**
   * Check and call share a corner, so only the given one is shown.
   */
  private void enableCheckCallButton(ButtonSprite button) {
    checkButton.setVisible(false);
    callButton.setVisible(false);
    enableActionButton(button);
  }

  /**
   * Only clears the bubble when its current message is of the given type.
   */
  private void hideDealerChat(ChatType type) {
    if ((dealerChat != null) && (dealerChat.type == type)) {
      hideDealerChatAlways();
    }
  }

  private void hideDealerChatAlways() {
    dealerChatBubble.setVisible(false);
    dealerChat = null;
  }

  /**
   * @param durationMillis Specifying 0 means to display the chat until we redisplay.
   */
  private void showDealerChat(ChatPriority priority, ChatType type, int durationMillis,
      int stringResId, Object... args) {
    // Equal or lower-priority messages are replaced; only a strictly higher-priority current
    // message blocks. Example: a HIGH flop note is not replaced by a LOW fold hint, but a new HIGH
    // prompt replaces it.
    if ((dealerChat != null) && (dealerChat.priority.ordinal() > priority.ordinal())) {
      return;
    }
    dealerChat = new ChatMessageInfo(priority, type,
        durationMillis == 0 ? 0L : (System.currentTimeMillis() + durationMillis));
    // Arguments fill MessageFormat placeholders in the resource string.
    String message = MessageFormat.format(mainScene.getContext().getString(stringResId), args);
    FilteredLog.d(TAG, "Show Dealer Chat: " + message);
    dealerChatText.setText(message);
    dealerChatBubble.setVisible(true);
    dealerChatBubble.setScale(0.0f, 0.0f, 0.0f, 0.0f);
    // The pop-in runs on the table layer and removes itself after 400 ms.
    tableLayoutLayer.add(new UpdatableActionBuilder(dealerChatBubble)
        .scale(0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 400, Bounce.OUT)
        .removeSelf(tableLayoutLayer)
        .getAction());
  }

  /**
   * Chat from players without a seat, or from muted players, is dropped. Text uses the raw text or
   * the formatted i18n message.
   */
  private void onReceiveChat(EventProtobuf.Event event) {
    PokerProtobuf.ChatMessage chatMessage = event.getExtension(PokerProtobuf.chatMessage);
    long playerId = chatMessage.getPlayerId();
    int seatIdx = getSeatIdxForPlayerId(playerId);
    if (seatIdx == -1) {
      return;
    }
    if (chatMutedPlayers.contains(playerId)) {
      return;
    }
    String chatText = null;
    if (chatMessage.hasChatText()) {
      chatText = chatMessage.getChatText();
    } else if (chatMessage.hasChatMsg()) {
      PokerMessageFormatter formatter = new PokerMessageFormatter(mainScene.getContext());
      chatText = formatter.format(chatMessage.getChatMsg(), true);
    }
    final VoiceChatManager voiceChatManager = VoiceChatManager.getInstance();
    if (chatText != null) {
      // An empty text message, or one received with text chat off, shows nothing and skips the
      // voice branch.
      if (!chatText.isEmpty() && PokerApp.getSettings().isTextChatEnabled()) {
        seats[seatIdx].sprite.showChat(tableLayoutLayer, chatText, 4000);
      }
    } else if (chatMessage.hasChatVoice()) {
      // Voice is not played while the player records, or when sound or voice chat is off. The seat
      // bubble still shows for 3000 ms.
      if (PokerApp.getSettings().isSoundEnabled() &&
          PokerApp.getSettings().isVoiceChatEnabled() &&
          !voiceChatManager.isRecording()) {
        voiceChatManager.playback(chatMessage.getChatVoice().toByteArray());
      }
      seats[seatIdx].sprite.showChat(tableLayoutLayer, "\uD83D\uDD0A", 3000);
    }
  }

  /**
   * Ignored when the player no longer holds a seat.
   */
  private void onChatMuteChanged(long playerId, boolean isChatMuted) {
    PokerController controller = PokerApp.getController();
    int seatIdx = getSeatIdxForPlayerId(playerId);
    if (seatIdx == -1) {
      return;
    }
    analytics.sendEvent("UI", "seatChatMute", isChatMuted ? "muted" : "unmuted", null);
    setSeatChatMuted(controller, isChatMuted, playerId, seats[seatIdx]);
  }

  /**
   * The player's own seat is never shown as muted and never enters the mute set. For others, both
   * the seat icon and the set follow the flag.
   */
  private void setSeatChatMuted(PokerController controller, boolean isChatMuted,
      long playerId, Seat seat) {
    if (playerId == myPlayerId) {
      seat.sprite.setChatMuted(false);
    } else {
      seat.sprite.setChatMuted(isChatMuted);
      if (!isChatMuted) {
        chatMutedPlayers.remove(playerId);
      } else {
        chatMutedPlayers.add(playerId);
      }
    }
  }

  /**
   * Opens the chat dialog only when the player is seated.
   */
  private void onChatButtonClick() {
    if (!notifyNoChatIfNotSeated()) {
      chatDialog.show(this);
    }
  }

  /**
   * @return true if the player is not seated (and was told so); false, otherwise.
   */
  private boolean notifyNoChatIfNotSeated() {
    boolean result = getSeatIdxForPlayerId(myPlayerId) == -1;
    if (result) {
      analytics.sendEvent("UI", "triedToChatWhileNotSeated", null, null);
      PokerApp.getController().displayMessage(R.string.chat_not_seated);
    }
    return result;
  }

  /**
   * The first press only shows the one-time notice on the UI thread and does not record. Later
   * presses record clips capped by both the clip limit and the per-hand budget.
   */
  private void onVoiceChatButtonDown() {
    if (PokerApp.getSettings().wasFirstTimeVoiceChatNoticeDisplayed()) {
      if (notifyNoChatIfNotSeated()) {
        return;
      }
      // Example: with 3000 ms left in the hand the clip limit is 3000. With 50 ms left, the value
      // is under 100, so a limit message appears instead.
      final int maxDuration = Math.min(voiceChatTimeLeftForHand,
          VOICE_CHAT_MAX_CLIP_MILLIS);
      if (maxDuration < 100) {
        String msg = mainScene.getContext().getString(R.string.chat_voice_chat_limited,
            VOICE_CHAT_MAX_PER_HAND_MILLIS / 1000);
        PokerApp.getController().displayMessage(msg);
      } else {
        // The sound setting is read at press time. Sound is restored after recording only if it
        // was on then.
        final boolean prevAudioEnabledSetting = PokerApp.getSettings().isSoundEnabled();
        final VoiceChatManager voiceChatManager = VoiceChatManager.getInstance();
        voiceChatManager.stopAllPlayback();
        voiceChatManager.startPTT(new BaseVoiceChatRecordListener() {
          // Music and effects are silenced while recording. The timer resets and runs for this
          // clip's length.
          @Override public void onRecordingStarted() {
            SoundController soundController = GameController.getInstance().getSoundController();
            soundController.stopMusicPlayback();
            soundController.setMusicMuted(true);
            soundController.setFxMuted(true);
            soundController.pauseFx();
            voiceChatTimerSprite.setVisible(true);
            voiceChatTimerSprite.getSpriteAction().reset();
            voiceChatActionArcAction.setTimes(maxDuration, maxDuration);
            voiceChatTimerColorAction.setTimes(maxDuration, maxDuration);
          }
          @Override public void onRecordingStopped() {
            if (prevAudioEnabledSetting) {
              SoundController soundController = GameController.getInstance().getSoundController();
              soundController.setFxMuted(false);
              soundController.resumeFx();
              soundController.setMusicMuted(false);
            }
            voiceChatTimerSprite.setVisible(false);
          }
          // Sends the recorded bytes as a voice chat message and charges the clip's length to this
          // hand's budget.
          @Override public void onRecordingReady(byte[] speexCompressedAudioData, int lengthMillis) {
            PokerApp.getController().sendChat(PokerProtobuf.ChatMessage.newBuilder()
                .setChatVoice(ByteString.copyFrom(speexCompressedAudioData)).build());
            voiceChatTimeLeftForHand = Math.max(0,
                voiceChatTimeLeftForHand - lengthMillis);
          }
        }, maxDuration);
      }
    } else {
      AndroidUtils.runOnUIThread(new Runnable() {
        @Override public void run() {
          displayFirstTimeVoiceChatNoticeOnUIThread();
        }
      });
    }
  }

  private void displayFirstTimeVoiceChatNoticeOnUIThread() {
    PokerApp.getController().showFirstVoiceChatNotice();
    PokerApp.getSettings().setFirstTimeVoiceChatNoticeDisplayed(true);
  }

  /**
   * Release stops recording; any ready clip is sent by onRecordingReady.
   */
  private void onVoiceChatButtonUp() {
    final VoiceChatManager voiceChatManager = VoiceChatManager.getInstance();
    voiceChatManager.stopPTT();
  }

  /**
   * Clears every seat's timer first so only the acting seat counts down. The player's own turn
   * gets the warning sound and vibrator; the dealer then looks at that seat.
   */
  private void onStartTurnTimer(EventProtobuf.Event event) {
    PokerProtobuf.TurnTimeoutInfo turnTimeoutInfo =
        event.getExtension(PokerProtobuf.turnTimeoutInfo);
    cancelAllActionTimers();
    int seatIdx = turnTimeoutInfo.getSeatIdx();
    // Get the timers ticking.
    boolean isMyTurn = seatIdx == getSeatIdxForPlayerId(myPlayerId);
    seats[seatIdx].sprite.startActionTimer(
        turnTimeoutInfo.getTimeoutLeftMillis(), turnTimeoutInfo.getTimeoutMillis(), isMyTurn,
        mainScene.getTimeoutWarningSound(), vibratorService);
    lookAtSeat(seatIdx);
  }

  /**
   * One-shot look that removes itself when done.
   */
  private void lookAtSeat(int seatIdx) {
    add(new UpdatableActionBuilder()
        .addAction(dealerAnimator.createLookAtSeatAction(seatIdx, 100))
        .removeSelf(this).getAction());
  }

  private void cancelAllActionTimers() {
    for (Seat seat : seats) {
      seat.sprite.cancelActionTimer();
    }
  }

  /**
   * Marks help as seen and switches the table layer on through the scene, then builds the script
   * on the update thread.
   */
  void onTableHelp() {
    PokerApp.getController().markTableHelpSuggestionsComplete();
    mainScene.showTableLayer(false);

    // Continue on the update thread.
    GameController.getInstance().queueEventForUpdateThread(new Runnable() {
      @Override public void run() {
        onTableHelpStage2();
      }});
  }

  /**
   * Builds and shows the scripted table tutorial, feeding made-up events through
   * {@link #processTableEvent}.
   */
  private void onTableHelpStage2() {
    // Builds in-memory events that processTableEvent handles like server events. The first one
    // makes id 1 the player.
    EventProtobuf.Event playerEvent = EventUtils.buildEvent(
        85, PokerProtobuf.playerInfo,
        PokerProtobuf.PlayerInfo.newBuilder().setPlayerId(1L));

    // Build a table.
    PokerProtobuf.TableInfo.Builder tableBuilder = PokerProtobuf.TableInfo.newBuilder()
        .setMaxPlayers(9)
        .setBigBlind(2)
        .setMinBuyIn(20)
        .setMaxBuyIn(400)
        .setDealerSeatIdx(-1)
        .setActingSeatIdx(-1)
        .setTableState(PokerProtobuf.TableState.WaitingForHandStart);
    // Nine empty seats with no dealer (-1), so syncSeats shows sit buttons and marks no dealer.
    for (int i = 0; i < 9; i++) {
      tableBuilder.addSeats(PokerProtobuf.SeatInfo.newBuilder());
    }
    PokerProtobuf.TableInfo emptyTable = tableBuilder.build();
    EventProtobuf.Event emptyTableEvent = EventUtils.buildEvent(
        47, PokerProtobuf.tableInfo, emptyTable);


    // Seat ourself.
    final int yourSeatIdx = 5;
    // The player sits at index 5 with a stack of 1500.
    PokerProtobuf.TableInfo table2 = emptyTable.toBuilder().setSeats(yourSeatIdx,
        PokerProtobuf.SeatInfo.newBuilder()
        .setPlayerInfo(PokerProtobuf.PlayerInfo.newBuilder().setPlayerId(1))
        .setStack(1500)).build();
    final EventProtobuf.Event table2Event = EventUtils.buildEvent(
        47, PokerProtobuf.tableInfo, table2);

    // You need a profile to appear at the table.
    PokerProtobuf.ProfileResponse.Builder profileBuilder =
        PokerProtobuf.ProfileResponse.newBuilder()
        .setOriginalRequest(
            PokerProtobuf.ProfileRequest.newBuilder().setPlayerId(1L).setShortForm(true))
        .setAvatarInfo(PokerProtobuf.AvatarInfo.newBuilder().setAvatarId(6))
        .setBankroll(3000000)
        .setExperiencePoints(6)
        .setExperiencePointsNeededForNextLevel(12)
        .setNickName("IMAShark")
        .setLevel(13);
    final EventProtobuf.Event yourProfileEvent = EventUtils.buildEvent(
        91, PokerProtobuf.profileResponse, profileBuilder);

    // Two other players join at indexes 4 and 7 with stacks 1000 and 3600. Each gets a profile
    // event so their names and avatars appear.
    final int[] otherSeatIdxs = new int[] {4, 7};
    long[] otherStacks = new long[] {1000L, 3600L};
    tableBuilder = table2.toBuilder();
    final EventProtobuf.Event[] otherPlayerProfileEvents = new EventProtobuf.Event[2];
    String[] otherPlayerNames = new String[] {"Lisa", "Joe"};
    for (int otherPlayerIdx = 0; otherPlayerIdx < otherSeatIdxs.length; otherPlayerIdx++) {
      tableBuilder.setSeats(otherSeatIdxs[otherPlayerIdx],
          PokerProtobuf.SeatInfo.newBuilder().setPlayerInfo(PokerProtobuf.PlayerInfo.newBuilder()
              .setPlayerId(2 + otherPlayerIdx))
          .setStack(otherStacks[otherPlayerIdx]));
      otherPlayerProfileEvents[otherPlayerIdx] = EventUtils.buildEvent(
          91,
          PokerProtobuf.profileResponse,
          PokerProtobuf.ProfileResponse.newBuilder()
              .setOriginalRequest(
                  PokerProtobuf.ProfileRequest.newBuilder().setPlayerId(2 + otherPlayerIdx)
                      .setShortForm(true))
              .setAvatarInfo(PokerProtobuf.AvatarInfo.newBuilder().setAvatarId(1 + otherPlayerIdx))
              .setBankroll(3000000)
              .setExperiencePoints(6)
              .setExperiencePointsNeededForNextLevel(12)
              .setNickName(otherPlayerNames[otherPlayerIdx])
              .setLevel(13));
    }
    // From here one builder is changed step by step, so each later snapshot starts from the state
    // left by the previous step.
    final EventProtobuf.Event table3Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    tableBuilder.setSeats(yourSeatIdx, tableBuilder.getSeats(yourSeatIdx).toBuilder()
        .setHasCards(true)
        .addAllHoleCards(Arrays.asList("Ah", "Kh")));
    tableBuilder.setSeats(otherSeatIdxs[0],
        tableBuilder.getSeats(otherSeatIdxs[0]).toBuilder().setHasCards(true));
    tableBuilder.setSeats(otherSeatIdxs[1],
        tableBuilder.getSeats(otherSeatIdxs[1]).toBuilder().setHasCards(true));
    final EventProtobuf.Event table4Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    // Blinds: the player posts 1 (stack 1499) and seat 7 posts 2 (stack 3598). Seat 4 becomes
    // dealer and acts first.
    tableBuilder.setSeats(yourSeatIdx, tableBuilder.getSeats(yourSeatIdx).toBuilder()
        .setBet(1).setStack(tableBuilder.getSeats(yourSeatIdx).getStack() - 1)
        .setLastAction(PokerProtobuf.PlayerAction.SmallBlind));
    tableBuilder.setSeats(otherSeatIdxs[1],
        tableBuilder.getSeats(otherSeatIdxs[1]).toBuilder()
        .setBet(2).setStack(tableBuilder.getSeats(otherSeatIdxs[1]).getStack() - 2)
        .setLastAction(PokerProtobuf.PlayerAction.BigBlind));
    tableBuilder.setDealerSeatIdx(otherSeatIdxs[0]);
    tableBuilder.setActingSeatIdx(otherSeatIdxs[0]);
    final EventProtobuf.Event table5Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    tableBuilder.setSeats(otherSeatIdxs[0], tableBuilder.getSeats(otherSeatIdxs[0]).toBuilder()
        .setLastAction(PokerProtobuf.PlayerAction.Fold).setFolded(true));
    tableBuilder.setDealerSeatIdx(otherSeatIdxs[0]);
    tableBuilder.setActingSeatIdx(yourSeatIdx);
    final EventProtobuf.Event table6Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    // The player completes to 2 (stack 1498) and seat 7 checks.
    tableBuilder.setSeats(yourSeatIdx, tableBuilder.getSeats(yourSeatIdx).toBuilder()
        .setBet(tableBuilder.getSeats(yourSeatIdx).getBet() + 1)
        .setStack(tableBuilder.getSeats(yourSeatIdx).getStack() - 1)
        .setLastAction(PokerProtobuf.PlayerAction.Call));
    tableBuilder.setSeats(otherSeatIdxs[1], tableBuilder.getSeats(otherSeatIdxs[1]).toBuilder()
        .setLastAction(PokerProtobuf.PlayerAction.Check));
    tableBuilder.setActingSeatIdx(otherSeatIdxs[1]);
    final EventProtobuf.Event table7Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    // Bets move into one pot of 4 and seat bets reset before the flop.
    tableBuilder.addAllPots(Arrays.asList(4L));
    tableBuilder.setSeats(yourSeatIdx, tableBuilder.getSeats(yourSeatIdx).toBuilder()
        .setBet(0).clearLastAction());
    tableBuilder.setSeats(otherSeatIdxs[0], tableBuilder.getSeats(otherSeatIdxs[0]).toBuilder()
        .setBet(0));
    tableBuilder.setSeats(otherSeatIdxs[1], tableBuilder.getSeats(otherSeatIdxs[1]).toBuilder()
        .setBet(0).clearLastAction());
    final EventProtobuf.Event table8Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    tableBuilder.addAllCommunityCards(Arrays.asList("Ks", "3c", "Kd"));
    tableBuilder.setActingSeatIdx(yourSeatIdx);
    final EventProtobuf.Event table9Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    // Both put in 500: the player to 998, seat 7 to 3098. The pot then becomes 1004.
    tableBuilder.setSeats(yourSeatIdx, tableBuilder.getSeats(yourSeatIdx).toBuilder()
        .setBet(tableBuilder.getSeats(yourSeatIdx).getBet() + 500)
        .setStack(tableBuilder.getSeats(yourSeatIdx).getStack() - 500)
        .setLastAction(PokerProtobuf.PlayerAction.Bet));
    tableBuilder.setSeats(otherSeatIdxs[1], tableBuilder.getSeats(otherSeatIdxs[1]).toBuilder()
        .setBet(tableBuilder.getSeats(otherSeatIdxs[1]).getBet() + 500)
        .setStack(tableBuilder.getSeats(otherSeatIdxs[1]).getStack() - 500)
        .setLastAction(PokerProtobuf.PlayerAction.Call));
    tableBuilder.setActingSeatIdx(otherSeatIdxs[1]);
    final EventProtobuf.Event table10Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    tableBuilder.setPots(0, 1004L);
    tableBuilder.setSeats(yourSeatIdx, tableBuilder.getSeats(yourSeatIdx).toBuilder()
        .setBet(0).setLastAction(PokerProtobuf.PlayerAction.Check));
    tableBuilder.setSeats(otherSeatIdxs[1], tableBuilder.getSeats(otherSeatIdxs[1]).toBuilder()
        .setBet(0).setLastAction(PokerProtobuf.PlayerAction.Check));
    tableBuilder.addCommunityCards("7s");
    tableBuilder.setActingSeatIdx(yourSeatIdx);
    final EventProtobuf.Event table11Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    // The player goes all in for 998. Seat 7 calls 998, leaving 2100.
    tableBuilder.setSeats(yourSeatIdx, tableBuilder.getSeats(yourSeatIdx).toBuilder()
        .setBet(tableBuilder.getSeats(yourSeatIdx).getStack())
        .setStack(0).setLastAction(PokerProtobuf.PlayerAction.AllIn));
    tableBuilder.setSeats(otherSeatIdxs[1], tableBuilder.getSeats(otherSeatIdxs[1]).toBuilder()
        .setBet(tableBuilder.getSeats(yourSeatIdx).getBet())
        .setStack(tableBuilder.getSeats(otherSeatIdxs[1]).getStack() - tableBuilder.getSeats(yourSeatIdx).getBet())
        .setLastAction(PokerProtobuf.PlayerAction.Call));
    tableBuilder.addCommunityCards("2d");
    tableBuilder.setActingSeatIdx(yourSeatIdx);
    final EventProtobuf.Event table12Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    // 1004 + 998 × 2 = 3000, which is both the final pot and the amount won.
    long totalPots = 1004L + tableBuilder.getSeats(yourSeatIdx).getBet() * 2;
    tableBuilder.setPots(0, totalPots);
    tableBuilder.setSeats(yourSeatIdx,
        tableBuilder.getSeats(yourSeatIdx).toBuilder().setBet(0).clearLastAction());
    tableBuilder.setSeats(otherSeatIdxs[1], tableBuilder.getSeats(otherSeatIdxs[1]).toBuilder()
        .setBet(0).addAllHoleCards(Arrays.asList("Ad", "3d")).clearLastAction());
    tableBuilder.setActingSeatIdx(yourSeatIdx);
    final EventProtobuf.Event table13Event = EventUtils.buildEvent(47,
        PokerProtobuf.tableInfo, tableBuilder);
    // The winning hand matches the shown cards, so onWinner's dimming lights Ks, Kd, 7s and both
    // hole cards.
    final EventProtobuf.Event winnerEvent = EventUtils.buildEvent(63,
        PokerProtobuf.winnerInfo, PokerProtobuf.WinnerInfo.newBuilder()
        .setAmount(totalPots)
        .setHand(PokerProtobuf.CardsInfo.newBuilder()
            .addAllCards(Arrays.asList("Ah", "Kh", "Ks", "7s", "Kd")))
        .setHandRank(HandRank.ThreeOfAKind.ordinal())
        .setPlayerInfo(PokerProtobuf.PlayerInfo.newBuilder().setPlayerId(1))
        .setPotIdx(0));
    // Call amount 2 with bet 1 makes the prompt ask for 1. The second turn event reuses it with a
    // different action list.
    PokerProtobuf.TurnInfo.Builder turnBuilder = PokerProtobuf.TurnInfo.newBuilder()
        .setBet(1)
        .setCallAmount(2)
        .setMinRaiseTo(2)
        .setMaxRaiseTo(tableBuilder.getSeats(yourSeatIdx).getStack())
        .addAllPossibleActions(Arrays.asList(PokerProtobuf.PlayerAction.Fold, PokerProtobuf.PlayerAction.Call,
            PokerProtobuf.PlayerAction.Raise))
        .setSeatIdx(yourSeatIdx)
        .setStack(tableBuilder.getSeats(yourSeatIdx).getStack());
    final EventProtobuf.Event yourTurnEvent = EventUtils.buildEvent(49,
        PokerProtobuf.turnInfo, turnBuilder);
    final EventProtobuf.Event yourTurnEvent2 = EventUtils.buildEvent(49,
        PokerProtobuf.turnInfo,
        turnBuilder.build().toBuilder().clearPossibleActions().addAllPossibleActions(
            Arrays.asList(PokerProtobuf.PlayerAction.Fold, PokerProtobuf.PlayerAction.Check, PokerProtobuf.PlayerAction.Bet)));

    final EventProtobuf.Event textMessageEvent = EventUtils.buildEvent(116,
        PokerProtobuf.chatMessage,
        PokerProtobuf.ChatMessage.newBuilder()
            .setPlayerId(1)
            .setChatMsg(EventProtobuf.I18NMessage.newBuilder()
                .setMessageType(1018)));
    final HandRanksSprite handRanksSprite = mainScene.getHandRanksSprite();
    // Frames run in order. Each runBefore or runAfter feeds the next events or opens dialogs, so
    // the table grows with the text, and the home layer returns at the end.
    HelpOverlay.HelpScript script = new HelpOverlay.HelpScript(analytics)
        .setScriptAnalyticsStartAction("tableHelpStart")
        .setScriptAnalyticsEndAction("tableHelpEnd")
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_start")
            .setText(R.string.tut_table_ui_start, HelpOverlay.Position.CENTER))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_sit_buttons")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(playerEvent);
                processTableEvent(emptyTableEvent);
              }
            })
            .setTextAndHighlight(R.string.tut_table_ui_sit_buttons, sitButtons[yourSeatIdx]))
        .addFrame(new HelpOverlay.HelpFrame()
            .setRunBefore(new Runnable() {
              @Override public void run() {
                // Amounts 500 to 10000, preset 1500, with the same bankroll as the built profile.
                buyInDialog.show(TableLayer.this);
                buyInDialog.setBuyInAmounts(500, 10000, 1500);
                buyInDialog.setBankroll(3000000);
              }})
            .setAutoAdvanceDelayMillis(1000))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_buy_in")
            .setTextAndHighlight(R.string.tut_table_ui_buy_in, buyInDialog.getThumb())
            .setRunAfter(new Runnable() {
              @Override public void run() {
                buyInDialog.hide();
                // Hides the example dialog and seats the player directly with events instead of
                // sending a sit-in.
                processTableEvent(table2Event);
                processTableEvent(yourProfileEvent);
              }}))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_your_seat")
            .setTextAndHighlight(R.string.tut_table_ui_your_seat,
                seats[yourSeatIdx].sprite.getPlayerCellHighlightContainer()))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_dealer")
            .setTextAndHighlight(R.string.tut_table_ui_dealer, dealerAnimator.getDealerBody()))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_invite_friends")
            .setTextAndHighlight(R.string.tut_table_ui_invite_friends,
                inviteFriendButton, HelpOverlay.Position.NW))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_other_players_join")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(table3Event);
                for (int i = 0; i < otherSeatIdxs.length; i++) {
                  processTableEvent(otherPlayerProfileEvents[i]);
                }
              }})
            .setText(R.string.tut_table_ui_other_players_join, HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_text_chat")
            .setTextAndHighlight(R.string.tut_table_ui_text_chat, chatButton, HelpOverlay.Position.NE)
            .setRunAfter(new Runnable() {
              @Override public void run() {
                onReceiveChat(textMessageEvent);
              }}))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_voice_chat")
            .setTextAndHighlight(R.string.tut_table_ui_voice_chat,
                voiceChatButton, HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_pocket_cards")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(table4Event);
              }})
            .setText(R.string.tut_table_ui_pocket_cards, HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_goal")
            .setText(R.string.tut_table_ui_goal, HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_hand_ranks")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                handRanksSprite.setPosition(0, 0);
                // The hand-ranks sprite is added only for these frames and removed after rank 9.
                add(handRanksSprite);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_hand_ranks,
                handRanksSprite, HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_1")
            .setTextAndHighlight(R.string.tut_table_hand_rank_1,
                handRanksSprite.getRankRenderable(1), HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_2")
            .setTextAndHighlight(R.string.tut_table_hand_rank_2,
                handRanksSprite.getRankRenderable(2), HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_3")
            .setTextAndHighlight(R.string.tut_table_hand_rank_3,
                handRanksSprite.getRankRenderable(3), HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_4")
            .setTextAndHighlight(R.string.tut_table_hand_rank_4,
                handRanksSprite.getRankRenderable(4), HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_5")
            .setTextAndHighlight(R.string.tut_table_hand_rank_5,
                handRanksSprite.getRankRenderable(5), HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_6")
            .setTextAndHighlight(R.string.tut_table_hand_rank_6,
                handRanksSprite.getRankRenderable(6), HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_7")
            .setTextAndHighlight(R.string.tut_table_hand_rank_7,
                handRanksSprite.getRankRenderable(7), HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_8")
            .setTextAndHighlight(R.string.tut_table_hand_rank_8,
                handRanksSprite.getRankRenderable(8), HelpOverlay.Position.E))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_hand_rank_9")
            .setTextAndHighlight(R.string.tut_table_hand_rank_9,
                handRanksSprite.getRankRenderable(9), HelpOverlay.Position.E)
            .setRunAfter(new Runnable() {
              @Override public void run() {
                remove(handRanksSprite);
              }}))
        // Blinds and dealer button.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_dealer_button")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(table5Event);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_dealer_button,
                seats[otherSeatIdxs[0]].sprite.getDealerButtonContainer(),
                HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_small_blind")
            .setTextAndHighlight(R.string.tut_table_ui_small_blind,
                seats[yourSeatIdx].sprite.getActionMarkerContainer(),
                HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_big_blind")
            .setTextAndHighlight(R.string.tut_table_ui_big_blind,
                seats[otherSeatIdxs[1]].sprite.getActionMarkerContainer(),
                HelpOverlay.Position.NE))
        // Turn 1.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_turn1")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processStartTurnTimer(otherSeatIdxs[0]);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_turn1,
                seats[otherSeatIdxs[0]].sprite.getActionMarkerContainer(),
                HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_turn1a")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                // Turn timers are cancelled by hand before each next step, because these built
                // events do not include a new timer event.
                seats[otherSeatIdxs[0]].sprite.cancelActionTimer();
                processTableEvent(table6Event);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_turn1a,
                seats[otherSeatIdxs[0]].sprite.getActionMarkerContainer(),
                HelpOverlay.Position.NE))
        // Our turn.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_turn2")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processStartTurnTimer(yourSeatIdx);
                processTableEvent(yourTurnEvent);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_turn2,
                seats[yourSeatIdx].sprite.getActionMarkerContainer(),
                HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_turn2_fold_button")
            .setTextAndHighlight(R.string.tut_table_ui_turn2_fold_button,
                new Callable<Renderable>() {
                  // Highlight targets are fetched when the frame asks for them.
                  @Override public Renderable call() throws Exception {
                    return foldButton;
                  }}, HelpOverlay.Position.NW))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_turn2_raise_button")
            .setTextAndHighlight(R.string.tut_table_ui_turn2_raise_button,
                new Callable<Renderable>() {
                  @Override public Renderable call() throws Exception {
                    return raiseButton;
                  }}, HelpOverlay.Position.NW))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_turn2_call_button")
            .setTextAndHighlight(R.string.tut_table_ui_turn2_call_button,
                new Callable<Renderable>() {
                  @Override public Renderable call() throws Exception {
                    return callButton;
                  }}, HelpOverlay.Position.NW))
        // Turn 2.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_turn3")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                seats[yourSeatIdx].sprite.cancelActionTimer();
                processTableEvent(table7Event);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_turn3,
                seats[otherSeatIdxs[1]].sprite.getActionMarkerContainer(),
                HelpOverlay.Position.NE))
        // Pots.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_pots")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(table8Event);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_pots, potCell, HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_pots2")
            .setTextAndHighlight(R.string.tut_table_ui_pots2, potCell, HelpOverlay.Position.NE))
        // Flop.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_flop")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(table9Event);
              }})
            .setText(R.string.tut_table_ui_flop, HelpOverlay.Position.NE))
        // Flop turns.
        .addFrame(new HelpOverlay.HelpFrame()
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(yourTurnEvent2);
                processStartTurnTimer(yourSeatIdx);
              }
            })
            .setAutoAdvanceDelayMillis(500))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_flop_turn1")
            .setTextAndHighlight(R.string.tut_table_ui_flop_turn1, new Callable<Renderable>() {
              @Override public Renderable call() throws Exception {
                return betButton;
              }
            }, HelpOverlay.Position.NW))
        .addFrame(new HelpOverlay.HelpFrame()
            .setRunBefore(new Runnable() {
              @Override public void run() {
                // Opens the real bet dialog with the stored turn info; a later frame closes it.
                showBetRaiseDialog(betButton, true);
              }
            })
            .setAutoAdvanceDelayMillis(500))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_flop_turn1a")
            .setTextAndHighlight(R.string.tut_table_ui_flop_turn1a, raiseDialog.getThumb(), HelpOverlay.Position.NE))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_flop_turn1b")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                seats[yourSeatIdx].sprite.cancelActionTimer();
                hideBetRaiseDialog();
                processTableEvent(table10Event);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_flop_turn1b,
                seats[otherSeatIdxs[1]].sprite.getActionMarkerContainer(), HelpOverlay.Position.NE))
        // Turn.
        .addFrame(new HelpOverlay.HelpFrame()
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(table11Event);
                processTableEvent(yourTurnEvent2);
              }
            })
            .setAutoAdvanceDelayMillis(500))
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_turn_turn1")
            .setTextAndHighlight(R.string.tut_table_ui_turn_turn1, new Callable<Renderable>() {
              @Override public Renderable call() throws Exception {
                return checkButton;
              }
            }, HelpOverlay.Position.NE))
        // River.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_river_turn1")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(table12Event);
                processTableEvent(yourTurnEvent2);
              }})
            .setTextAndHighlight(R.string.tut_table_ui_river_turn1,
                seats[yourSeatIdx].sprite.getActionMarkerContainer(), HelpOverlay.Position.NE))
        // Showdown.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_showdown")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(table13Event);
              }})
            .setText(R.string.tut_table_ui_showdown, HelpOverlay.Position.NE))
        // Winner.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_winner")
            .setRunBefore(new Runnable() {
              @Override public void run() {
                processTableEvent(winnerEvent);
              }})
            .setText(R.string.tut_table_ui_winner, HelpOverlay.Position.NE))
        // End.
        .addFrame(new HelpOverlay.HelpFrame("tut_table_ui_end_menu")
            .setTextAndHighlight(R.string.tut_table_ui_end_menu, menuButton, HelpOverlay.Position.CENTER))
        .setRunAfterScript(new Runnable() {
          @Override public void run() {
            mainScene.showHomeLayer(true);
          }
        });
    mainScene.getHelpOverlay().show(script);
  }

  /**
   * Runs a timer event for the seat with 20000 ms total and 20000 ms left.
   */
  private void processStartTurnTimer(int seatIdx) {
    // Get the timers ticking.
    processTableEvent(EventUtils.buildEvent(48,
        PokerProtobuf.turnTimeoutInfo, PokerProtobuf.TurnTimeoutInfo.newBuilder()
          .setSeatIdx(seatIdx).setTimeoutLeftMillis(20000).setTimeoutMillis(20000)));
  }

  /**
   * Accepts the round-start event without changing any state.
   */
  private void onRoundStarted(EventProtobuf.Event event) {}

  /**
   * Removes the pending idle cycle and runs the reset action once at once, so the dealer snaps to
   * the default pose.
   */
  private void cancelLastWaitingAnimation() {
    if (lastWaitingAnimation != null) {
      remove(lastWaitingAnimation);
      lastWaitingAnimation = null;
    }
    dealerAnimator.createResetToDefaultAction().update();
  }

  /**
   * After a random 2–6 s pause, loops one of five idle dealer actions while a parallel branch
   * waits another 2–8 s and then restarts this method. The restart cancels the current cycle, so
   * only one cycle is ever scheduled.
   */
  private void startWaitingAnimation() {
    cancelLastWaitingAnimation();
    UpdatableActionBuilder builder = new UpdatableActionBuilder().delayRandom(2000, 6000);
    UpdatableAction action = null;
    switch (random.nextInt(5)) {
      case 0: {
        action = dealerAnimator.createLoopedWhistlingExpressionAction(new ActionTrigger());
        break;
      }
      case 1: {
        // Random periods: 300–1299 ms for the eyes, 300–599 ms for dance and yawn, 100–199 ms for
        // shifty eyes.
        action = dealerAnimator.createLoopedRollingEyesAction(300 + random.nextInt(1000));
        break;
      }
      case 2: {
        action = dealerAnimator.createLoopedArmDanceAction(300 + random.nextInt(300));
        break;
      }
      case 3: {
        action = dealerAnimator.createLoopedYawnAction(300 + random.nextInt(300));
        break;
      }
      case 4: {
        action = dealerAnimator.createLoopedShiftyEyesAction(100 + random.nextInt(100));
        break;
      }
    }
    builder
        .startConcurrent()
        .addAction(action)
        .startSequence(false)
        .delayRandom(2000, 8000)
        .execute(new Runnable() {
          @Override public void run() {
            startWaitingAnimation();
          }
        })
        .end()
        .end();
    lastWaitingAnimation = builder.getAction();
    add(lastWaitingAnimation);
  }

  /**
   * Returns -1 for an empty seat or when no table is known.
   */
  private long getPlayerIdForSeatIdx(int seatIdx) {
    if (lastTableInfo != null) {
      PokerProtobuf.SeatInfo seatInfo = lastTableInfo.getSeats(seatIdx);
      if (seatInfo.hasPlayerInfo()) {
        return seatInfo.getPlayerInfo().getPlayerId();
      }
    }
    return -1;
  }

  /**
   * Linear scan of the snapshot. Returns -1 when the id is not seated or no table is known.
   */
  private int getSeatIdxForPlayerId(long playerId) {
    if (lastTableInfo != null) {
      for (int i = 0, seatsCount = lastTableInfo.getSeatsCount(); i < seatsCount; i++) {
        PokerProtobuf.SeatInfo seatInfo = lastTableInfo.getSeats(i);
        if (seatInfo.hasPlayerInfo()) {
          if (seatInfo.getPlayerInfo().getPlayerId() == playerId) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  private void onSitClick(int seatIdx) {
    showBuyInDialog(seatIdx);
  }

  /**
   * Refreshes the player's own profile so the bankroll is current (see onGetProfileResponse), then
   * opens the sit-and-go or cash variant with the table's limits and the last buy-in preset.
   */
  private void showBuyInDialog(int seatIdx) {
    if (lastTableInfo == null) {
      return;
    }
    PokerApp.getController().requestMyProfile(true);
    buyInDialog.setSeatIdx(seatIdx);
    buyInDialog.setBuyInAmounts(lastTableInfo.getMinBuyIn(), lastTableInfo.getMaxBuyIn(),
        lastBuyIn);
    if (lastTableInfo.hasSitAndGoInfo()) {
      buyInDialog.showForSitAndGo(this);
    } else {
      buyInDialog.show(this);
    }
  }

  private void showFriendInviteDialog() {
    mainScene.getFriendListDialog().showForFriendInvite(this);
  }

  /**
   * Replaces the snapshot, then redraws label, seats, board and pot. New board cards fly in from
   * the dealer while events are held; cards already shown are redrawn in place.
   */
  private void syncTableInfo(PokerProtobuf.TableInfo newTableInfo) {
    // With no earlier snapshot the new one is used as the old one, so the first table seen shows
    // its board without animation.
    PokerProtobuf.TableInfo lastTableInfo = this.lastTableInfo != null ? this.lastTableInfo : newTableInfo;
    this.lastTableInfo = newTableInfo;
    boolean isPrivateTable = newTableInfo.getIsPrivateTable();
    boolean isSitAndGo = newTableInfo.hasSitAndGoInfo();
    tableLabelSprite.setVisible(isPrivateTable || isSitAndGo);
    if (isPrivateTable) {
      tableLabelText.setText(mainScene.getContext().getString(R.string.private_table_table_label));
    } else if (isSitAndGo) {
      tableLabelText.setText(mainScene.getContext().getString(R.string.sit_and_go_tournament_table_table_label));
    }
    syncSeats(newTableInfo);

    final CardFactory cardFactory = mainScene.getCardFactory();
    // Every slot is reset first, which also clears dimming left from a winner display.
    for (int i = 0; i < commonCardSprites.length; i++) {
      commonCardSprites[i].setRenderable(cardFactory.getEmptyUpCard());
      commonCardSprites[i].setAlpha(1.0f);
    }
    int newNumCards = newTableInfo.getCommunityCardsCount();
    int oldNumCards = lastTableInfo.getCommunityCardsCount();
    UpdatableAction cardAction = null;
    // Cards from the old count up are animated and chained from high to low index, so the lowest
    // new card flies first. Example: old 0 and new 3 animate 0, 1, 2 in that order; old 3 and new
    // 4 animate only slot 3.
    for (int i = newNumCards - 1; i >= 0; i--) {
      Card card = Card.valueOf(newTableInfo.getCommunityCards(i));
      commonCardSprites[i].setRenderable(cardFactory.getUpCardRenderable(card));

      if ((oldNumCards <= i)) {
        // Squashes the card to zero width so the later scale step flips it into view around its
        // centre.
        commonCardSprites[i].setScale(0f, 1.0f, 0.5f, 0.5f);
        PointF startPos = new PointF(commonCardSprites[i].getX(), commonCardSprites[i].getY());
        cardAction = new UpdatableActionBuilder()
            .addAction(dealerAnimator.createDealCardFlickAction(startPos))
            .startConcurrent()
                .addAction(cardAction)
                .addAction(dealerAnimator.createLookInDirectionAction(DealerAnimator.Direction.S, 100))
              .startSequence(false)
              .play(mainScene.getDealOneCardSound())
              .addAction(dealerAnimator.createCardSpinAndMoveAction(tableLayoutLayer, startPos, 500,
                  cardFactory.getCardBack()))
              .scale(commonCardSprites[i], 0.0f, 1.0f, 1.0f, 1.0f, 0.5f, 0.5f,
                  250, Linear.INSTANCE)
              .end()
            .end()
            .getAction();
      }
    }
    if (cardAction != null) {
      // One hold per board animation, released after the dealer returns to centre.
      holdEventProcessing();
      tableLayoutLayer.add(new UpdatableActionBuilder()
          .addAction(cardAction)
              .startConcurrent()
              .addAction(dealerAnimator.createLookInDirectionAction(DealerAnimator.Direction.CENTER, 100))
                .addAction(dealerAnimator.createDealWaitingAction(100))
              .execute(resumeEventProcessingRunnable)
              .end()
          .removeSelf(tableLayoutLayer)
          .getAction());
    }
    int numPots = newTableInfo.getPotsCount();
    int pot = 0;
    for (int i = 0; i < numPots; i++) {
      pot += newTableInfo.getPots(i);
    }
    setPot(pot);
    // The screen stays on while the player has a known id at this table.
    PokerApp.getController().keepDisplayOn(myPlayerId != -1);
  }

  /**
   * Runs after lastTableInfo is replaced, so the seated check below already uses the new snapshot.
   * Sit buttons are removed from every seat and re-added only where allowed.
   */
  private void syncSeats(PokerProtobuf.TableInfo tableInfo) {
    int numSeats = tableInfo.getSeatsCount();
    boolean showSitButtons = getSeatIdxForPlayerId(myPlayerId) < 0; // !alreadySeated
    int numOccupied = 0;
    for (int i = 0; i < numSeats; i++) {
      PokerProtobuf.SeatInfo seatInfo = tableInfo.getSeats(i);
      if (seatInfo.hasPlayerInfo()) {
        numOccupied++;
      }
    }
    // Example: max players 6 with 9 seat entries and 6 occupied → the table is full, so no sit
    // buttons appear on the 3 empty seats.
    boolean isTableFull = numOccupied >= tableInfo.getMaxPlayers();
    boolean needToCheckProfile = tableInfo.hasSitAndGoInfo();
    PokerProtobuf.SitAndGoInfo sitAndGoInfo = tableInfo.hasSitAndGoInfo() ?
        tableInfo.getSitAndGoInfo() : null;
    PokerController controller = PokerApp.getController();
    for (int i = 0; i < numSeats; i++) {
      PokerProtobuf.SeatInfo seatInfo = tableInfo.getSeats(i);
      Seat seat = seats[i];
      tableLayoutLayer.remove(sitButtons[i]);
      if (seatInfo.hasPlayerInfo()) {
        // A seat that just became occupied gets its sprite and the stored mute state for its
        // player.
        if (!seat.isSeated) {
          tableLayoutLayer.add(seat.sprite);
          seat.isSeated = true;

          long playerId = seatInfo.getPlayerInfo().getPlayerId();
          setSeatChatMuted(controller, chatMutedPlayers.contains(playerId), playerId, seat);
        }
        syncSeat(seat, seatInfo);
      } else {
        if (seat.isSeated) {
          tableLayoutLayer.remove(seat.sprite);
          seat.isSeated = false;
        }
        // Sit buttons need: the player not seated, the table not full, and either no sit-and-go or
        // one that has not started.
        if (showSitButtons && !isTableFull &&
            (!needToCheckProfile || !sitAndGoInfo.getIsTourneyStarted())) {
          tableLayoutLayer.add(sitButtons[i]);
        }
      }
    }
    // Runs after syncSeat has cleared the dealer flag on every occupied seat, so only this seat
    // keeps it.
    int dealerIdx = tableInfo.hasDealerSeatIdx() ? tableInfo.getDealerSeatIdx() : -1;
    if (dealerIdx != -1) {
      seats[dealerIdx].sprite.setIsDealer(true);
    }
  }

  /**
   * Requests a profile when none is stored or it belongs to someone else, and blanks name and
   * avatar until onGetProfileResponse fills them. Then it copies bet, stack, fold, sit-out and
   * last action from the seat data.
   */
  private void syncSeat(Seat seat, PokerProtobuf.SeatInfo seatInfo) {
    SeatSprite seatSprite = seat.sprite;
    long playerId = seatInfo.getPlayerInfo().getPlayerId();
    if ((seat.profile == null) ||
        (seat.profile.getOriginalRequest().getPlayerId() != playerId)) {
      PokerApp.getController().requestTablePlayerProfile(playerId, true);
      seatSprite.setSeatName("");
      seatSprite.clearAvatar();
    }
    boolean isMyPlayer = (playerId == myPlayerId);
    // While a deal is pending, cards are left to the deal animation. Otherwise the player's own
    // cards come from myPocketCards, shown cards from the snapshot, and any other seat gets 2 or 0
    // face-down cards.
    if (!needToDealToSeats) {
      if (isMyPlayer && (myPocketCards != null)) {
        setPocketCardsForMe();
      } else {
        if (seatInfo.getHoleCardsCount() > 0) {
          String card1 = seatInfo.getHoleCards(0);
          String card2 = seatInfo.getHoleCards(1);
          seatSprite.setUpCards(tableLayoutLayer, Card.valueOf(card1), Card.valueOf(card2));
        } else {
          seatSprite.setNumDownCards(seatInfo.getHasCards() ? 2 : 0);
        }
      }
    }
    seatSprite.setPlayerHighlight(isMyPlayer);
    seatSprite.setBet(seatInfo.hasBet() ? seatInfo.getBet() : 0);
    seatSprite.setStackAmount(seatInfo.hasStack() ? seatInfo.getStack() : 0);
    seatSprite.setIsFolded(seatInfo.hasFolded() ? seatInfo.getFolded() : false);
    seatSprite.setIsSittingOut(seatInfo.hasSittingOut() ? seatInfo.getSittingOut() : false);
    seatSprite.setLastPlayerAction(seatInfo.hasLastAction() ? seatInfo.getLastAction() : null);
    seatSprite.setIsDealer(false);
  }

  /**
   * Expects at least two cards and shows the first two face up.
   */
  private void setPocketCards(SeatSprite seatSprite,
      PokerProtobuf.CardsInfo pocketCards) {
    String card1 = pocketCards.getCards(0);
    String card2 = pocketCards.getCards(1);
    seatSprite.setUpCards(tableLayoutLayer, Card.valueOf(card1), Card.valueOf(card2));
  }

  /**
   * Does nothing when the player holds no seat. Expects myPocketCards to be set.
   */
  private void setPocketCardsForMe() {
    int mySeatIdx = getSeatIdxForPlayerId(myPlayerId);
    if (mySeatIdx == -1) {
      return;
    }
    Seat mySeat = seats[mySeatIdx];
    setPocketCards(mySeat.sprite, myPocketCards.getPocket());
  }

  /**
   * Re-runs the seat sync on the current snapshot, which puts back any allowed sit buttons.
   */
  private void showSitButtons() {
    syncSeats(lastTableInfo);
  }
}
