/*
 * Modal dialog that lets the player edit a nickname, pick an avatar from a scrolling grid and
 * choose a country, then sends the result as a profile change request. The constructor lays out
 * the game-rendered parts (avatar preview, flag, buttons, avatar list) from named positions in the
 * dialog background resource. The nickname field is a native Android EditText that show adds and
 * hide removes on the UI thread. Avatar ids run from zero through the fixed avatars, plus one
 * extra id after them for the profile's default image URL when the profile has one; the list shows
 * five ids per row using a small recycled pool of row sprites. Choices are held in
 * selectedAvatarId and selectedCountryCode until save builds the request, and country picking uses
 * a platform AlertDialog whose result is handed back to the game update thread.
 */
package com.zendedex.spoker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.InputFilter;
import android.widget.EditText;

import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableStub;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.renderable.InvisibleRenderable;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionableRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.renderable.ScrollableList;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.sprite.TappableButtonSprite;
import com.valvirel.android.kage.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class EditProfileDialog extends BaseModalDialog {

  /**
   * Profile passed to the last show call; it supplies the nickname, the default image URL and the
   * avatar count, and is null until show is first called, which getNumAvatars checks.
   */
  private PokerProtobuf.ProfileResponse profile;
  /**
   * Nickname field rectangle in dialog coordinates; it is offset by the dialog container's
   * absolute position when the EditText is placed.
   */
  private RectF nameBounds;
  // Save button.
  private ButtonSprite confirmButton;
  private ButtonSprite changeCountryButton;
  // Nick name edit text.
  private EditText editText;
  /**
   * Blank bitmapable sized to the preview cell; it reserves atlas space that the avatar factory
   * fills.
   */
  private BitmapableStub stubAvatar;
  private TextureAtlasImage avatarImage;
  /**
   * Blank flag bitmapable; setCountry puts it back on flagImage when no country is selected.
   */
  private BitmapableStub stubFlag;
  private TextureAtlasImage flagImage;
  private AvatarFactory avatarFactory;
  private CountryFlagFactory countryFlagFactory;
  private Context context;
  // -1 if none is selected, 0 or positive otherwise.
  private int selectedAvatarId = -1;
  // ISO country code, ie. "BR" for Brazil. Null or empty if country is not selected.
  private String selectedCountryCode;
  // Dummy renderable which has same bounds as name edit text.
  // Used to write layout.
  private Renderable nameStubRenderable;

  // List item provider of the avatar list.
  private ItemProvider itemProvider;
  // Cached reference to the avatar list.
  private ScrollableList scrollableList;
  // Pool of list items: one more than fit on screen at a given time.
  private AvatarListItem[] viewableItems;
  // Background of a single list item.
  private int listItemBkgColor;
  /**
   * Avatars per list row; it drives both the row count in getNumItems and the id range each row
   * covers in setItem.
   */
  private static final int NUM_AVATARS_PER_ITEM = 5;

  private Analytics analytics;

  /**
   * Read only when the EditText is created, so it affects the next field built after it is set.
   */
  private boolean nameEditable = true;

  public EditProfileDialog(Context context, GfxRuntimeParams gfxParams, TextureAtlas textureAtlas,
      AvatarFactory avatarFactory, Renderable dialogBackground, int screenWidth, int screenHeight,
      Sound selectSound, Sound showSound, Sound hideSound, CountryFlagFactory countryFlagFactory,
      Analytics analytics) {
    // All positions below come from named parameters of the generic dialog background resource.
    super(context, gfxParams, textureAtlas, screenWidth, screenHeight, R.raw.generic_dialog_background,
        dialogBackground, R.string.edit_profile_title, -1, -1, selectSound, showSound, hideSound);
    this.context = context;
    this.avatarFactory = avatarFactory;
    this.countryFlagFactory = countryFlagFactory;
    this.analytics = analytics;

    // Render avatar background.
    Renderable avatarBackground = gfxParams.addScaledResourceAndReturnPosition(
        R.raw.avatar_background, textureAtlas, null);
    PointF p = gfxParams.getScaledPosition(R.raw.generic_dialog_background,
        "profileAvatarX", "profileAvatarY");
    dialogContainer.add(new PositionedRenderable(avatarBackground, p.x, p.y));

    // The avatar.
    RectF avatarBounds = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background,
        "profileAvatarImage");
    // Adding 0.5 before the int cast rounds the scaled size to the nearest pixel, so 63.6 becomes
    // 64 rather than 63.
    stubAvatar = new BitmapableStub(
        (int) (avatarBounds.width() + 0.5f),
        (int) (avatarBounds.height() + 0.5f));
    avatarImage = textureAtlas.addBitmapable(stubAvatar);
    dialogContainer.add(new PositionedRenderable(
        avatarImage, avatarBounds.left, avatarBounds.top));

    // Player's country flag.
    RectF countryFlagBounds = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background,
        "editProfileCountryFlag");
    stubFlag = new BitmapableStub(
        (int) (countryFlagBounds.width() + 0.5f),
        (int) (countryFlagBounds.height() + 0.5f));
    flagImage = textureAtlas.addBitmapable(stubFlag);
    dialogContainer.add(new PositionedRenderable(
        flagImage, countryFlagBounds.left, countryFlagBounds.top));

    // Button "Change Country".
    changeCountryButton = gfxParams.addScaledAndPositionedButtonSprite(
        R.raw.change_country_button, textureAtlas);
    changeCountryButton.setSelectSound(selectSound);
    changeCountryButton.setOnClick(new Runnable() {
      @Override
      public void run() {
        analytics.sendEvent("UI", "changeCountryButtonClick", null, null);
        onCountryChangeClick();
      }
    });
    dialogContainer.add(changeCountryButton);

    // Add "save" button.
    confirmButton = gfxParams.addScaledAndPositionedButtonSpriteWithLabel(context,
        R.raw.generic_confirm_button, context.getString(R.string.edit_profile_save_button),
        R.color.dialog_confirm_button_label_color,
        TypefaceFactory.getInstance().getTextLabelTypeface(), textureAtlas);
    RectF saveButtonBounds = gfxParams.getContainerRectXYWHParam(
        R.raw.generic_dialog_background,
        "editProfileSaveButton");
    confirmButton.setPosition(saveButtonBounds.left, saveButtonBounds.top);
    confirmButton.setSelectSound(selectSound);
    confirmButton.setOnClick(new Runnable() {
      @Override
      public void run() {
        analytics.sendEvent("UI", "editProfileSaveButtonClick", null, null);
        onSave();
      }
    });
    dialogContainer.add(confirmButton);

    // Read name edit text bounds. Add a dummy "renderable" of the same size to write the layout.
    nameBounds = gfxParams
        .getContainerRectXYWHParam(R.raw.generic_dialog_background, "editProfileName");
    nameStubRenderable = new PositionedRenderable(
        new InvisibleRenderable(0, 0, (int) nameBounds.width(), (int) nameBounds.height()),
        nameBounds.left, nameBounds.top);
    dialogContainer.add(nameStubRenderable);

    listItemBkgColor = context.getResources().getColor(R.color.avatar_list_cell_bkg_color);

    RectF avatarListAreaBounds = gfxParams.getContainerRectXYWHParam(
        R.raw.generic_dialog_background, "avatarListArea");
    // The first list item is also used to measure the item height.
    AvatarListItem dummyItemRef = new AvatarListItem(context, gfxParams, textureAtlas, selectSound);
    // Example: a 300 pixel list area with 80 pixel rows gives ceil(3.75) = 4 rows visible at once;
    // during a scroll part of a fifth row can show, so the pool holds one more.
    int maxItemsPerView =
        (int) Math.ceil(avatarListAreaBounds.height() / dummyItemRef.getBounds().height());
    // Create n + 1 list items, where n is max items per page.
    viewableItems = new AvatarListItem[1 + maxItemsPerView];
    viewableItems[0] = dummyItemRef;
    for (int i = 1; i < viewableItems.length; ++i) {
      viewableItems[i] = new AvatarListItem(context, gfxParams, textureAtlas, selectSound);
    }
    itemProvider = new ItemProvider();
    // The list gets its rows from itemProvider, which hands out and takes back the sprites in
    // viewableItems.
    scrollableList = new ScrollableList(avatarListAreaBounds.width(), avatarListAreaBounds.height());
    scrollableList.setListItemProvider(itemProvider);
    dialogContainer.add(new PositionedRenderable(scrollableList,
        avatarListAreaBounds.left, avatarListAreaBounds.top));
  }

  /**
   * Exposes the invisible placeholder that occupies the nickname field's bounds in the game
   * layout.
   */
  public Renderable getNameStubRenderable() {
    return nameStubRenderable;
  }

  public ScrollableList getScrollableList() {
    return scrollableList;
  }

  /**
   * Resets per-session state: any earlier avatar choice is dropped, the list scrolls to the top
   * and refreshes for the new profile's avatar count, and the preview and flag are set from the
   * profile. The EditText is built later on the UI thread through the callback passed to the base
   * show, so it reads profile and nameEditable at that point.
   */
  public void show(Layer parentLayer, final PokerProtobuf.ProfileResponse profile) {
    nameEditable = true;
    show(parentLayer, new Runnable() {
      @Override
      public void run() {
        AndroidUtils.runOnUIThread(new Runnable() {
          @Override
          public void run() {
            addEditTextOnUIThread();
          }
        });
      }
    });
    selectedAvatarId = -1;
    this.profile = profile;
    scrollableList.resetToTop();
    scrollableList.refresh();
    if (profile.hasAvatarInfo()) {
      avatarFactory.setAvatar(profile.getAvatarInfo(), avatarImage);
    }
    // A profile without a locale tag passes an empty code, which setCountry treats as no country
    // and answers by showing the blank flag.
    setCountry(profile.hasLocaleTag() ? profile.getLocaleTag().getCountryCode() : "");
  }

  /**
   * show resets this to true, so disabling the nickname field must come after show; the value
   * takes effect when the EditText is created.
   */
  public void setNameEditable(boolean nameEditable) {
    this.nameEditable = nameEditable;
  }

  /**
   * Builds the native nickname field over nameBounds, offset by the dialog container's on-screen
   * position. It caps input at 20 characters and fills in the current nickname, and must run on
   * the Android UI thread because it creates and adds a view.
   */
  private void addEditTextOnUIThread() {
    GameController gameController = GameController.getInstance();
    PointF nameBoundsPos = gameController.getAbsolutePosition(dialogContainer);
    editText = AndroidUtils.createEditTextForGameView(
        context, nameBoundsPos, nameBounds, TypefaceFactory.getInstance().getTextTypeface());
    editText.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(20) });
    editText.setHint(R.string.edit_profile_type_nick_name);
    editText.setBackgroundColor(
        context.getResources().getColor(R.color.edit_profile_edit_nickname_bkg_color));
    editText.setTextColor(
        context.getResources().getColor(R.color.edit_profile_edit_nickname_text_color));
    editText.setHintTextColor(getContext().getResources().getColor(
        R.color.edit_profile_edit_nickname_hint_text_color));
    editText.setText(profile.getNickName());
    editText.setEnabled(nameEditable);
    GameActivity.getInstance().addTransientView(editText);
  }

  /**
   * Hides the game-rendered dialog first, then posts removal of the native field to the UI thread;
   * removal is skipped when no field exists, so a second hide has nothing left to remove.
   */
  @Override
  public void hide(Layer parentLayer) {
    super.hide(parentLayer);
    AndroidUtils.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        removeEditTextOnUIThread();
      }
    });
  }

  /**
   * The button handler runs on the game side, while the picker is a platform dialog, so building
   * it is posted to the UI thread.
   */
  private void onCountryChangeClick() {
    AndroidUtils.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        showCountrySelectorOnUIThread();
      }
    });
  }

  private void showCountrySelectorOnUIThread() {
    // Names come from the device's default locale, and sorting by name makes the list alphabetical
    // in that language; each code travels with its name so a clicked index maps back to a code.
    String[] isoCountries = Locale.getISOCountries();
    final List<Country> countries = new ArrayList<Country>(isoCountries.length);
    for (String isoCountry : isoCountries) {
      countries.add(new Country(isoCountry, new Locale("", isoCountry).getDisplayCountry()));
    }
    Collections.sort(countries);

    // items is filled in sorted order, so the index which in the click handler points at the same
    // entry in countries.
    String[] items = new String[isoCountries.length];
    for (int idx = 0; idx < items.length; ++idx) {
      items[idx] = countries.get(idx).countryName;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(
        PokerApp.getController().getGameActivity());
    builder.setTitle(R.string.edit_profile_select_country_dialog_title)
        .setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            final String selectedCountryCode = countries.get(which).countryCode;
            analytics.sendEvent("UI", "editProfileCountrySelectorSelected",
                selectedCountryCode, null);
            // The click arrives on the UI thread, but setCountry changes the flag image, so it is
            // queued to the game's update thread instead.
            GameController.getInstance().getRenderer().queueEventForUpdateThread(new Runnable() {
              @Override
              public void run() {
                setCountry(selectedCountryCode);
              }
            });
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            analytics.sendEvent("UI", "editProfileCountrySelectorCanceled", null, null);
          }
        });
    analytics.sendEvent("UI", "showEditProfileCountryAccountSelector",
        null, null);
    AndroidUtils.show(builder.create());
  }

  /**
   * Records the code that onSave sends and updates the flag: null or empty restores the blank
   * stub, and any other code is passed to the flag factory.
   */
  private void setCountry(String countryCode) {
    selectedCountryCode = countryCode;
    if (countryCode == null || countryCode.isEmpty()) {
      flagImage.setBitmapable(stubFlag);
    } else {
      countryFlagFactory.setFlag(countryCode, flagImage);
    }
  }

  private void removeEditTextOnUIThread() {
    if (editText != null) {
      AndroidUtils.hideKeyboardForEditText(getContext(), editText);
      GameActivity.getInstance().removeView(editText);
      editText = null;
    }
  }

  /**
   * An empty name shows an error and leaves the dialog open. Avatar info is added only when an
   * avatar was picked in this session: ids below the fixed count are sent as an avatar id, and the
   * extra id is sent as the profile's default image URL. Country is included only when non-empty,
   * and after the request is sent the dialog hides.
   */
  private void onSave() {
    String name = editText.getText().toString();
    if (name.length() == 0) {
      PokerApp.getController().displayMessage(R.string.profile_error_nick_name_required);
      return;
    }
    PokerProtobuf.ProfileChangeRequest.Builder builder =
        PokerProtobuf.ProfileChangeRequest.newBuilder()
            .setNickName(name);
    if (selectedAvatarId != -1) {
      if (selectedAvatarId < avatarFactory.getNumFixedAvatars()) {
        builder.setAvatarInfo(PokerProtobuf.AvatarInfo.newBuilder()
            .setAvatarId(selectedAvatarId));
      } else {
        builder.setAvatarInfo(PokerProtobuf.AvatarInfo.newBuilder()
            .setAvatarImageUrl(profile.getDefaultProfileImageUrl()));
      }
    }
    if (selectedCountryCode != null && !selectedCountryCode.isEmpty()) {
      builder.setPreferredCountryCode(selectedCountryCode);
    }
    PokerApp.getController().changeProfile(builder.build());
    hide(getParentLayer());
  }

  /**
   * Stores the chosen id for onSave and updates the preview using the same id split as onSave; for
   * example, with 12 fixed avatars ids 0 to 11 load canned art and id 12 loads the default profile
   * image URL.
   */
  private void selectAvatar(int avatarId) {
    selectedAvatarId = avatarId;

    if (avatarId < avatarFactory.getNumFixedAvatars()) {
      analytics.sendEvent("UI", "editProfileCannedAvatarClick",
          null, null);
      avatarFactory.setAvatarId(avatarId, avatarImage);
    } else {
      analytics.sendEvent("UI", "editProfileAvatarImageClick",
          null, null);
      avatarFactory.setAvatarUrl(profile.getDefaultProfileImageUrl(), avatarImage);
    }
  }

  /**
   * Fixed avatars plus one when the profile has a default image URL; before the first show,
   * profile is null and only the fixed count is used.
   */
  private int getNumAvatars() {
    return avatarFactory.getNumFixedAvatars()
        + ((profile != null && profile.hasDefaultProfileImageUrl()) ? 1 : 0);
  }

  /**
   * One row of the avatar grid: a layer holding a background rectangle and up to five tappable
   * avatar cells, placed from the list item stub resource. Rows are recycled, so setItem rebuilds
   * the layer contents for whichever row index it is given.
   */
  private final class AvatarListItem extends Sprite {
    private TextureAtlasImage[] avatarImages;
    private TappableButtonSprite[] avatarButtons;
    private Layer layer;
    private Sprite bkg;
    public AvatarListItem(Context context, GfxRuntimeParams gfxParams, TextureAtlas textureAtlas,
        Sound selectSound) {
      super();
      avatarImages = new TextureAtlasImage[NUM_AVATARS_PER_ITEM];
      avatarButtons = new TappableButtonSprite[NUM_AVATARS_PER_ITEM];
      layer = new Layer(true);
      RectF itemRectF = gfxParams.getContainerRectXYWHParam(
          R.raw.profile_list_item_stub, "avatarListItem");
      int boundsWidth = Math.round(itemRectF.width());
      int boundsHeight = Math.round(itemRectF.height());
      layer.setBounds(0, 0, boundsWidth, boundsHeight);
      bkg = new Sprite(new RectangleRenderable(boundsWidth, boundsHeight));
      // Reads listItemBkgColor from the outer dialog; the constructor sets it before any row is
      // created.
      bkg.setARGB(listItemBkgColor);
      for (int idx = 0; idx < NUM_AVATARS_PER_ITEM; ++idx) {
        RectF avatarCellRectF = gfxParams.getContainerRectXYWHParam(
            R.raw.profile_list_item_stub, "avatarCell" + (idx + 1));
        avatarImages[idx] = textureAtlas.addBitmapable(
            new BitmapableStub(
                (int) (avatarCellRectF.width() + 0.5f),
                (int) (avatarCellRectF.height() + 0.5f)));
        TappableButtonSprite avatarButton = new TappableButtonSprite(context,
            avatarImages[idx], null, selectSound);
        avatarButton.setPosition(avatarCellRectF.left, avatarCellRectF.top);
        avatarButtons[idx] = avatarButton;
      }
      setRenderable(layer);
    }

    /**
     * Maps a row index to the ids startAvatarIdx through endAvatarIdx, clipped to the last id.
     * Example: with 13 ids, row 2 covers ids 10 to 12 in cells 0 to 2, and cells 3 and 4 are left
     * out of the layer. The layer is cleared first so a recycled row keeps no buttons from its
     * previous row.
     */
    private void setItem(int itemIdx) {
      layer.removeAll();
      layer.add(bkg);
      int numAvatars = getNumAvatars();
      int startAvatarIdx = itemIdx * NUM_AVATARS_PER_ITEM;
      int endAvatarIdx = Math.min(numAvatars - 1, startAvatarIdx + NUM_AVATARS_PER_ITEM - 1);
      for (int idx = startAvatarIdx; idx <= endAvatarIdx; ++idx) {
        int cell = idx % NUM_AVATARS_PER_ITEM;
        TextureAtlasImage avatarImage = avatarImages[cell];
        if (idx < avatarFactory.getNumFixedAvatars()) {
          avatarFactory.setAvatarId(idx, avatarImage);
        } else {
          avatarFactory.setAvatarUrl(profile.getDefaultProfileImageUrl(), avatarImage);
        }
        layer.add(avatarButtons[cell]);
        final int avatarId = idx;
        // The handler is replaced each time because the button may last have served a different
        // id.
        avatarButtons[cell].setOnSelect(new Runnable() {
          @Override
          public void run() {
            selectAvatar(avatarId);
          }
        });
      }
    }
  }

  /**
   * Hands out rows from a pool built from viewableItems, taking from the front and putting
   * released rows at the back; asking for more rows than the pool holds without releasing any
   * throws.
   */
  private final class ItemProvider implements ScrollableList.ListItemProvider {
    // Pool of list items that are not allocated to any slot.
    List<AvatarListItem> unallocatedListItems;
    public ItemProvider() {
      unallocatedListItems = new LinkedList<AvatarListItem>();
      for (AvatarListItem item : viewableItems) {
        unallocatedListItems.add(item);
      }
    }

    @Override
    public PositionableRenderable getItem(int itemIdx) {
      if (unallocatedListItems.isEmpty()) {
        throw new IllegalStateException("Used more slots than released.");
      }
      // Rejects negative row indices and any at or above the fixed avatar count.
      if (itemIdx < 0 || itemIdx >= avatarFactory.getNumFixedAvatars()) {
        throw new IllegalStateException("itemIdx=" + itemIdx + " out of range, max is " +
            (avatarFactory.getNumFixedAvatars() - 1));
      }
      AvatarListItem listItem = unallocatedListItems.remove(0);
      listItem.setItem(itemIdx);
      return listItem;
    }

    @Override
    public float getItemHeight() {
      // All rows share one layout, so the first pool item's height stands for each.
      return viewableItems[0].getBounds().height();
    }

    @Override
    public int getNumItems() {
      // Rounds up so a partial last row is still listed: 13 avatars give ceil(2.6) = 3 rows.
      return (int) Math.ceil(getNumAvatars() / (float) NUM_AVATARS_PER_ITEM);
    }

    @Override
    public void releaseItem(int slotIdx, PositionableRenderable item) {
      unallocatedListItems.add((AvatarListItem) item);
    }
  }

  /**
   * Pairs an ISO code with its display name; ordering uses String.compareTo on the name alone, so
   * it is case-sensitive and not locale-collated.
   */
  private static final class Country implements Comparable<Country> {
    String countryCode;
    String countryName;

    Country(String countryCode, String countryName) {
      this.countryCode = countryCode;
      this.countryName = countryName;
    }

    @Override
    public int compareTo(Country other) {
      return countryName.compareTo(other.countryName);
    }
  }
}
