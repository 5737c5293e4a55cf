/*
 * Builds and runs the logged-in home screen. It shows a circular menu of game actions, a profile
 * cell with name, chips, level and an experience gauge, a rotating news ticker, and quick buttons
 * for friends, settings, help and guest upgrade. The constructor loads each graphic once into the
 * texture atlas, and prepare rebuilds the visible children and restarts news polling each time the
 * screen is shown. update drains the controller's event queue into processEvent while this layer
 * handles events; profile and news-feed responses then update the cell, the ticker and open
 * dialogs. A scripted tutorial in onBasicsHelp drives the same dialogs by feeding sample events
 * through processEvent.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.KeyEvent;

import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.entity.HandRank;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.atlas.Bitmapable;
import com.valvirel.android.kage.atlas.BitmapableDrawable;
import com.valvirel.android.kage.atlas.BitmapableImageUrl;
import com.valvirel.android.kage.atlas.BitmapableStub;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.menu.CircularMenu;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.NewsTicker;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.sprite.TappableButtonSprite;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.JSONObjectWrapper;
import com.valvirel.android.kage.vgf.VgfLoader;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

/** The <b>main UI of the app</b>. (The logged-in UI.)
 */
public class HomeLayer extends MainScene.MainLayer {
	private static final String TAG = "HomeLayer";

	/**
	 * Age, 2 * 60 * 1000 = 120000 ms, that the last feed request must exceed before
	 * NewsUpdater.run asks for both feeds again.
	 */
	private static final long NEWS_FEED_FETCH_INTERVAL_MILLIS = 2 * 60 * 1000L;
	
	/**
	 * The fields are set before load because load and the menu builders read mainScene, gfxParams
	 * and analytics. The menuConfig array is declared at the end of the class, but it is an
	 * instance field initializer, so it is already built when this body runs.
	 */
	public HomeLayer(MainScene mainScene, GfxRuntimeParams gfxParams, TextureAtlas atlas, Analytics analytics) {
		this.mainScene = mainScene;
		this.gfxParams = gfxParams;
		this.analytics = analytics;
        load(atlas);
	}

	/**
	 * Order matters here. The logo must be loaded before loadMenu, which sizes the menu region
	 * from the logo's right edge, and the screen size must be read before any builder uses
	 * screenWidth or screenHeight. The message formatter comes first because NewsUpdater uses it
	 * when friend news arrives.
	 */
	private void load(TextureAtlas atlas) {
		this.pokerMessageFormatter = new PokerMessageFormatter(mainScene.getContext());

		final Rect viewRect = GameController.getInstance().getViewRect();
		screenWidth = viewRect.width();
		screenHeight = viewRect.height();

		menuBkg = gfxParams.addScaledAndPositionedResource(R.raw.background_for_menu, atlas);
		logo = gfxParams.addScaledAndPositionedResource(R.raw.sp_logo, atlas);
		loadMenu(atlas);
        loadUserProfileCell(atlas);
		loadNewsTickerAndQuickButtons(atlas);
	}

	/**
	 * Called each time the home screen is to be shown; all the work is in buildScene.
	 */
	public void prepare() {
		buildScene();
	}

	private void buildScene() {
		final PokerController controller = PokerApp.getController();

		// Starting from an empty layer lets prepare run again without stacking duplicate children.
		removeAll();
		add(menuBkg);
		add(logo);
		add(mainMenu);
		add(newsTickerRenderable);
        // The guest button is added on every build but is only visible for guest accounts, so its
        // visibility follows the account state each time prepare runs.
        add(guestProtectChipsButton);
        guestProtectChipsButton.setVisible(controller.isGuest());
		add(userProfileButton);
		add(friendsButton);
		add(settingsButton);
		add(helpButton);

		if (!controller.isProd()) {
			Log.i(TAG, "Environment: " + controller.getEnvironmentName());
		}

		// Clears any pending join, so a flag left from an earlier visit can't trigger the bankrupt
		// message on an unrelated profile response.
		joinTableRequested = false;
		// Seeds the ticker with an empty friend feed. NewsUpdater turns that into the single
		// no-friend-activity item until a real feed response replaces it.
		setFriendNewsFeedResult(PokerProtobuf.FriendNewsFeed.newBuilder().build());
		// Restarts the fetch timer and requests both feeds now.
		newsUpdater.reset();
		// The repeating action calls newsUpdater.run and then waits 1000 ms, so the 120000 ms age
		// check runs about once a second.
		add(new UpdatableActionBuilder(true) // Repeat!
							.execute(newsUpdater)
							.delay(1000)
							.getAction());

		// While the controller still wants to suggest help, its count is raised and a help item is
		// queued. The item has priority 0, is shown for 6000 ms up to 3 times, and is dropped once
		// selected.
		if (controller.shouldShowHomeHelpSuggestion()) {
			controller.incrementHomeHelpSuggestionCount();

			// Removing by type first keeps a single help item even when prepare runs again.
			newsTicker.removeNewsItemsByType("HelpNotification");
			newsTicker.addNewsItem(
					new NewsTicker.NewsItem(helpNewsIcon,
							                    mainScene.getContext().getString( R.string.help_notification))
							.setPriority(0)
							.setType("HelpNotification")
							.setOnSelect(new Runnable() {
								@Override
								public void run() {
									analytics.sendEvent("UI", "newsHelpItem", null, null);
									mainScene.getHelpMenu().show(HomeLayer.this);
								}
							})
							.setRemoveAfterSelect(true)
							.setDurationToDisplayMillis(6000)
							.setNumTimesToDisplay( 3));
		}
        // Guests get an upgrade item with priority 1, shown for 4000 ms up to 2 times. Selecting
        // it logs the tap and opens the upgrade dialog; an earlier item of the same type is
        // removed first.
        if (controller.isGuest()) {
            newsTicker.removeNewsItemsByType("GuestUpgrade");
            newsTicker.addNewsItem(
                    new NewsTicker.NewsItem(guestProtectChipsNewsIcon,
                            mainScene.getContext().getString( R.string.guest_upgrade_news))
                            .setPriority(1)
                            .setType("GuestUpgrade")
                            .setOnSelect(new Runnable() {
                                @Override
                                public void run() {
                                    analytics.sendEvent("UI", "newsGuestUpgrade", null, null);
                                    PokerApp.getController().showGuestUpgradeDialog();
                                }
                            })
                            .setRemoveAfterSelect(true)
                            .setDurationToDisplayMillis(4000)
                            .setNumTimesToDisplay( 2));
        }

    }

	/**
	 * Pre-renders one image per menuConfig entry and builds the CircularMenu from them. menuItems
	 * is filled in the same order as menuConfig, which findMenuItemRenderableByLabel relies on to
	 * map a label back to its renderable.
	 */
	private void loadMenu(TextureAtlas atlas) {
		menuItems = new CircularMenu.MenuItem[menuConfig.length];
		for (int i = 0; i < menuConfig.length; ++i) {
			final Renderable menuItemRenderable = preRenderMenuItem(gfxParams, i, atlas);
			// The MenuConfig entry is passed as the item's Runnable; its run calls onSelect.
			menuItems[i] = new CircularMenu.MenuItem(menuItemRenderable, menuConfig[i], mainScene.getButtonClickSound());
		}

		final RectF feedSize = gfxParams.getScaledDrawableDimension(R.raw.news_bkg);

		// Example: a screen width of 1280 and a logo right edge of 400 give headerWidthPx 380 and
		// regionX 900. The menu is then placed at x = 1280 - 900 = 380, just inside the logo's
		// edge, filling to the right. regionY leaves out the height of the news bar.
		final int headerWidthPx = Math.round(logo.getBounds().right * 0.95f);
		final int regionX = screenWidth - headerWidthPx;
		final int regionY = screenHeight - Math.round(feedSize.height());
		mainCircularMenu = new CircularMenu(mainScene.getContext(), regionX, regionY, menuItems, 5);
		mainCircularMenu.setUseAlphaOnBkgItems(false);
		mainCircularMenu.setUseBlacknessOnBkgItems(false);
		mainMenu = new PositionedRenderable(mainCircularMenu, screenWidth - regionX, 0);
		// Starts with the play-now item selected. The lookup works here because menuItems was
		// filled above.
		mainCircularMenu.setSelectableMenuItem(findMenuItemRenderableByLabel(R.string.menu_play_now));
	}

