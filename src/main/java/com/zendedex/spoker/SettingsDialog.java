/*
 * Builds the settings modal: a fixed table of heading, toggle and action entries shown in a
 * scrollable list that recycles a small pool of row sprites. The constructor defines the entries
 * and sizes the pool from the list area and the row height. It also precomputes each entry's label
 * and striped background color, then hands an ItemProvider to the ScrollableList. The list asks
 * the provider for rows as they scroll into view; each row binds to an entry index and routes its
 * button clicks back into that entry's onAction or onToggle hooks. show() reloads every toggle's
 * state from the app settings each time the dialog opens.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.RectF;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.PositionableRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.renderable.ScrollableList;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;

import java.util.LinkedList;
import java.util.List;

public class SettingsDialog extends BaseModalDialog
{
  /**
   * Serves both the logout confirmation and the about box, so each handler installs its own
   * confirm callback before showing it.
   */
  private ConfirmDialog confirmDialog;
  private Context context;
  private Analytics analytics;
  /**
   * All entries in display order; the item indexes used by ScrollableList index straight into this
   * array.
   */
  private SettingItem[] listItems;
  /**
   * Pool of row sprites, sized to the visible area plus one; every row in it has the same bounds.
   */
  private SettingListItem[] viewableItems;
  private ScrollableList scrollableList;
  private ItemProvider itemProvider;
  
  /**
   * Decides a row's look: HEADING rows are centered with no button, ACTION rows show the action
   * button, and TOGGLE rows show the checkbox.
   */
  private enum SettingItemType
  {
    ACTION,
    TOGGLE,
    HEADING
  }
  
  /**
   * One entry's data; anonymous subclasses in the constructor override the no-op hooks to bind a
   * setting or an action.
   */
  private static class SettingItem
  {
    SettingItemType type;
    int labelId;
    /**
     * ARGB background, filled in by the constructor's striping loop rather than by the entry
     * itself.
     */
    int color;
    /**
     * Resolved once from labelId in the constructor.
     */
    String label;
    /**
     * Checkbox state for TOGGLE entries; configure() loads it from settings, and a tap flips it
     * before onToggle() runs.
     */
    boolean toggleFlag;
    
    SettingItem(SettingItemType type, int labelId)
    {
      this(type, labelId, false);
    }
    
    SettingItem(SettingItemType type, int labelId, boolean flag)
    {
      this.type = type;
      this.labelId = labelId;
      toggleFlag = flag;
    }
    
    void onAction()
    { }
    
    void onToggle()
    { }

    /**
     * Called by show() for every entry; only toggle entries override it, to copy their setting
     * into toggleFlag.
     */
    void configure()
    { }
  }
  
  /**
   * A recyclable row sprite that holds no entry of its own; setInfo() rebinds it whenever the list
   * reuses it.
   */
  private final class SettingListItem extends Sprite
  {
    private Layer layer;
    private Sprite bkg;
    /**
     * Index into listItems of the entry shown, or -1 while the row sits unused in the provider's
     * pool; both click handlers ignore taps at -1.
     */
    private int representingItemIdx;
    private GfxRuntimeParams.BitmapableTextResult labelTextResult;
    private ButtonSprite actionButton;
    private Renderable checkedButton,
        uncheckedButton;
    private ButtonSprite toggleButton;
    
    public SettingListItem(Context ctx, GfxRuntimeParams gfxParams, TextureAtlas atlas, Sound buttonSound)
    {
      layer = new Layer(true);
      representingItemIdx = -1;
      
      // We'll get this from the list stub's area defined by the dev.
      RectF rectParams = gfxParams.getContainerRectXYWHParam(
          R.raw.settings_list_item_stub, "settingsCellRect");
      
      int cellWidth = Math.round(rectParams.width());
      int cellHeight = Math.round(rectParams.height());
      
      // All rows share this size, which later fixes both the pool size and the item height
      // reported to the list.
      layer.setBounds(0, 0, cellWidth, cellHeight);
      
      // We can make this based on the magic "settingsCellRect"
      bkg = new Sprite(new RectangleRenderable(cellWidth, cellHeight));
      
      // Label text is set per item in setInfo().
      labelTextResult = gfxParams.createPositionedBitmapableTextRenderable(ctx,
          atlas, R.raw.settings_list_item_stub, "settingLabel",
          R.color.dialog_label_color,
          TypefaceFactory.getInstance().getTextLabelTypeface(),
          "");

      labelTextResult.bitmapableText.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
      
      // get this from our list definition
      actionButton = gfxParams.addScaledAndPositionedButtonSprite(R.raw.more_button, atlas);
         
      // The action and toggle buttons share the stub's "button" rect; setInfo() makes at most one
      // of them visible per row.
      rectParams =
          gfxParams.getContainerRectXYWHParam(R.raw.settings_list_item_stub, "button");
 
      actionButton.setPosition(rectParams.left, rectParams.top);
      
      actionButton.setSelectSound(buttonSound);
      
      actionButton.setOnClick(new Runnable()
      {
        @Override
        public void run()
        {
          onActionButton();
        }
        
      });

      // Both checkbox images are loaded once per row and swapped into the same ButtonSprite
      // instead of using two buttons.
      uncheckedButton =
          gfxParams.addScaledResourceAndReturnPosition(R.raw.checkbox_button_unchecked,
              atlas, null);     

      checkedButton =
          gfxParams.addScaledResourceAndReturnPosition(R.raw.checkbox_button_checked,
              atlas, null);     
      
      toggleButton = new ButtonSprite(uncheckedButton,
          new Runnable()
      {
        @Override
        public void run()
        {
          onToggleButton();
        }
        
      });
      
      toggleButton.setPosition(rectParams.left, rectParams.top);
      
      toggleButton.setSelectSound(buttonSound);
      
      layer.add(bkg);
      layer.add(labelTextResult.positionedRenderable);
      layer.add(actionButton);
      layer.add(toggleButton);
      
      setRenderable(layer);
    }
    
    private void onActionButton()
    {
      if (representingItemIdx >= 0)
      {
        listItems[representingItemIdx].onAction();
      }
    }
    
    /**
     * The flag is flipped before onToggle(), so the hook sees the new value; for example, tapping
     * an unchecked sound row reports "on" and enables sound. The image is resynced last.
     */
    private void onToggleButton()
    {
      if (representingItemIdx >= 0)
      {
        SettingItem si = SettingsDialog.this.listItems[representingItemIdx];
        si.toggleFlag = !si.toggleFlag;
        si.onToggle();
        syncToggleButton(si);
      }      
    }
    
    private void syncToggleButton(SettingItem si)
    {
      toggleButton.setRenderable(si.toggleFlag ? checkedButton : uncheckedButton);
    }
    
    /**
     * Every visible property comes from the entry (text, alignment, which button shows, checkbox
     * image, background), so nothing from the row's previous binding carries over.
     */
    private void setInfo(int listItemIdx)
    {
      representingItemIdx = listItemIdx;   
      SettingItem si = SettingsDialog.this.listItems[listItemIdx];
      labelTextResult.bitmapableText.setText(si.label);
      BitmapableText bt = labelTextResult.bitmapableText;
      bt.setHorizontalAlignment(si.type == SettingItemType.HEADING ?
          BitmapableText.HorizontalAlignment.CENTER : BitmapableText.HorizontalAlignment.LEFT);
      actionButton.setVisible(si.type == SettingItemType.ACTION);
      toggleButton.setVisible(si.type == SettingItemType.TOGGLE);
      // Runs for every type, so the hidden toggle button on heading and action rows just holds the
      // unchecked image.
      syncToggleButton(si);
      bkg.setARGB(si.color);
    }    
  }
  
  // Provides scrollable list with items.
  private final class ItemProvider implements ScrollableList.ListItemProvider
  {
    /**
     * Rows not currently handed out; it starts as the whole viewableItems pool, so the provider
     * must be built after that array is filled.
     */
    List<SettingListItem> unallocatedListItems = new LinkedList<SettingListItem>();
    
    ItemProvider()
    {
      for (SettingListItem sli : viewableItems)
      {
        unallocatedListItems.add(sli);
      }
    }
    
    /**
     * Takes the first free row and binds it to itemIdx. It throws if the list holds more rows at
     * once than the pool has, or asks for an index outside listItems.
     */
    @Override
    public PositionableRenderable getItem(int itemIdx)
    {
      PositionableRenderable result;

      if (unallocatedListItems.isEmpty())
      {
        throw new IllegalStateException("Used more slots than released.");
      }
    
      if (itemIdx < 0 || itemIdx >= listItems.length)
      {
        throw new IllegalStateException("itemIdx=" + itemIdx + " out of range, max is " +
            (listItems.length - 1));
      }
      
      SettingListItem sli = unallocatedListItems.remove(0);
      sli.setInfo(itemIdx);
      
      result = sli;
      
      return result;
    }

    @Override
    public int getNumItems()
    {
      return listItems.length;
    }

    /**
     * Every row has the same bounds, so the first pool row stands in for all of them.
     */
    @Override
    public float getItemHeight()
    {
      return viewableItems[0].getBounds().height();
    }

    /**
     * Unbinds the row so stray clicks do nothing, then returns it to the pool; the cast expects
     * only rows handed out by getItem().
     */
    @Override
    public void releaseItem(int itemIdx, PositionableRenderable item)
    {
      SettingListItem sli = (SettingListItem)item;
      sli.representingItemIdx = -1;
      unallocatedListItems.add(sli);
    }    
  }

  public SettingsDialog(Context ctx, GfxRuntimeParams gfxParams, TextureAtlas atlas,
      int screenWidth, int screenHeight, Sound buttonClickSound, Sound dialogOpenSound, Sound dialogCloseSound,
      ConfirmDialog confirmDialog,
      Analytics analytics)
  {
    super(ctx, gfxParams, atlas, screenWidth, screenHeight,
        R.raw.generic_dialog_background, R.string.settings_dialog_title, -1, -1,
        buttonClickSound, dialogOpenSound, dialogCloseSound);
    
    // Array order is list order; each heading starts a group, and the striping loop below restarts
    // its colors at every heading.
    listItems = new SettingItem[]
    {
      new SettingItem(SettingItemType.HEADING,
        R.string.settings_item_controls)
      ,
      new SettingItem(SettingItemType.TOGGLE,
          R.string.settings_item_sound)
      {
        @Override
        void configure()
        {
          toggleFlag = PokerApp.getSettings().isSoundEnabled();
        }
        
        @Override
        void onToggle()
        {
          analytics.sendEvent("UI", "settingsSoundMuteClick",
              toggleFlag ? "on" : "off", null);
          
          PokerApp.getSettings().setSoundEnabled(toggleFlag);
        }        
      }
      ,
      new SettingItem(SettingItemType.TOGGLE,
          R.string.settings_item_start_up_music)
      {
        @Override
        void configure()
        {
          toggleFlag = PokerApp.getSettings().isStartupMusicEnabled();
        }
        
        @Override
        void onToggle()
        {
          analytics.sendEvent("UI", "settingsStartupMusicMuteClick",
              toggleFlag ? "on" : "off", null);
          PokerApp.getSettings().setStartupMusicEnabled(toggleFlag);
        }        
      }
      ,
      new SettingItem(SettingItemType.TOGGLE,
          R.string.settings_item_text_chat)
      {
        @Override
        void configure()
        {
          toggleFlag = PokerApp.getSettings().isTextChatEnabled();
        }
        
        @Override
        void onToggle()
        {
          analytics.sendEvent("UI", "settingsTextChatClick",
              toggleFlag ? "on" : "off", null);
          
          PokerApp.getSettings().setTextChatEnabled(toggleFlag);
        }
      }
      ,
      new SettingItem(SettingItemType.TOGGLE,
          R.string.settings_item_voice_chat)
      {
        @Override
        void configure()
        {
          toggleFlag = PokerApp.getSettings().isVoiceChatEnabled();
        }
        
        @Override
        void onToggle()
        {
          analytics.sendEvent("UI", "settingsVoiceChatClick",
              toggleFlag ? "on" : "off", null);
          
          PokerApp.getSettings().setVoiceChatEnabled(toggleFlag);
        }        
      }
      ,
      new SettingItem(SettingItemType.TOGGLE,
          R.string.settings_item_vibrate)
      {
        @Override
        void configure()
        {
          toggleFlag = PokerApp.getSettings().isVibrateEnabled();
        }
        
        @Override
        void onToggle()
        {
          analytics.sendEvent("UI", "settingsVibrateClick",
              toggleFlag ? "on" : "off", null);
          
          PokerApp.getSettings().setVibrateEnabled(toggleFlag);
        }        
      }
      ,
      new SettingItem(SettingItemType.ACTION, R.string.settings_item_logout)
      {
        @Override
        void onAction()
        {
          analytics.sendEvent("UI", "settingsLogout", null, null);

          onLogout();
        }
      }
      ,
      new SettingItem(SettingItemType.HEADING,
          R.string.settings_item_notifications)
      ,
      new SettingItem(SettingItemType.TOGGLE,
          R.string.settings_item_notify_invite_to_play)
      {
        @Override
        void configure()
        {
          toggleFlag = PokerApp.getSettings().isNotifyInviteToPlayEnabled();
        }

        @Override
        void onToggle()
        {
          analytics.sendEvent("UI", "settingsNotificationInviteToPlayClick",
              toggleFlag ? "on" : "off", null);
          PokerApp.getSettings().setNotifyInviteToPlayEnabled(toggleFlag);
        }        
      }
      ,
      new SettingItem(SettingItemType.TOGGLE,
          R.string.settings_item_notify_friends_online)
      {
        @Override
        void configure()
        {
          toggleFlag = PokerApp.getSettings().isNotifyFriendOnlineEnabled();
        }
        
        @Override
        void onToggle()
        {
          analytics.sendEvent("UI", "settingsNotificationFriendOnlineClick",
              toggleFlag ? "on" : "off", null);
          
          PokerApp.getSettings().setNotifyFriendOnlineEnabled(toggleFlag);
        }
      }
      ,
      new SettingItem(SettingItemType.TOGGLE,
          R.string.settings_item_notify_free_chips)
      {
        @Override
        void configure()
        {
          toggleFlag = PokerApp.getSettings().isNotifyFreeChipsEnabled();
        }
        
        @Override
        void onToggle()
        {
          analytics.sendEvent("UI", "settingsNotificationFreeChipsClick",
              toggleFlag ? "on" : "off", null);
          
          PokerApp.getSettings().setNotifyFreeChipsEnabled(toggleFlag);
        }
      }
    ,
    new SettingItem(SettingItemType.HEADING,
          R.string.settings_item_support_heading)
      ,
      new SettingItem(SettingItemType.ACTION,
          R.string.settings_item_support)
      {
        @Override
        void onAction()
        {
          analytics.sendEvent("UI", "settingsSupportClick", null, null);
          onSupport();
        }
      }
      ,
      new SettingItem(SettingItemType.ACTION,
          R.string.settings_item_about)
      {
        @Override
        void onAction()
        {
          analytics.sendEvent("UI", "settingsAboutClick", null, null);
          onAbout();
        }
      }
      ,
      new SettingItem(SettingItemType.ACTION,
          R.string.settings_item_credits)
      {
        @Override
        void onAction()
        {
          analytics.sendEvent("UI", "settingsCreditsClick", null, null);
          onCredits();
        }        
      }
      ,
      new SettingItem(SettingItemType.ACTION,
          R.string.settings_item_legal)
      {
        @Override
        void onAction()
        {
          analytics.sendEvent("UI", "settingsLegalClick", null, null);
          onLegal();
        }
      }
    };

    // Must be set before the striping loop, which resolves labels through this field.
    this.context = ctx;
    this.confirmDialog = confirmDialog;
    this.analytics = analytics;
    
    RectF rectParams = gfxParams.getContainerRectXYWHParam(R.raw.generic_dialog_background,
        "settingsListArea");
    
    // Create typical setting list item once so we know its size.
    SettingListItem typicalListItem = new SettingListItem(ctx, gfxParams,
        atlas, dialogCloseSound);
    
    // One list item per visible slot, plus one extra for the scrolling transition.
    viewableItems = new SettingListItem[(int)
       (Math.ceil(rectParams.height()/typicalListItem.getBounds().height())) + 1];
    
    // The typical item is reused as the first one.
    viewableItems[0] = typicalListItem;
    
    // For example, a 400px list area with 60px rows gives ceil(6.67) + 1 = 8 rows, so slots 1 to 7
    // are built here.
    for (int i = 1; i < viewableItems.length; ++i)
    {
      viewableItems[i] = new SettingListItem(ctx, gfxParams, atlas, dialogCloseSound);
    }
    
    int headingBkgColor =
        ctx.getResources().getColor(R.color.settings_list_cell_heading_bkg_color);

    int evenBkgColor =
        ctx.getResources().getColor(R.color.settings_list_cell_even_bkg_color);

    int oddBkgColor =
        ctx.getResources().getColor(R.color.settings_list_cell_odd_bkg_color);

    // Color items, calculate label properly.
    int evenCount = 0;
    
    // Stripes restart after each heading so every group begins with the even color. For example,
    // sound is even, start-up music odd and text chat even; after the notifications heading,
    // invite-to-play is even again.
    for (int i = 0; i < listItems.length; ++i)
    {
      SettingItem listItem = listItems[i];
      if (listItem.type == SettingItemType.HEADING)
      {
        listItem.color = headingBkgColor;
        evenCount = 0;
      }
      else
      {
        listItem.color = ((evenCount % 2 == 0) ? evenBkgColor : oddBkgColor);
        ++evenCount;
      }
      
      listItem.label = context.getString(listItem.labelId);
    }

    // Built only now because its constructor copies the filled viewableItems array into the free
    // pool.
    itemProvider = new ItemProvider();

    scrollableList = new ScrollableList(rectParams.width(), rectParams.height());

    scrollableList.setListItemProvider(itemProvider);

    // The list sits at the top-left of "settingsListArea" inside the dialog container.
    dialogContainer.add(new PositionedRenderable(scrollableList, rectParams.left, rectParams.top));
  }
  
  @Override
  public void show(Layer parentLayer)
  {
    // Settings can change while the dialog is closed (the table menu's mute entry flips sound), so
    // toggle states are reloaded on every open.
    super.show(parentLayer);
    
    // Each item may provide its own configuration - e.g. the showing
    // checks correspond to settings values.
    for (SettingItem si : listItems)
    {
      si.configure();
    }
    
    // Rows that are already bound keep their checkbox image until resynced.
    for (SettingListItem sli : viewableItems)
    {
      if (sli.representingItemIdx >= 0)
      {
        sli.syncToggleButton(listItems[sli.representingItemIdx]);
      }
    }
  }
  
  private void onLogout()
  {
    // Kept for the callback, which closes the confirm box, hides this dialog from the same layer
    // and only then logs out.
    final Layer parentLayer = getParentLayer();
    confirmDialog.setOnConfirmButton(new Runnable()
    {
      @Override
      public void run()
      {
        confirmDialog.hide();
        SettingsDialog.this.hideQuick(parentLayer);
        PokerApp.getController().logout();
      }
    });
    
    confirmDialog.show(parentLayer, context.getString(R.string.logout_dialog_title),
        context.getString(R.string.logout_dialog_line1),
        null,
        context.getString(R.string.logout_dialog_confirm),
        context.getString(R.string.logout_dialog_cancel));
  }
  
  private void onAbout()
  {
    Layer parentLayer = getParentLayer();
    confirmDialog.setOnConfirmButton(new Runnable()
    {
      @Override
      public void run()
      {
        confirmDialog.hide();
      }
    });
    
    String extAppName = PokerApp.getController().getExtendedAppVersionName();
    
    // Only a confirm label is passed, and its callback just closes the box.
    confirmDialog.show(parentLayer, context.getString(R.string.about_dialog_title),
        context.getString(R.string.about_dialog_line1_fmt, extAppName),
        context.getString(R.string.copyright_msg),
        context.getString(R.string.dialog_ok_button_label),
        null);
    
    confirmDialog.getLine2Text().setAutoFit(true);
    
    confirmDialog.showGameLogo();
  }
  
  private void onLegal()
  {
    // A new overlay is made on each tap and pointed at an HTML page bundled in the app's assets.
    WebViewOverlay wvo = new WebViewOverlay(context);
    wvo.show("file:///android_asset/html/legal.html");
  }
  
  private void onSupport()
  {
    PokerApp.getController().sendFeedback();
  }

  private void onCredits()
  {
    WebViewOverlay wvo = new WebViewOverlay(context);
    wvo.show("file:///android_asset/html/credits.html");
  }

}
