/*
 * Builds and runs a modal dialog that shows one player's profile: avatar, country flag, nickname,
 * bankroll, a set of action buttons that depends on who is viewed, and a scrollable list of
 * statistics rows. A caller opens it with show(layer, type, id), which records the expected kind
 * of profile and its id and blanks the view. When a profile response arrives, setProfile drops it
 * unless its original request matches those expectations. Otherwise it fills the header, picks the
 * buttons and, for a full-form response, rebuilds listItems and refreshes the list. The
 * ScrollableList pulls rows through ItemProvider, which recycles a fixed pool of ProfileListItem
 * sprites. Chat mute state comes from setPlayerChatMuted and is flipped by the two mute buttons,
 * which report the change through ChatMuteListener.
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
import com.valvirel.android.kage.renderable.PositionableRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.renderable.ScrollableList;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.pokereval.Card;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * BaseModalDialog supplies dialogContainer, the dialog background, getParentLayer() and show/hide
 * on a parent Layer, all of which this class builds on.
 */
public class ProfileDialog extends BaseModalDialog {
	/**
	 * Kind of profile the open dialog waits for; setProfile matches it against the response's
	 * original request, and the chat mute buttons are set up there only for PLAYER.
	 */
	public enum Type {
		SELF,
		FRIEND,
		PLAYER
	}

	/**
	 * Called on each mute toggle with the id passed to show() and the new mute state.
	 */
	public interface ChatMuteListener {
		void onChatMuteChange(long playerId, boolean mute);
	}

	private CardFactory cardFactory;
	private CountryFlagFactory countryFlagFactory;
	private AvatarFactory avatarFactory;
	private BitmapableText nameText;
	private BitmapableStub stubAvatar;
	private TextureAtlasImage avatarImage;
	private PositionedRenderable avatarPositionedRenderable;

	private BitmapableStub stubFlag;
	private TextureAtlasImage flagImage;

	private ScrollableList scrollableList;
	/**
	 * Pool of row sprites, sized to cover the list area plus one; ItemProvider hands them out and
	 * takes them back.
	 */
	private ProfileListItem[] viewableItems;
	private ItemProvider itemProvider;
	/**
	 * Factor that scales a card renderable down or up to the height of a card slot in a list row.
	 */
	private float cardScale;

	/**
	 * Five card slots of the best-hand row, in profile_list_item_stub coordinates, read once in
	 * the constructor.
	 */
	private RectF[] cardRects = new RectF[5];
	/**
	 * Row model for the scrollable list; show() clears it and a full-form setProfile rebuilds it.
	 */
	private List<ProfileListInfo> listItems = new LinkedList<>();
	/**
	 * Used to split the time since a player was last seen into whole days and leftover hours.
	 */
	private static final long MILLIS_IN_HOUR = 60L * 60 * 1000;
	private static final long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;
	private ButtonSprite addFriendButton;
	private ButtonSprite removeFriendButton;
	private BitmapableText addRemoveFriendLabel;
	private String addFriendLabelString;
	private String removeFriendLabelString;
	/**
	 * Last response accepted by setProfile; the edit button passes it to the edit dialog.
	 */
	private PokerProtobuf.ProfileResponse profile;
	private ButtonSprite chatUnmutedButton;
	private ButtonSprite chatMutedButton;
	/**
	 * Selects which of the two overlapping mute buttons is visible.
	 */
	private boolean isChatMuted;
	private ChatMuteListener chatMuteListener;

	private EditProfileDialog editProfileDialog;
	private ButtonSprite editProfileButton;
	private BitmapableText bankrollText;
	private Analytics analytics;
	private int evenBkgColor;
	private int oddBkgColor;
	private Context context;

	private ButtonSprite addChipsButton;
	/**
	 * Friend id for the remove action, or -1 when there is none; reset by show() and by each
	 * accepted setProfile.
	 */
	private long friendId;
	/**
	 * Seat index kept for callers; -1 after construction and after every hide.
	 */
	private int seatIdx;