	/**
	 * Builds the profile cell as a tappable layer holding its background, the chip, level and name
	 * texts, the level gauge and an avatar slot. Each is placed from named containers in the cell
	 * resource's runtime parameters. The texts start empty and the gauge starts at zero width;
	 * onGetProfileResponse fills them in when the user's own profile arrives.
	 */
	private void loadUserProfileCell(TextureAtlas atlas) {
        final Layer profileCell = new Layer(false);
        profileCell.setWantEvents(true);
        final PointF pt = new PointF();
        profileCell.add( gfxParams.addScaledResourceAndReturnPosition( R.raw.your_profile_cell, atlas, pt));
        final Context context = mainScene.getContext();
        // Tapping asks for the user's own profile and opens the profile dialog in SELF mode; the
        // response later reaches the dialog through processEvent.
        userProfileButton = new TappableButtonSprite( context, profileCell, new Runnable() {
            @Override
            public void run() {
                analytics.sendEvent("UI", "homeViewYourProfile", null, null);

                final PokerController controller = PokerApp.getController();
                controller.requestMyProfile(false);
                mainScene.getProfileDialog().show(HomeLayer.this, ProfileDialog.Type.SELF, 0L);
            }
        }, mainScene.getButtonClickSound());
        // pt received the cell's scaled position from addScaledResourceAndReturnPosition, so the
        // button sits where the cell background was laid out.
        userProfileButton.setPosition( pt.x, pt.y);

        final Resources res = context.getResources();

        final Typeface moneyTF = TypefaceFactory.getInstance().getTextTypeface();
        final Typeface labelTF = TypefaceFactory.getInstance().getCondensedTextLabelTypeface();

        chipCountText = addFittedText( profileCell, gfxParams, atlas, R.raw.your_profile_cell, "chipCount", "", moneyTF,
                res.getColor(R.color.money_text_color), BitmapableText.HorizontalAlignment.LEFT, BitmapableText.VerticalAlignment.CENTER);

        final int colorLevelText = res.getColor(R.color.level_text_color);
        levelText = addFittedText( profileCell, gfxParams, atlas, R.raw.your_profile_cell, "levelValue", "", moneyTF,
                colorLevelText, BitmapableText.HorizontalAlignment.LEFT, BitmapableText.VerticalAlignment.BOTTOM);

        profileCell.add(gfxParams.addScaledAndPositionedResource(R.raw.user_profile_level_gauge_back, atlas));
        profileLevelGaugeSprite = gfxParams.addScaledAndPositionedSprite(R.raw.user_profile_level_gauge_front, atlas);
        profileCell.add(profileLevelGaugeSprite);
        // An x-scale of 0 hides the gauge fill until the first profile response sets its ratio.
        profileLevelGaugeSprite.setScale(0f, 1f, 0f, 0f);

        // The static profile label is the one text whose result is not kept, since it never
        // changes.
        addFittedText( profileCell, gfxParams, atlas, R.raw.your_profile_cell, "cellLabel",
                res.getString( R.string.your_profile_label), labelTF,
                res.getColor( R.color.title_cell_label_text_color), BitmapableText.HorizontalAlignment.LEFT, BitmapableText.VerticalAlignment.CENTER);

        nameText = addFittedText( profileCell, gfxParams, atlas, R.raw.your_profile_cell, "name", "", moneyTF,
                res.getColor( R.color.name_text_color), BitmapableText.HorizontalAlignment.LEFT, BitmapableText.VerticalAlignment.CENTER);

        final RectF avatarRect = gfxParams.getContainerRectXYWHParam(R.raw.your_profile_cell, "avatar");

        // A stub bitmapable reserves an atlas slot of the avatar's size. Adding 0.5 before the int
        // cast rounds positive sizes: for example, 63.6 becomes 64. AvatarFactory.setAvatar later
        // fills this image.
        userAvatarImage = atlas.addBitmapable(new BitmapableStub(
                                                                    (int) (avatarRect.width() + 0.5f),
                                                                    (int) (avatarRect.height() + 0.5f)));
        profileCell.add(
                new PositionedRenderable(userAvatarImage, avatarRect.left, avatarRect.top));
    }

