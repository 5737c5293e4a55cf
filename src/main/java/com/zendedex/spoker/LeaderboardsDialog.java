/*
 * Displays server leaderboards in a modal dialog that can show the rank, country flag, name and
 * value of each entry. Three buttons cycle through the boards and the two optional selection
 * groups of the current board. Each button press or call to show clears the list and records a
 * request time. update then sends one request once that time is 300 ms old. setLeaderboard loads
 * the response rows into a scrolling list, which recycles a fixed pool of row sprites through
 * ItemProvider. setLeaderboardDefinitions must run before the dialog can be shown, since show
 * refuses to open while the definitions are null.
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
import com.valvirel.android.kage.renderable.PositionableRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.renderable.ScrollableList;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LeaderboardsDialog extends BaseModalDialog {
    /**
     * Each button press resets the request timestamp, so rapid presses send only one request, 300
     * ms after the last press. For example, presses at 1000 and 1200 ms send a single request at
     * 1500 ms or later.
     */
    private static final long REQUEST_THROTTLE_DELAY_MILLIS = 300L;

    /**
     * Taken from each response and applied to the value column of every row, including the header,
     * the next time that row's setInfo runs.
     */
    private BitmapableText.HorizontalAlignment valueAlignment = BitmapableText.HorizontalAlignment.LEFT;
    private CountryFlagFactory countryFlagFactory;

    /**
     * Read by index by ItemProvider. It is emptied whenever a new request is scheduled and
     * refilled from each response.
     */
    private List<PokerProtobuf.LeaderBoardEntry> boardEntries = new LinkedList<>();
    private PokerProtobuf.LeaderBoardDefinitions boardDefinitions = null;
    /**
     * Index into boardDefinitions' board list, not a board id. The two group indices below index
     * into the current board's selection groups.
     */
    private int selectedBoardIdx = 0;
    private int group1SelectedIdx = 0;
    private int group2SelectedIdx = 0;
    private ScrollableList scrollableList;
    private ButtonSprite boardSelectorButton, group1SelectorButton, group2SelectorButton;
    private GfxRuntimeParams.BitmapableTextResult boardSelectorButtonTextResult;
    private GfxRuntimeParams.BitmapableTextResult group1SelectorButtonTextResult;
    private GfxRuntimeParams.BitmapableTextResult group2SelectorButtonTextResult;

    private BoardListItem headerItem;
    /**
     * Fixed pool of row sprites shared by the scrolling list. Rows are reused for different
     * entries as the list scrolls.
     */
    private BoardListItem[] viewableItems;
    private ItemProvider itemProvider;
    
    private int evenBkgColor, oddBkgColor, highlightedBkgColor, headerBkgColor;
    private Analytics analytics;
    /**
     * Zero means no request is pending. Otherwise it holds the wall-clock time of the latest
     * selection change.
     */
    private long newBoardRequestedAtMillis = 0L;
    
    /**
     * One leaderboard row made of a background rectangle, rank, flag, name and value. The header
     * reuses this class with the index -1.
     */
    private final class BoardListItem extends Sprite {
        private Layer layer = new Layer(true);
        private Sprite bkg;
        private GfxRuntimeParams.BitmapableTextResult rankTextResult;
        private BitmapableStub flagStub;
        private TextureAtlasImage flagImage;
        private Renderable flagRenderable;
        private GfxRuntimeParams.BitmapableTextResult nameTextResult;
        private GfxRuntimeParams.BitmapableTextResult valueTextResult;

        public BoardListItem(Context ctx, GfxRuntimeParams params, TextureAtlas atlas) {
            // The row size comes from the list-item layout stub, so every row, including the
            // header, has the same height.
            RectF itemRect = params.getContainerRectXYWHParam(R.raw.leaderboard_list_item_stub, "leaderboardListItem");
            int bkgWidth = Math.round(itemRect.width());
            int bkgHeight = Math.round(itemRect.height());

            layer.setBounds(0, 0, bkgWidth, bkgHeight);
            bkg = new Sprite(new RectangleRenderable(bkgWidth, bkgHeight));

            rankTextResult = params.createPositionedBitmapableTextRenderable(ctx, atlas, R.raw.leaderboard_list_item_stub,
                    "leaderboardListItemRankLabel", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
            rankTextResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.RIGHT);

            //
            // Country flag
            //

            RectF flagRect = params.getContainerRectXYWHParam(R.raw.leaderboard_list_item_stub, "leaderboardListItemCountryFlag");
            // A blank bitmap the size of the flag slot. It is registered in the atlas so the
            // slot's image can later be swapped to a real flag or back to this blank.
            flagStub = new BitmapableStub(Math.round(flagRect.width()), Math.round(flagRect.height()));
            flagImage = atlas.addBitmapable(flagStub);
            flagRenderable = new PositionedRenderable(flagImage, flagRect.left, flagRect.top);

            nameTextResult = params.createPositionedBitmapableTextRenderable(ctx, atlas, R.raw.leaderboard_list_item_stub,
                    "leaderboardListItemName", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
            nameTextResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);

            valueTextResult = params.createPositionedBitmapableTextRenderable(ctx, atlas, R.raw.leaderboard_list_item_stub,
                    "leaderboardListItemValue", R.color.dialog_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(), "");
            valueTextResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.RIGHT);

            setRenderable(layer);
        }
        /**
         * Rebuilds the row's children on every call. Without removeAll, a recycled row would keep
         * adding duplicate children. The background is added first so it draws beneath the text.
         */
        private void setInfo(PokerProtobuf.LeaderBoardEntry entry, int itemIdx) {
            layer.removeAll();
            layer.add(bkg);
            layer.add(rankTextResult.positionedRenderable);
            layer.add(flagRenderable);
            layer.add(nameTextResult.positionedRenderable);
            layer.add(valueTextResult.positionedRenderable);

            rankTextResult.bitmapableText.setText(entry.getRank());
            // Entries without a country code get the blank stub back. Otherwise a recycled row
            // would keep the previous entry's flag.
            if (entry.hasLocaleTag() && entry.getLocaleTag().hasCountryCode()) {
                String country = entry.getLocaleTag().getCountryCode();
                countryFlagFactory.setFlag(country, flagImage);
            } else {
                flagImage.setBitmapable(flagStub);
            }
            nameTextResult.bitmapableText.setText(entry.getLeaderName());
            valueTextResult.bitmapableText.setText(entry.getValue());

            valueTextResult.bitmapableText.setHorizontalAlignment(valueAlignment);

            // Colour is chosen by entry index rather than pool slot, so stripes stay fixed to
            // entries while scrolling. For example, entry 3 always gets the odd colour unless it
            // is highlighted, and -1 selects the header colour.
            if (itemIdx < 0) { // Header
                bkg.setARGB(headerBkgColor);
            } else if (entry.getIsHighlighted()) {
                bkg.setARGB(highlightedBkgColor);
            } else {
                bkg.setARGB((itemIdx % 2 == 0) ? evenBkgColor : oddBkgColor);
            }
        }
    }

    /**
     * Hands out rows from the pool. A row is taken when the list needs entry itemIdx and returned
     * on release.
     */
    private final class ItemProvider implements ScrollableList.ListItemProvider {
        List<BoardListItem> unallocatedListItems = new LinkedList<>();

        ItemProvider() {
            // Copies the pool, so viewableItems must be filled before this constructor runs.
            for (BoardListItem ldi : viewableItems) {
                unallocatedListItems.add(ldi);
            }
        }
        @Override
        public PositionableRenderable getItem(int itemIdx) {
            // Throws when every pooled row is in use. This means the list asked for more rows than
            // the pool size without releasing any.
            if (unallocatedListItems.isEmpty()) {
                throw new IllegalStateException("Used more slots than released.");
            }
            if (itemIdx < 0 || itemIdx >= boardEntries.size()) {
                throw new IllegalStateException("itemIdx=" + itemIdx +
                    " out of range, max is " + (boardEntries.size() - 1));
            }

            // Rows are taken from the front and returned to the back, so any free row can serve
            // any entry after setInfo refills it.
            BoardListItem item = unallocatedListItems.remove(0);
            item.setInfo(boardEntries.get(itemIdx), itemIdx);
            return item;
        }

        @Override
        public float getItemHeight() {
            // Every pooled row is built from the same layout stub, so the first row's height
            // stands for all of them.
            return viewableItems[0].getBounds().height();
        }

        @Override
        public int getNumItems() {
            return boardEntries.size();
        }

        @Override
        public void releaseItem(int itemIdx, PositionableRenderable positionableRenderable) {
            // Only rows handed out by getItem come back here, so the cast holds.
            unallocatedListItems.add((BoardListItem) positionableRenderable);
        }
    }

    public LeaderboardsDialog(Context ctx, GfxRuntimeParams params, TextureAtlas atlas, int screenWidth, int screenHeight,
                              Sound selectSound, Sound showDialogSound, Sound hideDialogSound,
                              CountryFlagFactory countryFlagFactory, Analytics analytics) {
        // The title comes from the leaderboards string resource. The two -1 arguments are passed
        // through to BaseModalDialog unchanged.
        super(ctx, params, atlas, screenWidth, screenHeight, R.raw.generic_dialog_background,
                R.string.leaderboards_dialog_title, -1, -1, selectSound, showDialogSound, hideDialogSound);
        this.analytics = analytics;
        this.countryFlagFactory = countryFlagFactory;

        //
        // The leaderboard board-selector button
        //

        boardSelectorButtonTextResult = new GfxRuntimeParams.BitmapableTextResult();
        // The label starts empty and is filled by setButtonsBasedOnSelections once definitions
        // arrive. All three buttons share one resource, so they have the same size.
        boardSelectorButton = params.addScaledAndPositionedButtonSpriteWithLabel(ctx, R.raw.leaderboard_selection_button,
                "", R.color.find_table_button_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(),
                atlas, boardSelectorButtonTextResult);
        boardSelectorButton.setSelectSound(selectSound);
        RectF boardSelectorRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background,
                "leaderboardBoardSelector");
        boardSelectorButton.setPosition(boardSelectorRect.left, boardSelectorRect.top);
        dialogContainer.add(boardSelectorButton);

        boardSelectorButton.setOnClick(new Runnable() {
            public void run() {
                toggleBoardSelection();
            }
        });

        //
        // Selection-1 button
        //

        group1SelectorButtonTextResult = new GfxRuntimeParams.BitmapableTextResult();
        group1SelectorButton = params.addScaledAndPositionedButtonSpriteWithLabel(ctx, R.raw.leaderboard_selection_button,
                "", R.color.find_table_button_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(),
                atlas, group1SelectorButtonTextResult);
        group1SelectorButton.setSelectSound(selectSound);
        RectF group1SelectorRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background,
                "leaderboardSelection1Selector");
        group1SelectorButton.setPosition(group1SelectorRect.left, group1SelectorRect.top);
        dialogContainer.add(group1SelectorButton);

        group1SelectorButton.setOnClick(new Runnable() {
            public void run() {
                toggleGroup1Selection();
            }
        });

        //
        // Selection-2 button
        //

        group2SelectorButtonTextResult = new GfxRuntimeParams.BitmapableTextResult();
        group2SelectorButton = params.addScaledAndPositionedButtonSpriteWithLabel(ctx, R.raw.leaderboard_selection_button,
                "", R.color.find_table_button_label_color, TypefaceFactory.getInstance().getTextLabelTypeface(),
                atlas, group2SelectorButtonTextResult);
        group2SelectorButton.setSelectSound(selectSound);
        RectF group2SelectorRect = params.getContainerRectXYWHParam(R.raw.generic_dialog_background,
                "leaderboardSelection2Selector");
        group2SelectorButton.setPosition(group2SelectorRect.left, group2SelectorRect.top);
        dialogContainer.add(group2SelectorButton);
        group2SelectorButton.setOnClick(new Runnable() {
            public void run() {
                toggleGroup2Selection();
            }
        });

        //
        // The list of leaderboard rows
        //

        evenBkgColor = ctx.getResources().getColor(R.color.profile_list_cell_even_bkg_color);
        oddBkgColor = ctx.getResources().getColor(R.color.profile_list_cell_odd_bkg_color);
        // Highlighted rows and the header read the same colour resource.
        highlightedBkgColor = ctx.getResources().getColor(R.color.settings_list_cell_heading_bkg_color);
        headerBkgColor = ctx.getResources().getColor(R.color.settings_list_cell_heading_bkg_color);

        RectF listAreaRect = params.getContainerRectXYWHParam(
                R.raw.generic_dialog_background, "leaderboardListArea");
        headerItem = new BoardListItem(ctx, params, atlas);
        Rect headerBounds = headerItem.getBounds();
        // The header sits at the top of the list area, outside the scrolling list, so it stays in
        // place while rows scroll.
        headerItem.setPosition(listAreaRect.left, listAreaRect.top);
        dialogContainer.add(headerItem);

        // Moving top down shrinks the RectF's height by the header height, so the scrolling list
        // fills only the area below the header.
        listAreaRect.top += headerBounds.height();

        BoardListItem boardListItem = new BoardListItem(ctx, params, atlas);

        // Be absolutely sure that that entire scrolling area is covered with list-item cells.
        int numViewableCells = (int) (Math.ceil(listAreaRect.height() / (float) headerBounds.height()));
        // The header height stands in for the row height. For example, a 500-pixel list with
        // 60-pixel rows gives ceil(8.33) = 9 cells, and the two extra rows cover partly visible
        // rows at both edges while scrolling, giving 11 pooled rows.
        viewableItems = new BoardListItem[numViewableCells + 2];
        viewableItems[0] = boardListItem;
        for (int idx = 1; idx < viewableItems.length; idx++) {
            viewableItems[idx] = new BoardListItem(ctx, params, atlas);
        }
        // Must follow the loop above, because ItemProvider copies viewableItems when it is
        // constructed.
        itemProvider = new ItemProvider();
        scrollableList = new ScrollableList(listAreaRect.width(), listAreaRect.height());
        scrollableList.setListItemProvider(itemProvider);

        dialogContainer.add(new PositionedRenderable(scrollableList, listAreaRect.left, listAreaRect.top));
    }
    /**
     * Wraps to the first board after the last. Group indices reset to 0 because the new board may
     * have fewer selections than the old one.
     */
    private void toggleBoardSelection() {
        selectedBoardIdx++;
        if (selectedBoardIdx >= boardDefinitions.getBoardsCount()) {
            selectedBoardIdx = 0;
        }
        group1SelectedIdx = 0;
        group2SelectedIdx = 0;
        setButtonsBasedOnSelections();
        requestBoardBasedOnSelections();
    }
    private void toggleGroup1Selection() {
        group1SelectedIdx++;
        // Wraps back to 0. A board with no group-1 selections has its button hidden, so this path
        // needs at least one selection.
        if (group1SelectedIdx >= boardDefinitions.getBoards(selectedBoardIdx).getSelectionGroup1Count()) {
            group1SelectedIdx = 0;
        }
        setButtonsBasedOnSelections();
        requestBoardBasedOnSelections();
    }
    private void toggleGroup2Selection() {
        group2SelectedIdx++;
        if (group2SelectedIdx >= boardDefinitions.getBoards(selectedBoardIdx).getSelectionGroup2Count()) {
            group2SelectedIdx = 0;
        }
        setButtonsBasedOnSelections();
        requestBoardBasedOnSelections();
    }

    /**
     * Buttons for empty groups are hidden rather than labelled, since reading a selection from an
     * empty protobuf list would throw.
     */
    private void setButtonsBasedOnSelections() {
        //
        // Set the text on the 3 selection buttons.
        //
        PokerProtobuf.LeaderBoardDefinition board = boardDefinitions.getBoards(selectedBoardIdx);
        boardSelectorButtonTextResult.bitmapableText.setText(board.getName());
        if (board.getSelectionGroup1Count() == 0) {
            group1SelectorButton.setVisible(false);
        } else {
            group1SelectorButton.setVisible(true);
            group1SelectorButtonTextResult.bitmapableText.setText(board.getSelectionGroup1(
                group1SelectedIdx).getName());
        }
        if (board.getSelectionGroup2Count() == 0) {
            group2SelectorButton.setVisible(false);
        } else {
            group2SelectorButton.setVisible(true);
            group2SelectorButtonTextResult.bitmapableText.setText(board.getSelectionGroup2(
                group2SelectedIdx).getName());
        }
    }

    /**
     * Starts on the definitions' default board, falling back to index 0 if that id is absent. It
     * then sizes the button text and clears any displayed rows.
     */
    public void setLeaderboardDefinitions(PokerProtobuf.LeaderBoardDefinitions defs) {
        boardDefinitions = defs;

        selectedBoardIdx = findBoardDefinitionIdxForId(defs.getDefaultLeaderboardId());
        group1SelectedIdx = 0;
        group2SelectedIdx = 0;

        //
        // Autofit the 3 selection buttons
        //

        BitmapableText boardSelector = boardSelectorButtonTextResult.bitmapableText;
        BitmapableText group1Selector = group1SelectorButtonTextResult.bitmapableText;

        // Measures every board name and every selection name and keeps the smallest auto-fitted
        // size. All three buttons then share one font size that fits the longest label.
        float smallestSize = Float.MAX_VALUE;
        float size;
        for (PokerProtobuf.LeaderBoardDefinition boardDef : defs.getBoardsList()) {
            // Auto-fit is switched on only for the measurement and off again, so later setText
            // calls keep the fixed size chosen below.
            boardSelector.setAutoFit(true);
            boardSelector.setText(boardDef.getName());
            boardSelector.recalc();
            size = boardSelector.getTextSize();
            boardSelector.setAutoFit(false);
            if (size < smallestSize) {
                smallestSize = size;
            }

            List<PokerProtobuf.LeaderBoardSelection> selections = new ArrayList<>(boardDef.getSelectionGroup1List());
            selections.addAll(boardDef.getSelectionGroup2List());

            // The group-1 label measures the names of both groups, which works because all three
            // buttons share the same button resource.
            for (PokerProtobuf.LeaderBoardSelection selection : selections) {
                group1Selector.setAutoFit(true);
                group1Selector.setText(selection.getName());
                group1Selector.recalc();
                size = group1Selector.getTextSize();
                group1Selector.setAutoFit(false);
                if (size < smallestSize) {
                    smallestSize = size;
                }
            }
        }

        boardSelector.setTextSize(smallestSize);
        group1SelectorButtonTextResult.bitmapableText.setTextSize(smallestSize);
        group2SelectorButtonTextResult.bitmapableText.setTextSize(smallestSize);

        // Labels are set only after the final size is applied, since the measuring loop left other
        // names in the labels.
        setButtonsBasedOnSelections();

        clearBoard();
    }
    /**
     * Returns the list position of the board with this id. An unknown id falls back to 0, the
     * first board.
     */
    private int findBoardDefinitionIdxForId(int id) {
        List<PokerProtobuf.LeaderBoardDefinition> defsList = boardDefinitions.getBoardsList();
        for (int idx = 0; idx < defsList.size(); idx++) {
            PokerProtobuf.LeaderBoardDefinition d = defsList.get(idx);
            if (d.getId() == id) {
                return idx;
            }
        }
        return 0;
    }
    /**
     * Same lookup for a selection group. An unknown id or an empty list yields 0, and an empty
     * group's button is hidden anyway.
     */
    private int findGroupIdxForId(List<PokerProtobuf.LeaderBoardSelection> selectionList, int id) {
        for (int idx = 0; idx < selectionList.size(); idx++) {
            PokerProtobuf.LeaderBoardSelection s = selectionList.get(idx);
            if (s.getId() == id) {
                return idx;
            }
        }
        return 0;
    }
    /**
     * Selection indices are resynced from the request echoed in the response, so the button labels
     * describe the rows shown. A request still pending from a newer press is not cancelled, so
     * update sends it afterward.
     */
    public void setLeaderboard(PokerProtobuf.LeaderBoardResponse resp) {
        PokerProtobuf.LeaderBoardRequest req = resp.getRequest();
        selectedBoardIdx = findBoardDefinitionIdxForId(req.getLeaderboardId());
        PokerProtobuf.LeaderBoardDefinition curBoard = boardDefinitions.getBoards(selectedBoardIdx);
        group1SelectedIdx = findGroupIdxForId(curBoard.getSelectionGroup1List(), req.getSelectionId1());
        group2SelectedIdx = findGroupIdxForId(curBoard.getSelectionGroup2List(), req.getSelectionId2());

        // Maps the enum's wire number. Any other number leaves the previous alignment in place.
        switch (resp.getValueAlignment().getNumber()) {
            case 0:
                valueAlignment = BitmapableText.HorizontalAlignment.LEFT;
                break;
            case 1:
                valueAlignment = BitmapableText.HorizontalAlignment.CENTER;
                break;
            case 2:
                valueAlignment = BitmapableText.HorizontalAlignment.RIGHT;
                break;
        }

        setButtonsBasedOnSelections();

        setHeader(resp.getRankColumnName(), resp.getLeaderColumnName(), resp.getValueColumnName());

        // The rows are replaced before resetToTop and refresh, so the list rebuilds its visible
        // rows from the new entries.
        boardEntries.clear();
        boardEntries.addAll(resp.getEntriesList());

        scrollableList.resetToTop();
        scrollableList.refresh();
    }
    private void clearHeader() {
        setHeader("", "", "");
    }
    /**
     * The header is drawn from a synthetic entry with index -1. It therefore gets the header
     * colour and, having no locale tag, the blank flag.
     */
    private void setHeader(String rank, String name, String value) {
        headerItem.setInfo(PokerProtobuf.LeaderBoardEntry.newBuilder()
                .setRank(rank).setLeaderName(name).setValue(value).build(), -1);
    }
    /**
     * Sets the leaderboard id and group selection ids that will be used when the dialog is shown,
     * reflecting that request in the updated display. Once shown, user may use these selections and
     * they will be overwritten by user-selected leaderboard provided to the dialog.
     */
    public void setLeaderBoardSelectionIds(int leaderboardId, int groupId1, int groupId2) {
        // Ignored until definitions have arrived. Only the indices change here: show then
        // schedules a request for them, and the labels update in setLeaderboard.
        if (boardDefinitions == null) {
            return;
        }
        selectedBoardIdx = findBoardDefinitionIdxForId(leaderboardId);
        PokerProtobuf.LeaderBoardDefinition curBoard = boardDefinitions.getBoards(selectedBoardIdx);
        group1SelectedIdx = findGroupIdxForId(curBoard.getSelectionGroup1List(), groupId1);
        group2SelectedIdx = findGroupIdxForId(curBoard.getSelectionGroup2List(), groupId2);
    }

    /**
     * With no definitions, a message is shown and the dialog stays closed, which keeps the button
     * handlers and update from reading null definitions.
     */
    public void show(Layer parentLayer) {
        if (boardDefinitions == null) {
            PokerApp.getController().displayMessage(R.string.info_not_available_yet);
            return;
        }
        super.show(parentLayer);
        requestBoardBasedOnSelections();
    }
    /**
     * Does not send anything itself. It clears stale rows and stamps the time that update checks.
     */
    private void requestBoardBasedOnSelections() {
        clearBoard();
        newBoardRequestedAtMillis = System.currentTimeMillis();
    }

    /**
     * Each call sends at most one request. The stamp is zeroed before sending, so later calls
     * return early until another selection change.
     */
    public void update() {
        super.update();
        if (newBoardRequestedAtMillis == 0L) {
            return;
        }
        // For example, with a stamp of 1000, a call at 1250 returns and a call at 1310 sends.
        if (System.currentTimeMillis() - newBoardRequestedAtMillis < REQUEST_THROTTLE_DELAY_MILLIS) {
            return;
        }
        newBoardRequestedAtMillis = 0;
        PokerProtobuf.LeaderBoardDefinition board = boardDefinitions.getBoards(selectedBoardIdx);
        // Reports the viewed board id to analytics before the request is built.
        analytics.sendEvent("UI", "leaderboardView", "BoardId-" + board.getId(), null);
        PokerProtobuf.LeaderBoardRequest.Builder req = PokerProtobuf.LeaderBoardRequest.newBuilder().setLeaderboardId(board.getId());
        // Selection ids are set only for boards that have that group, so boards without groups
        // send the board id alone.
        if (board.getSelectionGroup1Count() > 0) {
            req.setSelectionId1(board.getSelectionGroup1(group1SelectedIdx).getId());
        }
        if (board.getSelectionGroup2Count() > 0) {
            req.setSelectionId2(board.getSelectionGroup2(group2SelectedIdx).getId());
        }
        PokerApp.getController().requestLeaderboard(req.build());
    }
    /**
     * Empties the rows and blanks the header so stale results are not shown while waiting for the
     * next response.
     */
    private void clearBoard() {
        boardEntries.clear();
        clearHeader();
        scrollableList.resetToTop();
    }
}