	public ProfileDialog(Context context, GfxRuntimeParams params, TextureAtlas textureAtlas, AvatarFactory avatarFactory,
			CardFactory cardFactory, int screenWidth, int screenHeight, Sound selectSound, Sound openSound, Sound closeSound,
			final GetChipsDialog getChipsDialog, CountryFlagFactory countryFlagFactory, Analytics analytics) {
		super(context, params, textureAtlas, screenWidth, screenHeight, R.raw.generic_dialog_background, R.string.profile_title, -1, -1, selectSound, openSound,
				closeSound);
		this.context = context;
		this.avatarFactory = avatarFactory;
		this.cardFactory = cardFactory;
		this.analytics = analytics;
		this.countryFlagFactory = countryFlagFactory;
		
		// The edit dialog reuses this dialog's background.
		editProfileDialog = new EditProfileDialog(context, params, textureAtlas, avatarFactory, getDialogBackground(), screenWidth, screenHeight, selectSound, openSound, closeSound,
				countryFlagFactory, analytics);

		Renderable avatarBkgRenderable = params.addScaledResourceAndReturnPosition(R.raw.avatar_background, textureAtlas, null);
		PointF avatarPos = params.getScaledPosition(R.raw.generic_dialog_background, "profileAvatarX", "profileAvatarY");
		dialogContainer.add(new PositionedRenderable(avatarBkgRenderable, avatarPos.x, avatarPos.y));

		RectF avatarImageRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background, "profileAvatarImage");
		// Adding 0.5f before the int cast rounds the slot size to the nearest pixel; the stub
		// reserves an atlas image of that size, and show() puts the stub back to blank the avatar.
		stubAvatar = new BitmapableStub((int)(avatarImageRect.width() + 0.5f), (int)(avatarImageRect.height() + 0.5f));
		avatarImage = textureAtlas.addBitmapable(stubAvatar);
		avatarPositionedRenderable = new PositionedRenderable(avatarImage, avatarImageRect.left, avatarImageRect.top);
		dialogContainer.add(avatarPositionedRenderable);