	/**
	 * Builds the news bar along the bottom edge with its ticker, plus NewsUpdater and the select
	 * actions for friend news. It also builds the friends, settings, help and guest buttons, and
	 * the news-size icons that help, guest and empty-friend items reuse.
	 */
	private void loadNewsTickerAndQuickButtons(TextureAtlas atlas) {
		final PointF pt = new PointF();
		final Renderable newsRenderable = gfxParams.addScaledResourceAndReturnPosition(R.raw.news_bkg, atlas, pt);

        final RectF newsWindowBounds = gfxParams.getContainerRectXYWHParam(R.raw.news_bkg, "newsWindow");
        newsImageBounds = gfxParams.getContainerRectXYWHParam(R.raw.news_bkg, "newsImage");
        final RectF newsTextBounds = gfxParams.getContainerRectXYWHParam(R.raw.news_bkg, "newsText");

        // Moves the image and text boxes from cell coordinates to coordinates relative to the news
        // window, since the ticker is placed at the window's corner. Example: a window left of 100
        // and an image left of 110 leave the image at x = 10.
        newsImageBounds.offset(-newsWindowBounds.left, -newsWindowBounds.top);
        newsTextBounds.offset(-newsWindowBounds.left, -newsWindowBounds.top);

		final Context context = mainScene.getContext();
		newsTicker = new NewsTicker(context,
				                           newsWindowBounds.width(),
				                           newsWindowBounds.height(),
				                           newsImageBounds,
				                           newsTextBounds,
				                           atlas,
				                           TypefaceFactory.getInstance().getTextLabelTypeface(),
				                           context.getResources().getColor(R.color.news_text_color),
				                           mainScene.getButtonClickSound());

		final Layer newsLayer = new Layer();
		newsLayer.setWantEvents(true);
		newsLayer.add(newsRenderable);
		newsLayer.add(new PositionedRenderable(newsTicker, newsWindowBounds.left, newsWindowBounds.top));
		// y is the screen height minus the bar's height, which pins the bar to the bottom.
		newsTickerRenderable = new PositionedRenderable(newsLayer, 0, screenHeight - newsRenderable.getBounds().height());
		// Rounded size used for every news icon, URL image and friend avatar shown in the ticker.
		newsImageWidth = Math.round(newsImageBounds.width());
		newsImageHeight = Math.round(newsImageBounds.height());

		// Its constructor calls reset, so both news feeds are first requested while the layer is
		// loading.
		newsUpdater = new NewsUpdater(context);

		// Shared select actions for friend news items. Connected friends open the friend list;
		// activity messages open its news view.
		onSelectFriendsLeaderboardNewsItem = new Runnable() {
			@Override
			public void run() {
				analytics.sendEvent("UI", "newsViewFriendsLeaderboard", null, null);

				mainScene.getFriendListDialog().show(HomeLayer.this);
			}
		};
		onSelectFriendsActivityNewsItem = new Runnable() {
			@Override
			public void run() {
				analytics.sendEvent("UI", "newsViewFriendsActivity", null, null);

				mainScene.getFriendListDialog().showNews(HomeLayer.this);
			}
		};




        // Each quick button is built from its resource's scaled position and logs a UI event on
        // click before opening its screen. The friends and help graphics are also rendered at
        // news-icon size for ticker items.
        friendsButton = gfxParams.addScaledAndPositionedButtonSprite( R.raw.friends_button, atlas);
        friendsButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                analytics.sendEvent("UI", "homeViewFriendsButton", null, null);
                mainScene.getFriendListDialog().show(HomeLayer.this);
            }
        });
		friendsButton.setSelectSound(mainScene.getButtonClickSound());
        friendsNewsIcon = gfxParams.createScaledBitmapableDrawable( R.raw.friends_button, newsImageWidth, newsImageHeight);



		settingsButton = gfxParams.addScaledAndPositionedButtonSprite( R.raw.settings_button, atlas);
		settingsButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				analytics.sendEvent("UI", "homeSettingsButton", null, null);
				showSettingsDialog();
			}
		});
		settingsButton.setSelectSound(mainScene.getButtonClickSound());

		helpButton = gfxParams.addScaledAndPositionedButtonSprite( R.raw.help_button, atlas);
		helpButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				analytics.sendEvent("UI", "homeHelpButton", null, null);
				mainScene.getHelpMenu().show(HomeLayer.this);
			}
		});
		helpButton.setSelectSound(mainScene.getButtonClickSound());
        helpNewsIcon = gfxParams.createScaledBitmapableDrawable(R.raw.help_button, newsImageWidth, newsImageHeight);



        guestProtectChipsButton = gfxParams.addScaledAndPositionedButtonSprite( R.raw.guest_protect_chips_button, atlas);
        guestProtectChipsButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                onGuestProtectChipsButtonClick();
            }
        });
        guestProtectChipsButton.setSelectSound(mainScene.getButtonClickSound());
        // Hidden until buildScene shows it for guests.
        guestProtectChipsButton.setVisible(false);
        // A repeating pulse: the button shrinks from full size to half in 100 ms linearly, grows
        // back in 800 ms with a bouncing ease, then waits 5000 ms, so each cycle takes about 5900
        // ms.
        guestProtectChipsButton.clearAndSetSpriteAction(
				                                               new UpdatableActionBuilder(guestProtectChipsButton, true)
						                                   .scale(1.0f, 1.0f, 0.5f, 0.5f, 0.5f, 0.5f, 100, Linear.INSTANCE)
						                                   .scale(0.5f, 0.5f, 1.0f, 1.0f, 0.5f, 0.5f, 800, Bounce.OUT)
						                                   .delay(5 * 1000)
						                                   .getAction());
        guestProtectChipsNewsIcon = gfxParams.createScaledBitmapableDrawable( R.raw.guest_protect_chips_button, newsImageWidth, newsImageHeight);
	}

	/**
	 * Draws the i-th menu button's vector background and its label into one Picture and adds that
	 * to the atlas, so the menu shows one image per item. The text area and gradient colors come
	 * from the drawable's runtime parameters. They are stored in design coordinates and scaled
	 * here to screen pixels.
	 */
	private Renderable preRenderMenuItem( final GfxRuntimeParams gficsRuntimeParams, final int i, final TextureAtlas atlas) {
		final MenuConfig menuConfig = this.menuConfig[i];
		final int drawableId = menuConfig.drawableId;

		final RectF scaledRect = gficsRuntimeParams.getScaledDrawableDimension(drawableId);
		final RectF designRect = gficsRuntimeParams.getDesignDimension(drawableId);
		final float width = scaledRect.width();
		final float height = scaledRect.height();
		// Example: a design width of 200 scaled to 300 pixels gives scaleX 1.5, so a textAreaLeft
		// of 20 becomes 30.
		final float scaleX = width / designRect.width();
		final float scaleY = height / designRect.height();

		// The target area for the text, scaled from design coordinates.
		final JSONObjectWrapper json = gficsRuntimeParams.getRuntimeParamsForId(drawableId);
		// Missing parameters default to 0, and if all four are missing the text area has zero
		// size.
		final float textAreaTop = (float)json.getDouble("textAreaTop", 0) * scaleY;
		final float textAreaLeft = (float)json.getDouble("textAreaLeft", 0) * scaleX;
		final float textAreaRight = (float)json.getDouble("textAreaRight", 0) * scaleX;
		final float textAreaBottom = (float)json.getDouble("textAreaBottom", 0) * scaleY;
		final float textAreaWidth = textAreaRight - textAreaLeft;
		final float textAreaHeight = textAreaBottom - textAreaTop;

		final BitmapableText text = new BitmapableText(textAreaWidth, textAreaHeight);
		final Resources resources = mainScene.getContext().getResources();
		text.setText(resources.getString( menuConfig.stringId));
		text.setTypeface(TypefaceFactory.getInstance().getMenuTypeface());
		// Fill with a radial gradient. Default colors are black.
		final int textGradientStart = (int) json.getLong("textGradientStart", -0x1000000);
		final int textGradientEnd = (int) json.getLong("textGradientEnd", -0x1000000);
		// Centres the gradient in the text area with a radius equal to the text area height; CLAMP
		// repeats the edge colors beyond that radius.
		final RadialGradient radialGradient = new RadialGradient(
				                                                        textAreaWidth / 2,
				                                                        textAreaHeight / 2,
				                                                        textAreaHeight,
				                                                        textGradientStart,
				                                                        textGradientEnd,
				                                                        Shader.TileMode.CLAMP);
		text.setFillShader(radialGradient);
		text.setRotateDegrees((float)json.getDouble("textRotate", 0));

		// Render the background and the text into a single Bitmapable.
		final Picture picture = new Picture();
		// The recording is sized to the scaled drawable, rounded up so no fractional pixel is cut
		// off.
		final Canvas canvas = picture.beginRecording((int)Math.ceil(scaledRect.width()), (int)Math.ceil(scaledRect.height()));
		// The VGF draws in design coordinates, so the canvas is scaled to screen size first.
		canvas.scale(scaleX, scaleY, 0, 0);
		VgfLoader.loadVgfResource(drawableId).draw(canvas);
		// Resetting to identity before the text keeps it from being scaled twice, since its area
		// and offsets are already in screen pixels.
		canvas.setMatrix(null);
		canvas.translate(textAreaLeft, textAreaTop);
		text.draw(canvas);
		picture.endRecording();
		final BitmapableDrawable bitmapable = new BitmapableDrawable(new PictureDrawable(picture), 0, 0);

		return atlas.addBitmapable(bitmapable);
	}

	/**
	 * Creates a text sized to a named container in the drawable's runtime parameters, styles it,
	 * adds it to the atlas and places its image on the layer at the container's corner. Callers
	 * keep the returned text to change its string later, as onGetProfileResponse does.
	 */
	private BitmapableText addFittedText( final Layer layer, final GfxRuntimeParams gficsRuntimeParams,
	                                      final TextureAtlas atlas, final int drawableId,
	                                      final String containerName, final String string, final Typeface typeface,
	                                      final int color,
	                                      final BitmapableText.HorizontalAlignment horizontalAlignment,
	                                      final BitmapableText.VerticalAlignment verticalAlignment) {
		final RectF rect = gficsRuntimeParams.getContainerRectXYWHParam(drawableId, containerName);
		final BitmapableText result = new BitmapableText(rect.width(), rect.height());
		result.setText(string);
		result.setFillColor(color);
		result.setTypeface(typeface);
		result.setHorizontalAlignment( horizontalAlignment);
		result.setVerticalAlignment( verticalAlignment);

		final TextureAtlasImage image = atlas.addBitmapable(result);
		// Links the text to the atlas image that the layer draws.
		result.setTextureAtlasImage(image);
		// A container at 0, 0 needs no positioning wrapper.
		if (rect.left == 0 && rect.top == 0)
			layer.add( image);
		else
			layer.add( new PositionedRenderable( image, rect.left, rect.top));
		return result;
	}

	/** Drains the queued game events while this layer is the event-handling layer.
	 */
	@Override
	public void update() {
		super.update();
		// While another layer handles events, they stay queued; they are drained here once this
		// layer is the event-handling layer again.
		if (!mainScene.isEventHandlingLayer(this))
			return;

		EventProtobuf.Event event;
		// Polls until the queue returns null, so all pending events are handled in one update.
		while (null != (event = PokerApp.getController().pollGameQueue()))
			processEvent( event);
	}

	/**
	 * Routes a profile response by its original request. Responses for a player id are ignored
	 * here, and friend responses go to the friend list dialog. Anything else is taken as the
	 * user's own profile. It updates the profile dialog, the profile cell, and the bankroll in
	 * both find-table dialogs.
	 */
	private void onGetProfileResponse(EventProtobuf.Event event) {
		final PokerProtobuf.ProfileResponse profileResponse = event.getExtension(PokerProtobuf.profileResponse);
		final PokerProtobuf.ProfileRequest request = profileResponse.getOriginalRequest();
		if (request.hasPlayerId())
			return;
		if (request.hasFriendId()) {
			mainScene.getFriendListDialog().handleProfile(profileResponse);
			return;
		}

		mainScene.getProfileDialog().setProfile(profileResponse, true);

		final boolean hasAvatarId = profileResponse.hasAvatarInfo();
		if (hasAvatarId) {
			final AvatarFactory avatarFactory = mainScene.getAvatarFactory();
			avatarFactory.setAvatar(profileResponse.getAvatarInfo(), userAvatarImage);
		}

		nameText.setText( profileResponse.getNickName());
		final long bankroll = profileResponse.getBankroll();
		mainScene.getFindTableDialog().setBankroll(bankroll);
		mainScene.getFindTournamentTableDialog().setBankroll(bankroll);
		chipCountText.setText( ChipUtils.formatChips( bankroll));
		levelText.setText( String.format(mainScene.getContext().getString(R.string.level_label_format),
				                                profileResponse.getLevel()));
		final long experience = profileResponse.getExperiencePoints();
		final long neededExperience = profileResponse.getExperiencePointsNeededForNextLevel();
		// Gauge fill is experience over experience needed: for example, 6 of 12 gives 0.5, a
		// half-filled gauge. A needed value of 0 gives 0 rather than a division by zero.
		final float ratioToNext = neededExperience == 0 ? 0f : (float)experience / neededExperience;
		profileLevelGaugeSprite.setScale(ratioToNext, 1, 0, 0);

		// A join or play-now request sets this flag, making the next own-profile response the
		// bankroll check. The flag is cleared first, so the bankrupt message shows at most once
		// per request.
		if (joinTableRequested) {
			joinTableRequested = false;
			if (bankroll <= 0) {
				PokerApp.getController().displayMessage(R.string.you_are_bankrupt);
			}
		}
	}

	/** Handles a game event. The help script also feeds its sample events through here.
	 */
	public void processEvent(EventProtobuf.Event event) {
		// The scene handles each event first; this layer then acts only on the four event types
		// below and ignores all others.
		mainScene.processEvent(event);

		switch (event.getType()) {
			default:
				break;
			case 91: // Profile response
				onGetProfileResponse(event);
				break;
			case 104: // Friend news feed
				onFriendNewsFeedResponse( event);
				break;
			case 126: // General news feed response
				onGeneralNewsFeedResponse( event);
				break;
			case 99: // Friend removed
				mainScene.getFriendListDialog().handleFriendRemoved();
				break;
		}
	}

	private void onFriendNewsFeedResponse(EventProtobuf.Event event) {
		// Events without the friend news extension are ignored; the same holds for the general
		// feed below.
		if (event.hasExtension(PokerProtobuf.friendNewsFeed))
			setFriendNewsFeedResult(event.getExtension(PokerProtobuf.friendNewsFeed));
	}

	private void onGeneralNewsFeedResponse(EventProtobuf.Event event) {
		if (event.hasExtension(PokerProtobuf.generalNewsFeedResponse)) {
			final PokerProtobuf.GeneralNewsFeedResponse response = event.getExtension(PokerProtobuf.generalNewsFeedResponse);
			newsUpdater.setGeneralNewsFeedResponse( response);
		}
	}

	/**
	 * Feeds the ticker and the friend list dialog from the same result, so both show the same
	 * friend news.
	 */
	private void setFriendNewsFeedResult(PokerProtobuf.FriendNewsFeed friendNewsFeed) {
		newsUpdater.setFriendNewsFeedResult( friendNewsFeed);
		mainScene.getFriendListDialog().handleNewsFeed( friendNewsFeed);
	}

	/**
	 * Without join parameters from the controller the dialog can't be filled, so a not-ready
	 * message is shown instead. This method and showCreatePrivateTableDialog share the one
	 * FindTableDialog and set its confirm action on every show. The most recent show therefore
	 * decides whether confirm finds or creates a table.
	 */
	private void showFindTableDialog() {
		final PokerController controller = PokerApp.getController();
		final PokerProtobuf.JoinParametersResponse response = controller.getJoinParams();
		if (response == null) {
			controller.displayMessage(R.string.find_table_not_ready);
		} else {
			final FindTableDialog findTableDialog = mainScene.getFindTableDialog();
			findTableDialog.setJoinParams(response);
			findTableDialog.setOnConfirmButton( new Runnable() {
				@Override
				public void run() {
					onFindTableDialogConfirm();
				}
			});
			findTableDialog.setOnCloseButton( new Runnable() {
				@Override
				public void run() {
					hideFindTableDialog();
				}
			});
			findTableDialog.show(this);
		}
	}

	/**
	 * Same pattern as the find-table dialog, using the tournament join parameters and
	 * FindTournamentTableDialog.
	 */
	private void showFindTournamentTableDialog() {
		final PokerController controller = PokerApp.getController();
		final PokerProtobuf.TournamentJoinParametersResponse response = controller.getTournamentJoinParams();
		if (response == null)
			controller.displayMessage(R.string.find_table_not_ready);
		else {
			final FindTournamentTableDialog tournamentDialog = mainScene.getFindTournamentTableDialog();
			tournamentDialog.setTournamentJoinParams(response);
			tournamentDialog.setOnConfirmButton(new Runnable() {
				@Override
				public void run() {
					onFindTournamentTableDialogConfirm();
				}
			});
			tournamentDialog.setOnCloseButton(new Runnable() {
				@Override
				public void run() {
					hideFindTournamentTableDialog();
				}
			});
			tournamentDialog.show(this);
		}
	}

	/**
	 * Shares FindTableDialog with the find-table path; only the confirm action and the show method
	 * differ.
	 */
	private void showCreatePrivateTableDialog() {
		final PokerController controller = PokerApp.getController();
		final PokerProtobuf.JoinParametersResponse response = controller.getJoinParams();
		if (response == null) {
			controller.displayMessage(R.string.find_table_not_ready);
		} else {
			final FindTableDialog findTableDialog = mainScene.getFindTableDialog();
			findTableDialog.setJoinParams(response);
			findTableDialog.setOnConfirmButton(new Runnable() {
				@Override
				public void run() {
					onCreatePrivateTableDialogConfirm();
				}
			});
			findTableDialog.setOnCloseButton(new Runnable() {
				@Override
				public void run() {
					hideFindTableDialog();
				}
			});
			findTableDialog.showCreatePrivateTableDialog(this);
		}
	}

	private void hideFindTableDialog() {
		mainScene.getFindTableDialog().hide();
	}

	private void hideFindTournamentTableDialog() {
		mainScene.getFindTournamentTableDialog().hide();
	}


	private void showSettingsDialog() {
		final SettingsDialog settingsDialog = mainScene.getSettingsDialog();
		settingsDialog.show(this);
	}

	private void onPlayNowSelected() {
		FilteredLog.d(TAG, "onPlayNowSelected");

		// The controller receives the continuation as a Runnable; onPlayNowContinuation makes the
		// actual request.
		PokerApp.getController().conditionallyShowFirstTimePlayNowHelpDialog(new Runnable() {
			@Override
			public void run() {
				onPlayNowContinuation();
			}
        });
	}

	/** After the help dialog.
	 */
	private void onPlayNowContinuation() {
		final PokerController controller = PokerApp.getController();
		// The flag is set before the profile request, so the response that follows can warn about
		// an empty bankroll.
		joinTableRequested = true;
		controller.requestMyProfile(true);
		controller.playNow();
	}

	private void onFindTableDialogConfirm() {
		onFindOrCreatePrivateTableDialogConfirm(false);
	}

	private void onCreatePrivateTableDialogConfirm() {
		onFindOrCreatePrivateTableDialogConfirm(true);
	}

	/**
	 * Hides the dialog, arms the bankroll check and asks for the profile. It then logs the choice
	 * and sends a join request built from the dialog's current selections. A big blind of 500, for
	 * example, is logged with label bigBlind-500 and value 500. createPrivateTable is the only
	 * field that differs between the two confirm paths.
	 */
	private void onFindOrCreatePrivateTableDialogConfirm(boolean createPrivateTable) {
		hideFindTableDialog();
		joinTableRequested = true;
		final PokerController controller = PokerApp.getController();
		controller.requestMyProfile(true);
		final FindTableDialog findTableDialog = mainScene.getFindTableDialog();
		final long bigBlind = findTableDialog.getBlindsAndBuyInRange().getBigBlind();
		analytics.sendEvent("UI",
				createPrivateTable ? "createPrivateTableDialogConfirm" : "findTableDialogConfirm",
				"bigBlind-" + bigBlind, bigBlind);
		controller.joinTable(
				PokerProtobuf.JoinRequest.newBuilder()
						.setBlindsAndBuyInRange(findTableDialog.getBlindsAndBuyInRange())
						.setMaxPlayers(findTableDialog.getMaxPlayers())
						.setTableSpeed(findTableDialog.getTableSpeed())
						.setMatchUp(findTableDialog.isMatchUp())
						.setCreatePrivateTable(createPrivateTable)
						.build());
	}

	/**
	 * Tournament counterpart: a buy-in of 1000, for example, is logged as buyIn-1000 with value
	 * 1000, and the dialog's tournament parameters form the join request.
	 */
	private void onFindTournamentTableDialogConfirm() {
		hideFindTournamentTableDialog();
		joinTableRequested = true;
		final PokerController controller = PokerApp.getController();
		controller.requestMyProfile(true);
		final PokerProtobuf.TournamentParameters tournamentParameters =
				mainScene.getFindTournamentTableDialog().getTournamentParams();
		final long buyIn = tournamentParameters.getBuyIn();
		analytics.sendEvent("UI", "findTournamentTableDialogConfirm", "buyIn-" + buyIn, buyIn);
		controller.joinTournamentTable(
				PokerProtobuf.TournamentJoinRequest.newBuilder().setTournamentParams(tournamentParameters).build());
	}

	private void onGuestProtectChipsButtonClick() {
		analytics.sendEvent("UI", "onGuestProtectChipsButtonClick", null, null);

        PokerApp.getController().showGuestUpgradeDialog();
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// The parent layer gets the key first. Only an unconsumed back key, on release, exits the
		// game; the back key's press is not consumed here.
		boolean result = super.onKeyEvent(keyCode, event);

		if (!result) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						PokerApp.getController().exitGame();
						result = true;
						break;
				}
			}
		}

		return result;
	}

	/**
	 * Keeps the ticker's friend and general news items and times feed refreshes. Items are tagged
	 * with a type, so each new response replaces only the items of its own type. The repeating
	 * action from buildScene calls run about once a second, and reset both restarts the timer and
	 * requests both feeds.
	 */
	private final class NewsUpdater implements Runnable {
		private static final String FRIEND_NEWS_TYPE = "FriendNews";
		private static final String GENERAL_NEWS_TYPE = "GeneralNews";

		/**
		 * Wall-clock time of the last feed request, in milliseconds.
		 */
		long lastNewsFeedFetch = 0L;
		private final Context context;

		private NewsUpdater(Context context) {
			this.context = context;
			reset();
		}

		/**
		 * Each item keeps the server's priority, post ordinal, duration, expiry, display count and
		 * remove-after-select setting. An empty image URL leaves the item without an image, and an
		 * empty select URL leaves it without a select action.
		 */
		private void setGeneralNewsFeedResponse(PokerProtobuf.GeneralNewsFeedResponse response) {
			newsTicker.removeNewsItemsByType(GENERAL_NEWS_TYPE);
			for (PokerProtobuf.GeneralNewsFeedItem item : response.getItemsList()) {
				final String url = item.getImageUrl();
				Bitmapable imageBitmapable = null;
				if (!url.isEmpty()) {
					imageBitmapable = new BitmapableImageUrl( url, newsImageWidth, newsImageHeight, mainScene.getAvatarFactory().getUrlCache());
				}
				final NewsTicker.NewsItem newsItem = new NewsTicker.NewsItem(imageBitmapable, item.getText())
						.setType(GENERAL_NEWS_TYPE)
						.setPriority(item.getPriority())
						.setPostOrdinal(item.getPostOrdinal())
						.setDurationToDisplayMillis(item.getDurationToDisplayMillis())
						.setExpirationUTCMillis(item.getExpirationUTCMillis())
						.setNumTimesToDisplay(item.getNumTimesToDisplay())
						.setRemoveAfterSelect(item.getRemoveAfterSelect());
				if (!item.getOnSelectUrl().isEmpty()) {
					final String onSelectUrl = item.getOnSelectUrl();
					newsItem.setOnSelect(new Runnable() {
						@Override
						public void run() {
							onNewsItemSelectUrl(onSelectUrl);
						}
					});
				}
				newsTicker.addNewsItem(newsItem);
			}
		}

		/**
		 * An empty feed becomes a single friend item that opens the friends leaderboard. Otherwise
		 * each friend becomes at most one item. Connected friends show a playing or online status
		 * and open the leaderboard; others show their formatted activity message and open the
		 * activity view.
		 */
		private void setFriendNewsFeedResult(PokerProtobuf.FriendNewsFeed friendNewsFeed) {
			newsTicker.removeNewsItemsByType(FRIEND_NEWS_TYPE);
			// Each friend item gets a post ordinal drawn at random from this Random.
			final Random random = new Random();

			if (friendNewsFeed.getItemsCount() == 0) {
				newsTicker.addNewsItem(
						new NewsTicker.NewsItem(friendsNewsIcon,
								context.getString( R.string.no_friend_activity_msg))
								.setType( FRIEND_NEWS_TYPE)
								.setPriority(2)
								.setPostOrdinal( random.nextLong())
								.setOnSelect( onSelectFriendsLeaderboardNewsItem));
				return;
			}

			final AvatarFactory avatarFactory = mainScene.getAvatarFactory();
			for (PokerProtobuf.FriendNewsFeedItem item : friendNewsFeed.getItemsList()) {
				String newsMsg;
				Runnable onSelect = null;
				if (item.getIsConnected()) { // Select => leaderboard for friends.
					onSelect = onSelectFriendsLeaderboardNewsItem;
					newsMsg =
							item.getIsAtATable()
									? context.getString(R.string.friend_activity_playing_now)
									: context.getString(R.string.friend_activity_online_now);
				} else if (item.hasMessage()) { // Select => friend activity
					onSelect = onSelectFriendsActivityNewsItem;
					newsMsg = pokerMessageFormatter.format(item.getMessage());
				} else {
					// Friends whose formatted message comes out empty are skipped as well, just
					// below.
					continue; // Items with neither status nor message are skipped.
				}
				if (newsMsg.isEmpty())
					continue;

				// The status or message is wrapped with the friend's nickname through the format
				// string.
				newsMsg =
						context.getString(R.string.friend_activity_friend_fmt, item.getNickName(), newsMsg);
				// The avatar is sized to the rounded news image box, like other ticker images.
				final Bitmapable newsImage =
						avatarFactory.getAvatarBitmapable(item.getAvatarInfo(),
								Math.round(newsImageBounds.width()),
								Math.round(newsImageBounds.height()));
				newsTicker.addNewsItem(
						new NewsTicker.NewsItem(newsImage, newsMsg)
								.setType( FRIEND_NEWS_TYPE)
								.setPriority(2)
								.setPostOrdinal( random.nextLong())
								.setOnSelect(onSelect));
			}
		}

		private void reset() {
			// The time is set when the request goes out, so the next refresh comes 120000 ms after
			// this request, however long the responses take.
			lastNewsFeedFetch = System.currentTimeMillis();
			PokerApp.getController().requestFriendNewsFeed();
			PokerApp.getController().requestGeneralNewsFeed();
		}

		@Override
		public void run() {
			// Example: with the last request at 0, a check at 120001 ms finds the age over the
			// interval and requests both feeds again; at exactly 120000 ms nothing happens.
			if (System.currentTimeMillis() - lastNewsFeedFetch > NEWS_FEED_FETCH_INTERVAL_MILLIS)
				reset();
		}
	}

	/**
	 * Linear search for a label in menuConfig, returning the matching entry of menuItems. It
	 * returns null when no entry has that label, and it must run only after loadMenu has filled
	 * menuItems.
	 */
	private Renderable findMenuItemRenderableByLabel( final int menuStringResId) {
		for (int i = 0; i < menuConfig.length; ++i) {
			final MenuConfig config = menuConfig[i];
			if (config.stringId == menuStringResId)
				return menuItems[i].getRenderable();
		}

		return null;
	}

	private void rollMenuTo(Renderable menuItemRenderable) {
		mainCircularMenu.setSelectableMenuItem(menuItemRenderable);
	}

	/**
	 * Runs the home tutorial. It marks help suggestions complete, hides the home layer and builds
	 * sample events. It then gives the help overlay a script whose frames highlight the menu, the
	 * friend list, both profile dialogs and the help button. Frames without a key run an action
	 * and auto-advance after their delay. Sample events pass through processEvent like real ones
	 * and change the real UI; the end action restores the home layer and requests the real profile
	 * and news.
	 */
	void onBasicsHelp() {

		final PokerController controller = PokerApp.getController();
		controller.markHomeHelpSuggestionsComplete();

		mainScene.showHomeLayer(false);

		// Section 1: Show the menu options.
		final Renderable playNowMenuRenderable = findMenuItemRenderableByLabel(R.string.menu_play_now);
		final Renderable findTableMenuRenderable = findMenuItemRenderableByLabel(R.string.menu_find_table);
		final Renderable createPrivateTableMenuRenderable = findMenuItemRenderableByLabel(R.string.menu_create_private_table);
		final Renderable sitAndGoMenuRenderable = findMenuItemRenderableByLabel(R.string.menu_sit_and_go_tournament);
		final Renderable getChipsMenuRenderable = findMenuItemRenderableByLabel(R.string.menu_get_chips);
		final ChipAwardDialog chipAwardDialog = mainScene.getChipAwardDialog();
		final ProfileDialog profileDialog = mainScene.getProfileDialog();
		final EditProfileDialog editProfileDialog = profileDialog.getEditProfileDialog();

		// A sample grant of 25000 chips on a 2000000 bankroll. A later frame highlights its amount
		// in the chip award dialog and then hides that dialog.
		final EventProtobuf.Event lotteryEvent = EventUtils.buildEvent(
				92, PokerProtobuf.lotteryGrant,
				PokerProtobuf.LotteryGrant.newBuilder()
						.setGrantAmount(25000)
						.setBankroll(2 * 1000 * 1000)
						.setMaxWinnableAmount(1 * 1000 * 1000));
		// Four sample friend ids, 1 to 4, sent before the four sample friend profiles below.
		final EventProtobuf.Event friendLeaderboardEvent = EventUtils.buildEvent(
				101, PokerProtobuf.friendIdsInfo,
				PokerProtobuf.FriendIdsInfo.newBuilder()
						.addAllFriendIds(Arrays.asList(1L, 2L, 3L, 4L)));
		final EventProtobuf.Event[] friendProfileEvents =
				new EventProtobuf.Event[] { null, null, null, null};
		final String[] FRIEND_NAMES = new String[] { "Dan", "Lisa", "George", "Anne"};
		// Each sample profile answers a request with friend id i + 1, so onGetProfileResponse
		// routes it to the friend list dialog. The bankroll grows by 3777555 per friend, for
		// example 150250 + 3 * 3777555 = 11482915 for the last one, and the level is 3 * i. Only
		// the last friend, index 3, is connected and at a table.
		for (int i = 0; i < friendProfileEvents.length; ++i) {
			final PokerProtobuf.ProfileResponse.Builder builder =
					PokerProtobuf.ProfileResponse.newBuilder()
							.setOriginalRequest(
									PokerProtobuf.ProfileRequest.newBuilder().setFriendId(i + 1).setShortForm(false))
							.setAvatarInfo(
									PokerProtobuf.AvatarInfo.newBuilder().setAvatarId( i))
							.setBankroll(150250 + 3777555 * i)
							.setExperiencePoints(6L)
							.setExperiencePointsNeededForNextLevel(12L)
							.setNickName(FRIEND_NAMES[i])
							.setIsAtATable(i == 3)
							.setIsConnected(i == 3)
							.setLevel(3 * i);
			setStats(builder);
			final EventProtobuf.Event event =
					EventUtils.buildEvent(91, PokerProtobuf.profileResponse,
							builder);
			friendProfileEvents[i] = event;
		}
		// The sample own profile has neither a player nor a friend id, so processing it updates
		// the home cell and the profile dialog. 123_45678 is 12345678 chips, and 6 of 12
		// experience fills the gauge halfway.
		final PokerProtobuf.ProfileResponse.Builder myProfileResponseBuilder =
				PokerProtobuf.ProfileResponse.newBuilder()
						.setOriginalRequest(
								PokerProtobuf.ProfileRequest.newBuilder()
										.setShortForm(false))
						.setAvatarInfo(
								PokerProtobuf.AvatarInfo.newBuilder().setAvatarId( 6))
						.setBankroll(123_45678)
						.setExperiencePoints(6)
						.setExperiencePointsNeededForNextLevel(12)
						.setNickName("IMAShark")
						.setLevel(13);
		setStats(myProfileResponseBuilder);
		final EventProtobuf.Event myProfileEvent =
				EventUtils.buildEvent(91, PokerProtobuf.profileResponse,
						myProfileResponseBuilder);

		// The friend list items exist only after the sample friend events are processed, so these
		// callables look them up when their frame is shown rather than now.
		final Callable<Renderable> moreInfoFriendCallable = new Callable<Renderable>() {
			@Override
			public Renderable call() throws Exception {
				return mainScene.getFriendListDialog().getFriendListItem(4).getMoreInfoButton();
			}
        };
		final Callable<Renderable> friendListItemFriendCallable = new Callable<Renderable>() {
			@Override
			public Renderable call() throws Exception {
				return mainScene.getFriendListDialog().getFriendListItem(4);
			}
        };
		final Callable<Renderable> joinTableFriendCallable = new Callable<Renderable>() {
			@Override
			public Renderable call() throws Exception {
				return mainScene.getFriendListDialog().getFriendListItem(4)
						.getJoinTableButton();
			}
        };

		// Sends the friend id list before the profiles.
		final Runnable sendFriendListEvents = new Runnable() {
			@Override
			public void run() {
				processEvent(friendLeaderboardEvent);
				for (int i = 0; i < friendProfileEvents.length; ++i)
					processEvent(friendProfileEvents[i]);
			}
		};
		final HelpOverlay.HelpScript mainScript = new HelpOverlay.HelpScript(analytics)
						.setScriptAnalyticsStartAction("homeHelpStart")
						.setScriptAnalyticsEndAction("homeHelpEnd")
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_menu")
								.setTextAndHighlight(R.string.tut_home_ui_menu, mainMenu,
										HelpOverlay.Position.W))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_menu_play_now")
								.setRunBefore(new RollMenuTo(playNowMenuRenderable))
								.setTextAndHighlight( R.string.tut_home_ui_menu_play_now,
										playNowMenuRenderable, HelpOverlay.Position.W))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_menu_find_a_table")
								.setRunBefore(new RollMenuTo(findTableMenuRenderable))
								.setTextAndHighlight( R.string.tut_home_ui_menu_find_a_table,
										findTableMenuRenderable, HelpOverlay.Position.W))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_menu_private_table")
								.setRunBefore(new RollMenuTo(createPrivateTableMenuRenderable))
								.setTextAndHighlight( R.string.tut_home_ui_menu_private_table,
										createPrivateTableMenuRenderable, HelpOverlay.Position.W))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_menu_sit_and_go")
								.setRunBefore(new RollMenuTo(sitAndGoMenuRenderable))
								.setTextAndHighlight(R.string.tut_home_ui_menu_sit_and_go,
										sitAndGoMenuRenderable, HelpOverlay.Position.W))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_menu_get_chips")
								.setRunBefore(new RollMenuTo(getChipsMenuRenderable))
								.setTextAndHighlight(R.string.tut_home_ui_menu_get_chips,
										getChipsMenuRenderable, HelpOverlay.Position.W))
						.addFrame(new HelpOverlay.HelpFrame()
								.setRunBefore(new ProcessHelpEvent( lotteryEvent))
								.setAutoAdvanceDelayMillis( 500))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_lottery")
								.setTextAndHighlight(R.string.tut_home_ui_lottery,
										chipAwardDialog.getAmountRenderable())
								.setRunAfter(new HideDialog( chipAwardDialog)))

						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_friend_activity_button")
								.setTextAndHighlight(R.string.tut_home_ui_friend_activity_button,
										friendsButton))
						// Send friend list events.
						.addFrame(new HelpOverlay.HelpFrame()
								.setRunBefore(new Runnable() {
									@Override
									public void run() {
										// Opens the friend list, then feeds it the sample friend
										// events; the frame auto-advances after 1000 ms.
										mainScene.getFriendListDialog().show(HomeLayer.this);
										sendFriendListEvents.run();
									}
								})
								.setAutoAdvanceDelayMillis(1000))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_friend_activity_dialog_leaders")
								.setTextAndHighlight(R.string.tut_home_ui_friend_activity_dialog_leaders,
										friendListItemFriendCallable))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_friend_activity_dialog_show_profile")
								.setTextAndHighlight(
										R.string.tut_home_ui_friend_activity_dialog_show_profile,
										moreInfoFriendCallable))

								// Show and send friend details.
						.addFrame(new HelpOverlay.HelpFrame()
								.setRunBefore(new Runnable() {
									@Override
									public void run() {
										// Opens the profile for 4, the id of the last sample
										// friend, and feeds the matching sample at index 3 of
										// friendProfileEvents.
										profileDialog.show(HomeLayer.this, ProfileDialog.Type.FRIEND, 4);
										profileDialog.setOnHide(null);
										processEvent(friendProfileEvents[3]);
									}
								})
								.setAutoAdvanceDelayMillis(1000))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_friend_activity_dialog_friend_profile")
								.setTextAndHighlight( R.string.tut_home_ui_friend_activity_dialog_friend_profile,
										profileDialog.getScrollableList()))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_friend_activity_dialog_friend_close_profile")
								.setTextAndHighlight( R.string.tut_home_ui_friend_activity_dialog_friend_close_profile,
										profileDialog.getCloseButton())
								.setRunAfter(new HideDialog(profileDialog)))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_friend_activity_dialog_friend_join_table")
								.setTextAndHighlight( R.string.tut_home_ui_friend_activity_dialog_friend_join_table,
										joinTableFriendCallable))
						// Highlight the add-friend & news buttons, then close the friend list.
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_friend_activity_dialog_add_friend")
								.setTextAndHighlight( R.string.tut_home_ui_friend_activity_dialog_add_friend,
										mainScene.getFriendListDialog().getAddFriendButton()))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_friend_activity_dialog_news")
								.setTextAndHighlight( R.string.tut_home_ui_friend_activity_dialog_news,
										mainScene.getFriendListDialog().getNewsButton())
								.setRunAfter(new HideDialog(mainScene.getFriendListDialog())))


						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_your_profile_button")
								.setTextAndHighlight( R.string.tut_home_ui_your_profile_button,
										userProfileButton))
						// Show the own profile and send its event.
						.addFrame(new HelpOverlay.HelpFrame()
								.setRunBefore(new Runnable() {
									@Override
									public void run() {
										// Opens the user's own profile dialog and feeds it the
										// sample own profile.
										profileDialog.show(HomeLayer.this, ProfileDialog.Type.SELF, 0);
										processEvent(myProfileEvent);
									}
								})
								.setAutoAdvanceDelayMillis( 1000))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_your_profile_view")
								.setTextAndHighlight( R.string.tut_home_ui_your_profile_view, profileDialog.getScrollableList()))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_your_profile_edit_button")
								.setTextAndHighlight( R.string.tut_home_ui_your_profile_edit_button, profileDialog.getEditProfileButton()))

								// Show the edit dialog.

						.addFrame(new HelpOverlay.HelpFrame()
								.setRunBefore(new Runnable() {
									@Override
									public void run() {
										// Shows the edit dialog with the sample profile, with name
										// editing turned off for the tutorial.
										editProfileDialog.show(HomeLayer.this, myProfileResponseBuilder.build());
										editProfileDialog.setNameEditable(false);
									}
								})
								.setAutoAdvanceDelayMillis( 1000))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_your_profile_edit_name")
								.setTextAndHighlight(R.string.tut_home_ui_your_profile_edit_name, editProfileDialog.getNameStubRenderable()))
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_your_profile_edit_select_avatar")
								.setTextAndHighlight(R.string.tut_home_ui_your_profile_edit_select_avatar, editProfileDialog.getScrollableList())
								.setRunAfter(new Runnable() {
									@Override
									public void run() {
										// Closes the edit dialog, then the profile dialog it was
										// opened from.
										editProfileDialog.hide();
										profileDialog.hide();
									}
								}))

								// Conclude.
						.addFrame(new HelpOverlay.HelpFrame("tut_home_ui_end_more_help")
								.setTextAndHighlight(R.string.tut_home_ui_end_more_help, helpButton))
						.setRunAfterScript(new Runnable() {
							@Override
							public void run() {
								// After the script, the home layer is shown again with play now
								// selected. The feed timer restarts with fresh requests, and the
								// real profile is requested to replace the sample values shown
								// during the tutorial.
								mainScene.showHomeLayer( true);
								rollMenuTo(playNowMenuRenderable);
								newsUpdater.reset();
								PokerApp.getController().requestMyProfile(true);
							}
						});
		mainScene.getHelpOverlay().show(mainScript);
	}

	// For the help events, set some more profile parameters.
	private void setStats(PokerProtobuf.ProfileResponse.Builder builder) {
		// Fixed sample values; the best hand is ace to ten of hearts, stored with the
		// StraightFlush rank ordinal.
		builder.setAvgTimePerTurnAtNormalSpeed(3500L)
				.setAvgTimePerTurnAtFastSpeed(2700L)
				.setAvgWinningsPerHand(4976L)
				.addAllBestHandCards( Arrays.asList(new String[] { "Ah", "Kh", "Qh", "Jh", "Th"}))
				.setBestHandRankOrdinalValue(HandRank.StraightFlush.ordinal())
				.setLargestAmountWonInOneHand(125_350L)
				.setLargestTablePlayedBB(1000L)
				.setMostFrequentlyPlayedBB(500L)
				.setNumHandsPlayed(1201L)
				.setPctHandsFoldedPreFlop(30.4f)
				.setPctHandsFoldedAtFlop(6.4f)
				.setPctHandsFoldedAtTurn(2.4f)
				.setPctHandsFoldedAtRiver(2.2f)
				.setPctRaises(11.2f);
	}

	/**
	 * Matches the select URL by prefix, rolls the menu to the related item and opens that screen.
	 * The leaderboards case passes the full URL on, and a URL with none of these prefixes does
	 * nothing.
	 */
	private void onNewsItemSelectUrl(final String onSelectUrl) {
		if (onSelectUrl.startsWith("app://sit-and-go")) {
			rollMenuTo(findMenuItemRenderableByLabel(R.string.menu_sit_and_go_tournament));
			showFindTournamentTableDialog();
		} else if (onSelectUrl.startsWith("app://get-chips")) {
			rollMenuTo(findMenuItemRenderableByLabel(R.string.menu_get_chips));
			mainScene.showGetChipsDialog();
		} else if (onSelectUrl.startsWith("app://leaderboards")) {
			rollMenuTo(findMenuItemRenderableByLabel(R.string.menu_leaderboards));
			mainScene.showLeaderboardsWithURL(onSelectUrl);
		}
	}

	/**
	 * Runnable that hides one dialog, used as a help frame's after action.
	 */
	private final class HideDialog implements Runnable {
		BaseModalDialog dialog;
		public HideDialog( BaseModalDialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void run() {
			dialog.hide();
		}
	}

	/**
	 * Runnable that feeds one sample event through processEvent when a help frame starts.
	 */
	private final class ProcessHelpEvent implements Runnable {
		EventProtobuf.Event event;
		public ProcessHelpEvent(EventProtobuf.Event event) {
			this.event = event;
		}
		@Override
		public void run() {
			processEvent( event);
		}
	}

	/**
	 * Runnable that rolls the menu to one item before a help frame.
	 */
	private final class RollMenuTo implements Runnable {
		Renderable menuItemRenderable;
		public RollMenuTo( Renderable menuItemRenderable) {
			this.menuItemRenderable = menuItemRenderable;
		}
		@Override
		public void run() {
			rollMenuTo( menuItemRenderable);
		}
	}

	/**
	 * Resources and action for one menu entry; as the menu item's Runnable, run forwards to
	 * onSelect. The base onSelect only shows a coming-soon message, so an entry without an
	 * override would do just that.
	 */
	private class MenuConfig implements Runnable {
		int stringId;
		int drawableId;

		/**
		 * Drawable comes first here, string second, the reverse of the field order.
		 */
		public MenuConfig( final int drawableId, final int stringId) {
			this.stringId = stringId;
			this.drawableId = drawableId;
		}

		void onSelect() {
			PokerApp.getController().displayMessage( R.string.menu_coming_soon);
		}

		@Override
		public void run() {
			onSelect();
		}
	}

	private PokerMessageFormatter pokerMessageFormatter;
	/**
	 * The order of this array is the order of menuItems and of the items in the circular menu. The
	 * anonymous subclasses capture this layer, so their actions reach its dialogs and analytics.
	 */
	private final MenuConfig[] menuConfig = new MenuConfig[] {
			new MenuConfig(R.raw.menu_button_orange,R.string.menu_create_private_table) {
				@Override
				void onSelect() {
					analytics.sendEvent("UI", "menuCreatePrivateTable", null, null);
					showCreatePrivateTableDialog();
				}
			},
			new MenuConfig(R.raw.menu_button_blue, R.string.menu_sit_and_go_tournament) {
				@Override
				void onSelect() {
					analytics.sendEvent("UI", "menuSitAndGoTournament", "notActive", null);
					showFindTournamentTableDialog();
				}
			},
			new MenuConfig(R.raw.menu_button_purple, R.string.menu_find_table) {
				@Override
				void onSelect() {
					analytics.sendEvent("UI", "menuFindTable", null, null);
					showFindTableDialog();
				}
			},
			new MenuConfig(R.raw.menu_button_green, R.string.menu_play_now) {
				@Override
				void onSelect() {
					analytics.sendEvent("UI", "menuPlayNow", null, null);
					onPlayNowSelected();
				}
			},
			new MenuConfig(R.raw.menu_button_orange, R.string.menu_get_chips) {
				@Override
				void onSelect() {
					analytics.sendEvent("UI", "menuGetChips", null, null);
					mainScene.showGetChipsDialog();
				}
			},
			new MenuConfig(R.raw.menu_button_blue, R.string.menu_leaderboards) {
				@Override
				void onSelect() {
					analytics.sendEvent("UI", "menuLeaderboards", null, null);
					mainScene.showLeaderboards();
				}
			},
			new MenuConfig(R.raw.menu_button_purple, R.string.menu_feedback) {
				@Override
				void onSelect() {
					analytics.sendEvent("UI", "menuFeedback", null, null);
					PokerApp.getController().sendFeedback();
				}
			},
	};

	private final GfxRuntimeParams gfxParams;
	private final Analytics analytics;
	private final MainScene mainScene;
	/**
	 * Atlas slot for the user's own avatar, filled by AvatarFactory when a profile with avatar
	 * info arrives.
	 */
	private TextureAtlasImage userAvatarImage;
	private CircularMenu mainCircularMenu;
	private PositionedRenderable mainMenu;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set when a play-now or join request is made; cleared by buildScene or by the next
	 * own-profile response.
	 */
	private boolean joinTableRequested;
	/**
	 * Parallel to menuConfig, index for index.
	 */
	private CircularMenu.MenuItem[] menuItems;
	private NewsTicker newsTicker;
	private BitmapableText nameText;
	private BitmapableText chipCountText;
	private Sprite profileLevelGaugeSprite;
	private BitmapableText levelText;
	private TappableButtonSprite userProfileButton;
	private NewsUpdater newsUpdater;
	private Renderable menuBkg;
	private Renderable logo;
	private Renderable newsTickerRenderable;
	/**
	 * News image box relative to the news window; it also sizes friend avatars in the ticker.
	 */
	private RectF newsImageBounds;
	private int newsImageWidth;
	private int newsImageHeight;

	private ButtonSprite friendsButton;
	private ButtonSprite settingsButton;
	private ButtonSprite helpButton;
	private ButtonSprite guestProtectChipsButton;

	private BitmapableDrawable friendsNewsIcon;
	private BitmapableDrawable helpNewsIcon;
	private BitmapableDrawable guestProtectChipsNewsIcon;

	/**
	 * Select actions shared by all friend news items, built once in loadNewsTickerAndQuickButtons.
	 */
	private Runnable onSelectFriendsActivityNewsItem;
	private Runnable onSelectFriendsLeaderboardNewsItem;
}
