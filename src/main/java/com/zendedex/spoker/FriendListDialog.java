/*
 * Shows the player's friends ranked by bankroll, or a friend news feed, in a modal dialog that
 * reuses a fixed pool of six row renderables through a ScrollableList. show() resets the dialog
 * and calls reload(), which asks the controller for friend IDs. setFriendIdList then creates a
 * placeholder slot for each ID and requests its profile, and handleProfile fills those slots in as
 * responses arrive. handleNewsFeed stores the feed, and the mode field decides whether
 * ItemProvider binds news items, plain profiles or invite rows. The news and chips buttons share
 * one position and their visibility is flipped together, so at most one is shown.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionableRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.ScrollableList;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.FilteredLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FriendListDialog extends BaseModalDialog {
    private static final String TAG = "FriendListDialog";

    private Layer dialogParentLayer;

    private ProfileDialog profileDialog;
    /**
     * Pool of six reusable rows, two more than the four rows the list's height is sized for;
     * ItemProvider hands them out and throws once all six are out without being released.
     */
    private FriendListItem[] viewableItems = new FriendListItem[6];
    private ScrollableList scrollableList;
    private ItemProvider itemProvider;

    private ButtonSprite newsButton;
    private ButtonSprite chipsButton;
    private ButtonSprite addFriendButton;
    private Sprite addFriendPointer;
    private Sprite messageSprite;
    private BitmapableText messageText;
    /**
     * Set from the last friend ID list and false until one arrives, so the empty-list check treats
     * "no list yet" the same as "no friends".
     */
    private boolean hasFriends;

    private List<FriendProfile> friendProfiles = new ArrayList<FriendProfile>();
    private List<PokerProtobuf.FriendNewsFeedItem> friendNewsFeedItems = new ArrayList<PokerProtobuf.FriendNewsFeedItem>();
    /**
     * Counts profile responses matched to a slot since the last re-sort; it is zeroed on each new
     * ID list and after each sort.
     */
    private int numProfilesReceived = 0;
    private Mode mode = Mode.Profiles;
    /**
     * True once a feed response has been stored; cleared on every show() so the feed is requested
     * again the next time news mode is entered.
     */
    private boolean loadedNews = false;
    private Analytics analytics;

    public Analytics getAnalytics() {
        return analytics;
    }

    /**
     * Linear search of the six pooled rows; when no row carries this ID, the first row is returned
     * instead of null.
     */
    public FriendListItem getFriendListItem(int friendId) {
        for (int i = 0; i < viewableItems.length; i++) {
            if (viewableItems[i].getFriendId() == friendId) {
                return viewableItems[i];
            }
        }
        return viewableItems[0];
    }

    public ButtonSprite getAddFriendButton() { return addFriendButton; }
    public ButtonSprite getNewsButton() { return newsButton; }

    public FriendListDialog(Context context,
                            GfxRuntimeParams params,
                            TextureAtlas atlas,
                            AvatarFactory avatarFactory,
                            int screenWidth,
                            int screenHeight,
                            ProfileDialog profileDialog,
                            Sound selectSound,
                            Sound showSnd,
                            Sound hideSnd,
                            Analytics analytics) {
        super(context, params, atlas, screenWidth, screenHeight, R.raw.generic_dialog_background,
                R.string.friend_list_dialog_title, -1, -1, selectSound, showSnd, hideSnd);
        this.profileDialog = profileDialog;
        this.analytics = analytics;

        // Create the viewable list items
        FriendListItem firstItem = null;
        // Row 0 is built with a null firstItem, and only after that is it captured, so rows 1 to 5
        // each receive a reference to row 0.
        for (int i = 0; i < viewableItems.length; i++) {
            viewableItems[i] = new FriendListItem(context, params, atlas, avatarFactory, selectSound, this, firstItem);
            if (i == 0) {
                firstItem = viewableItems[i];
            }
        }

        // Construct the ScrollableList
        RectF scrollableListRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background, "friendListArea");
        // Must follow the loop: the ItemProvider constructor copies viewableItems into its pool,
        // and getItemHeight reads row 0's bounds.
        itemProvider = new ItemProvider();
        // Four rows tall, e.g. an 80 px row gives a 320 px list; the width comes from the layout
        // rect instead.
        int scrollableListHeightPx = Math.round(NUM_VIEWABLE_ITEMS * itemProvider.getItemHeight());
        scrollableList = new ScrollableList(scrollableListRect.width(), scrollableListHeightPx);
        scrollableList.setListItemProvider(itemProvider);
        PositionedRenderable pr = new PositionedRenderable(scrollableList,
                scrollableListRect.left, scrollableListRect.top);
        dialogContainer.add(pr);

        addFriendButton = params.addScaledAndPositionedButtonSprite(R.raw.add_friend_button, atlas);
        RectF addFriendButtonArea = params.getContainerRectXYWHParam(R.raw.generic_dialog_background,
                "friendListAddFriendButton");
        addFriendButton.setPosition(addFriendButtonArea.left, addFriendButtonArea.top);
        addFriendButton.setSelectSound(selectSound);
        addFriendButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                analytics.sendEvent("UI", "friendListDialogAddFriendClick", null, null);
                onAddFriendClick();
            }
        });
        dialogContainer.add(addFriendButton);

        // News button, toggles between friends view and news view
        RectF newsButtonArea = params.getContainerRectXYWHParam(R.raw.generic_dialog_background,
                "friendListNewsButton");
        newsButton = params.addScaledAndPositionedButtonSprite(R.raw.hot_button, atlas);
        newsButton.setPosition(newsButtonArea.left, newsButtonArea.top);
        newsButton.setSelectSound(selectSound);
        newsButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                analytics.sendEvent("UI", "friendListDialogNewsToggleClick", null, null);
                toggleNewsList();
            }
        });
        dialogContainer.add(newsButton);

        // Placed on the same spot as the news button; toggleNewsList shows exactly one of the two.
        chipsButton = params.addScaledAndPositionedButtonSprite(R.raw.chip_button, atlas);
        chipsButton.setPosition(newsButtonArea.left, newsButtonArea.top);
        chipsButton.setSelectSound(selectSound);
        chipsButton.setOnClick(new Runnable() {
            @Override
            public void run() {
                analytics.sendEvent("UI", "friendListDialogLeadersToggleClick", null, null);
                toggleNewsList();
            }
        });
        dialogContainer.add(chipsButton);

        GfxRuntimeParams.BitmapableTextResult texMsgResult
                = params.createPositionedBitmapableTextRenderable(context, atlas,
                R.raw.generic_dialog_background, "friendListMessage", R.color.dialog_label_color,
                TypefaceFactory.getInstance().getTextLabelTypeface(), "");
        messageText = texMsgResult.bitmapableText;
        messageText.setAutoFit(true);
        messageText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
        messageSprite = new Sprite(texMsgResult.positionedRenderable.getDelegate());
        messageSprite.setPosition(texMsgResult.positionedRenderable.getX(),
                texMsgResult.positionedRenderable.getY());
        dialogContainer.add(messageSprite);

        addFriendPointer = params.addScaledAndPositionedSprite(R.raw.pointer_arrow, atlas);
        Rect arrowBounds = addFriendPointer.getBounds();
        Rect btnBounds = addFriendButton.getBounds();
        // Centers the arrow under the button, e.g. button left 100 and width 200 with a 40 px
        // arrow gives 100 + 80 = 180.
        int arrowLeft = btnBounds.left + ((btnBounds.width() - arrowBounds.width()) / 2);
        int arrowOffTop = btnBounds.bottom;
        // The lowered position is one button height below the button's bottom edge.
        int arrowOnTop = arrowOffTop + btnBounds.height();
        addFriendPointer.setPosition(arrowLeft, arrowOffTop);
        // Jumps the arrow down instantly (duration 0), bounces it back up to the button's bottom
        // over 600 ms, then waits 1000 ms.
        addFriendPointer.clearAndSetSpriteAction(new UpdatableActionBuilder(addFriendPointer, true)
                .moveTo(    arrowLeft, arrowOnTop,  0)
                .moveTo(    arrowLeft, arrowOffTop, 600, Linear.INSTANCE, Bounce.OUT)
                .delay(1000)
                .getAction());
        dialogContainer.add(addFriendPointer);
    }

    public void setFriendIdList(List<Long> friendIdList) {
        // Read before the slots are rebuilt; it drives setEmptyListMessageIfNeeded at the end.
        hasFriends = !friendIdList.isEmpty();
        // Clear data structures
        numProfilesReceived = 0;
        friendProfiles.clear();

        // Add friendProfile, placeholder, and request real profile
        for (Long friendId : friendIdList) {
            PokerApp.getController().requestFriendProfile(friendId, true);
            friendProfiles.add(new FriendProfile(friendId));
        }

        // Refresh so the list shows the new slot count before any profile has arrived.
        scrollableList.refresh();
        setEmptyListMessageIfNeeded();
    }

    /**
     * show() runs first because it resets mode, title and button visibility; calling it afterwards
     * would undo the invite title, the hidden news button and FriendInvite mode.
     */
    public void showForFriendInvite(Layer parentLayer) {
        show(parentLayer);
        setTitle(R.string.friend_list_dialog_invite_title);
        newsButton.setVisible(false);
        mode = Mode.FriendInvite;
    }

    @Override
    public void show(Layer parentLayer) {
        super.show(parentLayer);
        dialogParentLayer = parentLayer;
        // Each show() starts in Profiles mode with no news loaded and no slots; the list stays
        // empty until setFriendIdList answers reload().
        scrollableList.resetToTop();
        mode = Mode.Profiles;
        clearNewsFeed();
        chipsButton.setVisible(false);
        newsButton.setVisible(true);
        friendProfiles.clear();
        scrollableList.refresh();
        setTitle(R.string.friend_list_dialog_title);
        messageSprite.setVisible(false);
        // The message and pointer stay hidden until setEmptyListMessageIfNeeded decides after the
        // ID list arrives.
        addFriendPointer.setVisible(false);

        // Request whole friend list
        reload();
    }

    /**
     * show() has just set Profiles mode and cleared loadedNews, so this toggle always enters news
     * mode and requests the feed.
     */
    public void showNews(Layer popupLayer) {
        show(popupLayer);
        toggleNewsList();
    }

    private void clearNewsFeed() {
        loadedNews = false;
        friendNewsFeedItems = new ArrayList<PokerProtobuf.FriendNewsFeedItem>();
    }

    private void reload() {
        PokerApp.getController().requestFriendIdList();
    }

    private void toggleNewsList() {
        Mode newMode;
        // Any mode other than NewsList, including FriendInvite, switches to NewsList, and leaving
        // news always returns to Profiles.
        if (mode == Mode.NewsList) {
            newMode = Mode.Profiles;
        } else {
            newMode = Mode.NewsList;
        }
        mode = newMode;
        final boolean newsListMode = mode == Mode.NewsList;

        // The feed is requested only once per show(); later toggles reuse the stored items.
        if (newsListMode && !loadedNews) {
            PokerApp.getController().requestFriendNewsFeed();
        }

        chipsButton.setVisible(newsListMode); // When in news mode, allow link to go to friends
        newsButton.setVisible(!newsListMode); // When in friends mode, allow link to go to news

        // The row count and what each row binds both depend on mode, so the list is rebuilt and
        // scrolled back to the top.
        scrollableList.refresh();
        scrollableList.resetToTop();
        setEmptyListMessageIfNeeded();
    }

    /**
     * The news-empty message wins when the feed is loaded, the player has friends and the feed has
     * no items. Otherwise, having no friends shows the add-friends message with the pointer in any
     * mode. In every other case both are hidden.
     */
    private void setEmptyListMessageIfNeeded() {
        boolean wasEmpty = false;
        // Special case for news mode empty list
        if (mode == Mode.NewsList && loadedNews && hasFriends && friendNewsFeedItems.isEmpty()) {
            wasEmpty = true;
            addFriendPointer.setVisible(false);
            messageSprite.setVisible(true);
            messageText.setText(getContext().getString(R.string.no_friend_activity_msg));
        }

        // Empty friend list
        if (!wasEmpty && !hasFriends) {
            wasEmpty = true;
            addFriendPointer.setVisible(true);
            messageSprite.setVisible(true);
            messageText.setText(getContext().getString(R.string.friend_list_add_some_friends));
        }

        if (!wasEmpty) {
            addFriendPointer.setVisible(false);
            messageSprite.setVisible(false);
        }
    }

    public void handleProfile(PokerProtobuf.ProfileResponse profileResponse) {
        final PokerProtobuf.ProfileRequest originalRequest = profileResponse.getOriginalRequest();

        // Ignore guys who don't have ID's
        if (!originalRequest.hasFriendId()) {
            return;
        }

        // Check if this is the data for the current profile dialog
        profileDialog.setProfile(profileResponse, false);

        long friendId = originalRequest.getFriendId();
        boolean foundIt = false;
        for (int i = 0; i < friendProfiles.size(); i++) {
            FriendProfile friendProfile = friendProfiles.get(i);
            if (friendProfile.friendId == friendId) {
                foundIt = true;
                friendProfile.profile = profileResponse;

                // When received the minimum profiles expected, re-sort the list
                numProfilesReceived++;
                if (numProfilesReceived >= friendProfiles.size()) {
                    numProfilesReceived = 0;
                    sortFriendProfiles();
                }
                scrollableList.refresh();
                break;
            }
        }

        // The response is still kept by the profile dialog; only the list slot is missing.
        if (!foundIt) {
            FilteredLog.e(TAG, "Never found profile slot for friendId " + friendId);
        }
    }

    public void handleFriendRemoved() {
        // Re-request the friend list
        reload();
    }

    public void handleNewsFeed(PokerProtobuf.FriendNewsFeed friendNewsFeed) {
        // The whole list is replaced rather than appended to. loadedNews is set before the empty
        // check so the "no activity" message can appear.
        friendNewsFeedItems = friendNewsFeed.getItemsList();
        scrollableList.refresh();
        loadedNews = true;
        setEmptyListMessageIfNeeded();
    }

    private static final int NUM_VIEWABLE_ITEMS = 4;
    /**
     * Lends pooled rows to the ScrollableList: getItem takes the head of the pool and binds data
     * by the current mode, and releaseItem returns the row to the pool.
     */
    private final class ItemProvider implements ScrollableList.ListItemProvider {

        ItemProvider() {
            // Add the viewable items to the pool
            for (FriendListItem friendListItem : viewableItems) {
                unallocatedFriendListItems.add(friendListItem);
            }
        }

        List<FriendListItem> unallocatedFriendListItems = new LinkedList<FriendListItem>();
        @Override
        public PositionableRenderable getItem(int itemIdx) {
            // Every pooled row is currently lent out, meaning the list asked for more rows than it
            // released.
            if (unallocatedFriendListItems.isEmpty()) {
                throw new IllegalStateException("Used more slots than released.");
            }
            FriendListItem friendListItem = unallocatedFriendListItems.remove(0);

            // Bind a profile or news item
            int numItems = getNumItems();
            // An out-of-range index logs and returns a blank row; with zero items, index 0 logs
            // "max is -1".
            if (itemIdx >= 0 && itemIdx < numItems) {
                if (mode == Mode.NewsList) {
                    friendListItem.setFriendNewsFeedItem(friendNewsFeedItems.get(itemIdx));
                } else {
                    final PokerProtobuf.ProfileResponse resp = friendProfiles.get(itemIdx).profile;
                    // A null profile means the response for this slot has not arrived yet, so the
                    // row is shown blank.
                    if (resp == null) {
                        friendListItem.reset();
                    } else {
                        if (mode == Mode.Profiles) {
                            friendListItem.setProfile(resp);
                        } else if (mode == Mode.FriendInvite) {
                            friendListItem.setProfileForFriendInvite(resp);
                        }
                    }
                }
            } else {
                FilteredLog.e(TAG, "ItemProvider: itemIdx=" + itemIdx + " out of range, max is "
                        + (numItems - 1) );
                friendListItem.reset();
            }
            return friendListItem;
        }

        @Override
        public void releaseItem(int itemIdx, PositionableRenderable itemRenderable) {
            unallocatedFriendListItems.add((FriendListItem) itemRenderable);
        }

        @Override
        public float getItemHeight() {
            // Row 0's height is used for every row when sizing and scrolling the list.
            return viewableItems[0].getBounds().height();
        }

        @Override
        public int getNumItems() {
            if (mode == Mode.NewsList) {
                return friendNewsFeedItems.size();
            } else {
                return friendProfiles.size();
            }
        }
    }

    /**
     * One list slot: the friend ID known from the ID list, plus the profile response once it
     * arrives.
     */
    private static final class FriendProfile implements Comparable<FriendProfile> {
        long friendId;
        PokerProtobuf.ProfileResponse profile;

        FriendProfile(long friendId) {
            this.friendId = friendId;
        }

        @Override
        public int compareTo(FriendProfile another) {
            long invalue = 0;
            long outvalue = 0;

            if (profile != null && profile.hasBankroll()) {
                invalue = profile.getBankroll();
            }
            if (another.profile != null && another.profile.hasBankroll()) {
                outvalue = another.profile.getBankroll();
            }

            // Descending order by bankroll
            return ((Long) outvalue).compareTo(invalue);
        }
    }

    private void sortFriendProfiles() {
        // Collections.sort is stable, so friends with equal bankrolls keep their ID-list order.
        Collections.sort(friendProfiles);
    }

    private enum Mode {
        Profiles,
        NewsList,
        FriendInvite
    }

    /**
     * Uses the layer saved by the last show(), so show() must have run first; the full profile
     * request here is separate from the list's own requests.
     */
    public void showProfileDialogFor(long friendId) {
        profileDialog.show(dialogParentLayer, ProfileDialog.Type.FRIEND, friendId);
        PokerApp.getController().requestFriendProfile(friendId, false); // Request full profile
    }

    private void onAddFriendClick() {
        PokerApp.getController().addOfflineFriend();
    }
}