		RectF countryFlagRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background, "profileCountryFlag");
		// Same reservation for the flag; setProfile falls back to this stub when the profile has
		// no country code.
		stubFlag = new BitmapableStub((int)(countryFlagRect.width() + 0.5f), (int)(countryFlagRect.height() + 0.5f));
		flagImage = textureAtlas.addBitmapable(stubFlag);
		dialogContainer.add(new PositionedRenderable(flagImage, countryFlagRect.left, countryFlagRect.top));

		Renderable chipsRenderable = params.addScaledResourceAndReturnPosition(R.raw.blue_chip, textureAtlas, null);
		RectF chipsRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background, "profileBankrollChip");
		dialogContainer.add(new PositionedRenderable(chipsRenderable, chipsRect.left, chipsRect.top));

		GfxRuntimeParams.BitmapableTextResult bankrollResult;
		bankrollResult = params.createPositionedBitmapableTextRenderable(context, textureAtlas, R.raw.generic_dialog_background, "profileBankroll", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
		bankrollText = bankrollResult.bitmapableText;
		bankrollText.setAutoFit(true);
		bankrollText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.RIGHT);
		bankrollText.setVerticalAlignment(BitmapableText.VerticalAlignment.CENTER);
		dialogContainer.add(bankrollResult.positionedRenderable);

		GfxRuntimeParams.BitmapableTextResult nameTextResult = params.createPositionedBitmapableTextRenderable(context, textureAtlas, R.raw.generic_dialog_background, "profileName", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
		nameText = nameTextResult.bitmapableText;
		nameText.setAutoFit(true);
		nameText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
		dialogContainer.add(nameTextResult.positionedRenderable);

		GfxRuntimeParams.BitmapableTextResult addRemoveLabelResult = params.createPositionedBitmapableTextRenderable(context, textureAtlas, R.raw.generic_dialog_background, "friendButtonLabel", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
		addRemoveFriendLabel = addRemoveLabelResult.bitmapableText;
		addRemoveFriendLabel.setAutoFit(true);
		addRemoveFriendLabel.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
		dialogContainer.add(addRemoveLabelResult.positionedRenderable);
		addFriendLabelString = context.getString(R.string.friend_request_add_friend_label);
		removeFriendLabelString = context.getString(R.string.friend_request_remove_friend_label);

		// Add, remove and edit buttons all sit in the addRemoveFriendButton slot; hideAllButtons
		// plus the branches in setProfile let at most one of the three be visible.
		addFriendButton = params.addScaledAndPositionedButtonSprite(R.raw.add_friend_button, textureAtlas);
		RectF addRemoveFriendButtonRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background, "addRemoveFriendButton");
		addFriendButton.setPosition(addRemoveFriendButtonRect.left, addRemoveFriendButtonRect.top);
		addFriendButton.setSelectSound(selectSound);
		addFriendButton.setOnClick(new Runnable() {
			public void run() {
				// onAddFriend is read at click time, so setOnAddFriend can be called at any point;
				// a null handler makes the click do nothing.
				if (onAddFriend != null) {
					onAddFriend.run();
				}
			}
		});
		dialogContainer.add(addFriendButton);

		removeFriendButton = params.addScaledAndPositionedButtonSprite(R.raw.remove_friend_button, textureAtlas);
		removeFriendButton.setPosition(addRemoveFriendButtonRect.left, addRemoveFriendButtonRect.top);
		removeFriendButton.setSelectSound(selectSound);
		removeFriendButton.setOnClick(new Runnable() {
			public void run() {
				onRemoveFriend();
			}
		});
		dialogContainer.add(removeFriendButton);

		editProfileButton = params.addScaledAndPositionedButtonSprite(R.raw.edit_button, textureAtlas);
		editProfileButton.setPosition(addRemoveFriendButtonRect.left, addRemoveFriendButtonRect.top);
		editProfileButton.setSelectSound(selectSound);
		editProfileButton.setOnClick(new Runnable() {
			public void run() {
				ProfileDialog.this.analytics.sendEvent("UI", "editProfileButtonClick", null, null);
				// The edit button only becomes visible in setProfile after profile has been
				// stored, so this passes the profile currently shown.
				editProfileDialog.show(getParentLayer(), profile);
			}
		});
		dialogContainer.add(editProfileButton);

		addChipsButton = params.addScaledAndPositionedButtonSprite(R.raw.add_chips_button_smaller, textureAtlas);
		addChipsButton.setSelectSound(selectSound);
		addChipsButton.setOnClick(new Runnable() {
			public void run() {
				ProfileDialog.this.analytics.sendEvent("UI", "viewProfileAddChipsButtonClick", null, null);
				getChipsDialog.show(getParentLayer());
			}
		});
		dialogContainer.add(addChipsButton);

		chatUnmutedButton = params.addScaledAndPositionedButtonSprite(R.raw.chat_unmuted_button, textureAtlas);
		chatMutedButton = params.addScaledAndPositionedButtonSprite(R.raw.chat_muted_button, textureAtlas);
		Runnable chatMuteButtonOnClick = new Runnable() {
			@Override
			public void run() {
				ProfileDialog.this.analytics.sendEvent("UI", "viewProfileChatMuteButtonClick", null, null);
				onChatMuteToggle();
			}
		};
		chatUnmutedButton.setSelectSound(selectSound);
		chatMutedButton.setSelectSound(selectSound);
		chatUnmutedButton.setOnClick(chatMuteButtonOnClick);
		// Both mute buttons reuse the add-chips position; configureChatMuteButton keeps at most
		// one of them visible.
		chatUnmutedButton.setPosition(addChipsButton.getX(), addChipsButton.getY());
		dialogContainer.add(chatUnmutedButton);
		chatMutedButton.setOnClick(chatMuteButtonOnClick);
		chatMutedButton.setPosition(addChipsButton.getX(), addChipsButton.getY());
		dialogContainer.add(chatMutedButton);

		// Alternating row colours, chosen in ProfileListItem.setInfo by the parity of the row
		// index.
		evenBkgColor = context.getResources().getColor(R.color.profile_list_cell_even_bkg_color);
		oddBkgColor = context.getResources().getColor(R.color.profile_list_cell_odd_bkg_color);

		RectF profileListAreaRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background, "profileListArea");
		ProfileListItem listItemSample = new ProfileListItem(context, params, textureAtlas);
		// One row more than the area holds whole: with an area 300 high and rows 100 high this
		// gives ceil(3) + 1 = 4, and a list scrolled by 50 shows parts of four rows.
		int numViewableItems = 1 + (int)Math.ceil(profileListAreaRect.height() / listItemSample.getBounds().height());
		viewableItems = new ProfileListItem[numViewableItems];
		// The sample row, built only to measure a row's height, becomes the first pool member;
		// getItemHeight also reads its bounds.
		viewableItems[0] = listItemSample;
		for (int idx = 1; idx < viewableItems.length; ++idx) {
			viewableItems[idx] = new ProfileListItem(context, params, textureAtlas);
		}
		// Must follow the pool fill, since the ItemProvider constructor copies viewableItems into
		// its free list.
		itemProvider = new ItemProvider();
		scrollableList = new ScrollableList(profileListAreaRect.width(), profileListAreaRect.height());
		scrollableList.setListItemProvider(itemProvider);
		dialogContainer.add(new PositionedRenderable(scrollableList, profileListAreaRect.left, profileListAreaRect.top));

		for (int idx = 0; idx < cardRects.length; ++idx) {
			cardRects[idx] = params.getContainerRectXYWHParam(R.raw.profile_list_item_stub, "card" + (idx + 1));
		}
		// The height of the As up-card serves as the reference for every card: a slot 40 high and
		// a card 80 high give a scale of 0.5.
		cardScale = cardRects[0].height() / cardFactory.getUpCardRenderable(Card.valueOf("As")).getBounds().height();

		setSeatIdx(-1);
	}

	public PositionedRenderable getAvatarPositionedRenderable() {
		return avatarPositionedRenderable;
	}

	public ScrollableList getScrollableList() {
		return scrollableList;
	}

	public ButtonSprite getEditProfileButton() {
		return editProfileButton;
	}

	public EditProfileDialog getEditProfileDialog() {
		return editProfileDialog;
	}

	private Runnable onAddFriend;
	public void setOnAddFriend(Runnable onAddFriend) {
		this.onAddFriend = onAddFriend;
	}

	/**
	 * The dialog is hidden first, which also runs onHide, so it closes even when friendId is -1
	 * and there is nothing to remove.
	 */
	private void onRemoveFriend() {
		hide(getParentLayer());
		if (friendId == -1) {
			return;
		}
		PokerApp.getController().removeFriend(friendId);
	}

	public int getSeatIdx() {
		return seatIdx;
	}

	public void setSeatIdx(int seatIdx) {
		this.seatIdx = seatIdx;
	}

	public long getFriendId() {
		return friendId;
	}

	/**
	 * Responses can arrive after the dialog was reopened for someone else: after show(layer,
	 * PLAYER, 42), a response whose request carried playerId 17 fails every clause and is ignored.
	 * SELF matches only a request with neither id set.
	 */
	public void setProfile(PokerProtobuf.ProfileResponse profile, boolean isOwnProfile) {
		PokerProtobuf.ProfileRequest profileRequest = profile.getOriginalRequest();
		boolean profileIsForValidDialog =
				(expectedType == Type.FRIEND && profileRequest.hasFriendId() && profileRequest.getFriendId() == expectedProfileId)
				|| (expectedType == Type.PLAYER && profileRequest.hasPlayerId() && profileRequest.getPlayerId() == expectedProfileId)
				|| (expectedType == Type.SELF && !profileRequest.hasPlayerId() && !profileRequest.hasFriendId());
		if (!profileIsForValidDialog) {
			// ignore
			return;
		}
		this.profile = profile;
		// Cleared so that a friend id from an earlier profile cannot feed the remove action.
		friendId = -1;

		hideAllButtons();

		// Without avatar info, the stub placed by show() stays in the avatar slot.
		if (profile.hasAvatarInfo()) {
			avatarFactory.setAvatar(profile.getAvatarInfo(), avatarImage);
		}
		nameText.setText(profile.hasNickName() ? profile.getNickName() : "");
		bankrollText.setText(ChipUtils.formatChips(profile.getBankroll()));

		if (profile.hasLocaleTag() && !profile.getLocaleTag().getCountryCode().isEmpty()) {
			countryFlagFactory.setFlag(profile.getLocaleTag().getCountryCode(), flagImage);
		} else {
			flagImage.setBitmapable(stubFlag);
		}
		// Branches are tried in order: own profile shows edit and add-chips; a request by friend
		// id shows remove with that id; a player who is already a friend shows remove with the
		// profile's friend id; any other request by player id shows add friend.
		if (isOwnProfile) {
			editProfileButton.setVisible(true);
			addChipsButton.setVisible(true);
		} else if (profileRequest.hasFriendId()) {
			friendId = profileRequest.getFriendId();
			enableRemoveButton();
		} else if (profile.hasPlayerFriendId()) {
			friendId = profile.getPlayerFriendId();
			enableRemoveButton();
		} else if (profileRequest.hasPlayerId()) {
			addFriendButton.setVisible(true);
			addRemoveFriendLabel.setText(addFriendLabelString);
		}
		// hideAllButtons has just hidden both mute buttons; this reshows the one that matches the
		// last stored isChatMuted.
		if (expectedType == Type.PLAYER) {
			configureChatMuteButton();
		}
		// A short-form response updates only the header; the list rows are neither rebuilt nor
		// refreshed.
		if (profileRequest.getShortForm()) {
			return;
		}

		listItems.clear();

		addListItem(R.string.profile_level_label, R.string.profile_level_value_fmt, profile.getLevel());
		addListItem(R.string.profile_xp_label,
				profile.getIsAIUser() ? R.string.profile_xp_value_fmt_alt : R.string.profile_xp_value_fmt,
				profile.getExperiencePoints(), profile.getExperiencePointsNeededForNextLevel());
		addListItem(R.string.profile_num_hands_played_label, R.string.profile_num_hands_played_value_fmt, profile.getNumHandsPlayed());
		// A value of 0 or less leaves out the last-seen row. An elapsed 190,800,000 ms (53 hours)
		// gives numDays 2 and numHrs 53 % 24 = 5.
		if (profile.getLastSeenAtMillisUTC() > 0) {
			long timeSinceLastSeenMillis = System.currentTimeMillis() - profile.getLastSeenAtMillisUTC();
			long numDays = timeSinceLastSeenMillis / MILLIS_IN_DAY;
			long numHrs = (timeSinceLastSeenMillis / MILLIS_IN_HOUR) % 24;
			addListItem(R.string.profile_last_seen_label, R.string.profile_last_seen_value_fmt, numDays, numHrs);
		}
		if (profile.hasLocaleTag()) {
			// Upper-cased so Locale gets the usual region form; getDisplayCountry returns the
			// country name in the device's default locale, and the row has an empty value.
			String countryCode = profile.getLocaleTag().getCountryCode().toUpperCase(Locale.US);
			if (!countryCode.isEmpty()) {
				String countryName = new Locale("", countryCode).getDisplayCountry();
				String labelString = MessageFormat.format(context.getString(R.string.profile_country_label_fmt), countryName);
				listItems.add(new ProfileListInfo(labelString, ""));
			}
		}

		// Only a hand of exactly five cards gets a row; its cards are sorted highest rank first
		// and drawn by ProfileListItem instead of a value string.
		if (profile.getBestHandCardsCount() == 5) {
			String bestHandLabelString = MessageFormat.format(context.getString(R.string.profile_best_hand_label_fmt), profile.getBestHandRankOrdinalValue());
			ProfileListInfo listInfo = new ProfileListInfo(bestHandLabelString, "");
			listInfo.cards = new Card[5];
			for (int idx = 0; idx < 5; ++idx) {
				listInfo.cards[idx] = Card.valueOf(profile.getBestHandCards(idx));
			}
			Arrays.sort(listInfo.cards, CardDescendingComparator.INSTANCE);
			listItems.add(listInfo);
		}

		addListItem(R.string.profile_roi_label, R.string.profile_roi_value_fmt, profile.getReturnOnInvestment());
		addListItem(R.string.profile_net_profit_label, R.string.profile_net_profit_value_fmt, ChipUtils.formatChips(profile.getTotalNetProfit()));
		addListItem(R.string.profile_largest_amount_won_label, R.string.profile_largest_amount_won_value_fmt, ChipUtils.formatChips(profile.getLargestAmountWonInOneHand()));
		addListItem(R.string.profile_avg_winnings_label, R.string.profile_avg_winnings_value_fmt, ChipUtils.formatChips(profile.getAvgWinningsPerHand()));
		addListItem(R.string.profile_pct_hands_folded_preflop_label, R.string.profile_pct_hands_folded_preflop_value_fmt, profile.getPctHandsFoldedPreFlop());
		addListItem(R.string.profile_pct_hands_folded_flop_label, R.string.profile_pct_hands_folded_flop_value_fmt, profile.getPctHandsFoldedAtFlop());
		addListItem(R.string.profile_pct_hands_folded_turn_label, R.string.profile_pct_hands_folded_turn_value_fmt, profile.getPctHandsFoldedAtTurn());
		addListItem(R.string.profile_pct_hands_folded_river_label, R.string.profile_pct_hands_folded_river_value_fmt, profile.getPctHandsFoldedAtRiver());

		addListItem(R.string.profile_pct_raises_label, R.string.profile_pct_raises_value_fmt, profile.getPctRaises());

		// Dividing by 1000.0f yields a float for the format, so 2500 becomes 2.5.
		addListItem(R.string.profile_avg_turn_time_normal_label, R.string.profile_avg_turn_time_normal_value_fmt, profile.getAvgTimePerTurnAtNormalSpeed() / 1000.0f);
		addListItem(R.string.profile_avg_turn_time_fast_label, R.string.profile_avg_turn_time_fast_value_fmt, profile.getAvgTimePerTurnAtFastSpeed() / 1000.0f);

		// Each table is given as half the big blind and the big blind: a value of 200 is shown as
		// 100 and 200.
		addListItem(R.string.profile_largest_table_played_label, R.string.profile_largest_table_played_value_fmt,
				ChipUtils.formatChips(profile.getLargestTablePlayedBB() / 2), ChipUtils.formatChips(profile.getLargestTablePlayedBB()));
		addListItem(R.string.profile_most_freq_played_table_label, R.string.profile_most_freq_played_table_value_fmt,
				ChipUtils.formatChips(profile.getMostFrequentlyPlayedBB() / 2), ChipUtils.formatChips(profile.getMostFrequentlyPlayedBB()));

		addListItem(R.string.profile_sit_and_go_num_played_label, R.string.profile_sit_and_go_num_played_fmt, profile.getNumSitAndGoTournamentsPlayed());
		addListItem(R.string.profile_sit_and_go_total_winnings_label, R.string.profile_sit_and_go_total_winnings_fmt, ChipUtils.formatChips(profile.getTotalSitAndGoWinnings()));
		addListItem(R.string.profile_sit_and_go_num_in_money_label, R.string.profile_sit_and_go_num_in_money_fmt, profile.getNumSitAndGoTournamentsInMoney());
		addListItem(R.string.profile_sit_and_go_in_money_pct_label, R.string.profile_sit_and_go_in_money_pct_fmt, profile.getPctSitAndGoTournamentsInMoney());
		addListItem(R.string.profile_sit_and_go_num_won_label, R.string.profile_sit_and_go_num_won_fmt, profile.getNumSitAndGoTournamentsWon());
		addListItem(R.string.profile_sit_and_go_roi_label, R.string.profile_sit_and_go_roi_fmt, profile.getSitAndGoReturnOnInvestment());
		addListItem(R.string.profile_sit_and_go_net_profit_label, R.string.profile_sit_and_go_net_profit_fmt, ChipUtils.formatChips(profile.getSitAndGoNetProfit()));
		
		// Makes the list ask ItemProvider again for the rows it shows, so they reflect the rebuilt
		// listItems.
		scrollableList.refresh();
	}

	/**
	 * Label text is left alone; the callers set or clear addRemoveFriendLabel themselves.
	 */
	private void hideAllButtons() {
		addFriendButton.setVisible(false);
		removeFriendButton.setVisible(false);
		editProfileButton.setVisible(false);
		addChipsButton.setVisible(false);
		chatUnmutedButton.setVisible(false);
		chatMutedButton.setVisible(false);
	}

	/**
	 * Formats values with MessageFormat into the value string and pairs it with the label; a
	 * pattern that MessageFormat rejects is rethrown with the pattern in the message, so the
	 * faulty string resource can be found.
	 */
	private void addListItem(int labelResId, int valueFmtResId, Object... values) {
		String valueFormat = context.getString(valueFmtResId);
		try {
			String valueString = MessageFormat.format(valueFormat, values);
			listItems.add(new ProfileListInfo(context.getString(labelResId), valueString));
		}
		catch (IllegalArgumentException exc) {
			throw new IllegalArgumentException("format: " + valueFormat, exc);
		}
	}

	private void enableRemoveButton() {
		removeFriendButton.setVisible(true);
		addRemoveFriendLabel.setText(removeFriendLabelString);
	}

	/**
	 * Orders cards by descending rank index; cards of equal rank keep their input order, since
	 * Arrays.sort on objects is stable.
	 */
	private static final class CardDescendingComparator implements Comparator<Card> {
		static CardDescendingComparator INSTANCE = new CardDescendingComparator();
		@Override
		public int compare(Card lhs, Card rhs) {
			return rhs.getRankIdx() - lhs.getRankIdx();
		}
	}

	/**
	 * One row of the list; cards is non-null only for the best-hand row, and the country and
	 * best-hand rows carry an empty value.
	 */
	private static final class ProfileListInfo {
		String label;
		String value;
		Card[] cards;
		ProfileListInfo(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}
	/**
	 * A recyclable row sprite whose layer holds a background rectangle, label and value texts, and
	 * card sprites for the best-hand row.
	 */
	private final class ProfileListItem extends Sprite {
		private Sprite bkg;
		private GfxRuntimeParams.BitmapableTextResult labelTextResult;
		private GfxRuntimeParams.BitmapableTextResult valueTextResult;
		private Layer layer = new Layer(true);

		public ProfileListItem(Context context, GfxRuntimeParams gfxRuntimeParams, TextureAtlas textureAtlas) {
			RectF listItemRect = gfxRuntimeParams.getContainerRectXYWHParam(R.raw.profile_list_item_stub, "profileListItem");
			final int listItemWidth = Math.round(listItemRect.width());
			final int listItemHeight = Math.round(listItemRect.height());
			// These bounds give the row height that the list size calculation and getItemHeight
			// depend on.
			layer.setBounds(0, 0, listItemWidth, listItemHeight);
			bkg = new Sprite(new RectangleRenderable(listItemWidth, listItemHeight));

			labelTextResult = gfxRuntimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas, R.raw.profile_list_item_stub, "profileListItemLabel", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
			labelTextResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);

			valueTextResult = gfxRuntimeParams.createPositionedBitmapableTextRenderable(context, textureAtlas, R.raw.profile_list_item_stub, "profileListItemValue", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
			valueTextResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.RIGHT);

			setRenderable(layer);
		}

		/**
		 * Refills the row for listInfo at list position listItemIdx, choosing the stripe colour by
		 * its parity.
		 */
		private void setInfo(ProfileListInfo listInfo, int listItemIdx) {
			// A recycled row may still hold card sprites from a best-hand row, so the layer is
			// emptied and rebuilt each time.
			layer.removeAll();
			layer.add(bkg);
			layer.add(labelTextResult.positionedRenderable);
			layer.add(valueTextResult.positionedRenderable);

			labelTextResult.bitmapableText.setText(listInfo.label);
			valueTextResult.bitmapableText.setText(listInfo.value);

			bkg.setARGB(listItemIdx % 2 == 0 ? evenBkgColor : oddBkgColor);

			if (listInfo.cards != null) {
				for (int cardIdx = 0; cardIdx < 5; ++cardIdx) {
					// New card sprites are made on every call, each scaled about its top-left
					// corner by cardScale and placed in its slot.
					Sprite cardSprite = new Sprite(cardFactory.getUpCardRenderable(listInfo.cards[cardIdx]));
					cardSprite.setPosition(cardRects[cardIdx].left, cardRects[cardIdx].top);
					cardSprite.setScale(cardScale, cardScale, 0, 0);
					layer.add(cardSprite);
				}
			}
		}
	}
	
	/**
	 * Feeds rows to the ScrollableList from the fixed pool: getItem takes a sprite from the free
	 * list and fills it, releaseItem puts it back.
	 */
	private final class ItemProvider implements ScrollableList.ListItemProvider {
		List<ProfileListItem> unallocatedListItems = new LinkedList<ProfileListItem>();
		ItemProvider() {
			for (ProfileListItem listItem : viewableItems) {
				unallocatedListItems.add(listItem);
			}
		}

		@Override
		public PositionableRenderable getItem(int itemIdx) {
			// The list asked for more rows at once than the pool holds.
			if (unallocatedListItems.isEmpty()) {
				throw new IllegalStateException("Used more slots than released.");
			}
			// The index must refer to an existing row in listItems.
			if ((itemIdx < 0) || (itemIdx >= listItems.size())) {
				throw new IllegalStateException("itemIdx=" + itemIdx + " out of range, max is " + (listItems.size() - 1));
			}
			ProfileListItem listItem = unallocatedListItems.remove(0);
			listItem.setInfo(listItems.get(itemIdx), itemIdx);
			return listItem;
		}

		@Override
		public float getItemHeight() {
			// All rows share the height of the first pool item.
			return viewableItems[0].getBounds().height();
		}

		@Override
		public int getNumItems() {
			return listItems.size();
		}

		@Override
		public void releaseItem(int itemIdx, PositionableRenderable itemRenderable) {
			// The index is not used; the sprite simply goes back into the free list for reuse.
			unallocatedListItems.add((ProfileListItem)itemRenderable);
		}
	}

	/**
	 * Until the first show() call the dialog expects the player's own profile, with no id.
	 */
	private long expectedProfileId = -1;
	private Type expectedType = Type.SELF;

	private Runnable onHide;
	public void setOnHide(Runnable onHide) {
		this.onHide = onHide;
	}

	/**
	 * Overridden to throw, so that every opening records a type and id for setProfile to check
	 * against.
	 */
	public void show(Layer parentLayer) {
		throw new RuntimeException("Call show with other parameters");
	}

	/**
	 * Call order matters: show() clears onHide, so setOnHide has to be called after it. It also
	 * clears rows, buttons, label, name and avatar until setProfile fills them in.
	 */
	public void show(Layer parentLayer, Type type, long playerId) {
		super.show(parentLayer);
		listItems.clear();
		expectedType = type;
		expectedProfileId = playerId;
		onHide = null;
		friendId = -1;
		hideAllButtons();
		addRemoveFriendLabel.setText("");
		nameText.setText("");
		avatarImage.setBitmapable(stubAvatar);
		// Each opening starts at the top of the list.
		scrollableList.resetToTop();
	}

	@Override
	public void hide(Layer parentLayer) {
		super.hide(parentLayer);
		// Runs after the base hide, so onHide sees seatIdx already reset to -1.
		setSeatIdx(-1);
		if (onHide != null) {
			onHide.run();
		}
	}

	/**
	 * Stores the listener and shows the matching mute button whatever the expected type is.
	 */
	public void setPlayerChatMuted(boolean mute, ChatMuteListener chatMuteListener) {
		this.chatMuteListener = chatMuteListener;
		isChatMuted = mute;
		configureChatMuteButton();
	}

	/**
	 * Expects setPlayerChatMuted to have supplied a listener; it reports the id given to show(),
	 * not a friend id.
	 */
	private void onChatMuteToggle() {
		isChatMuted = !isChatMuted;
		configureChatMuteButton();
		chatMuteListener.onChatMuteChange(expectedProfileId, isChatMuted);
	}

	private void configureChatMuteButton() {
		chatUnmutedButton.setVisible(!isChatMuted);
		chatMutedButton.setVisible(isChatMuted);
	}
}
