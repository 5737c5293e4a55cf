/*
 * Defines the in-game table menu: six entries whose onSelect handlers log an analytics event and
 * then leave the table, open the hand-ranks, settings or get-chips screens, or flip the sound
 * setting. The resume entry only logs. The items array is a field initializer, so it exists before
 * the constructor body stores the three dialogs. The handlers read those fields only when
 * selected, by which time they are set, and setupItems() receives the array after the assignments.
 */
package com.zendedex.spoker;

import android.content.Context;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.TextureAtlas;

public class TableMenu extends PopUpMenu
{
  private SettingsDialog settingsDialog;
  private GetChipsDialog getChipsDialog;
  private HandRanksPopUp handRanksPopUp;
  
  public TableMenu(Context ctx, GfxRuntimeParams gfxParams,
      TextureAtlas atlas,
      int screenWidth, int screenHeight,
      Sound buttonClickSound, Sound dialogOpenSound, Sound dialogCloseSound,
      SettingsDialog settingsDialog,
      GetChipsDialog getChipsDialog,
      Analytics analytics,
      HandRanksPopUp handRanksPopUp)
  {
    super(ctx, gfxParams, atlas,
        screenWidth, screenHeight,
        buttonClickSound, dialogOpenSound, dialogCloseSound, analytics);
    
    this.settingsDialog = settingsDialog;
    this.getChipsDialog = getChipsDialog;
    this.handRanksPopUp = handRanksPopUp;
    setupItems(items);
  }
  
  private PopUpMenuItem[] items = new PopUpMenuItem[]
  {
    new PopUpMenuItem(R.string.table_menu_resume)
    {
      @Override
      void onSelect()
      {
        getAnalytics().sendEvent("UI", "tableMenuResume", null, null);
      }
    }
    ,
    new PopUpMenuItem(R.string.table_menu_leave_table)
    {

      @Override
      void onSelect()
      {
        getAnalytics().sendEvent("UI", "tableMenuLeave", null, null);
        // Leaving works only when the menu was opened over a TableLayer; on any other layer this
        // entry just logs.
        if (getParentLayer() instanceof TableLayer)
        {
          ((TableLayer)getParentLayer()).leaveTable();
        }
      }
    }
    ,
    new PopUpMenuItem(R.string.table_menu_hand_ranks)
    {
      @Override
      void onSelect()
      {
        getAnalytics().sendEvent("UI", "tableMenuHandRanks", null, null);
        handRanksPopUp.show(getParentLayer());
      }
    }
    ,
    new PopUpMenuItem(R.string.table_menu_settings)
    {
      @Override
      void onSelect()
      {
        getAnalytics().sendEvent("UI", "tableMenuSettings", null, null);
        
        settingsDialog.show(getParentLayer());
      }
    }
    ,
    new PopUpMenuItem(R.string.table_menu_mute_sound,
        R.string.table_menu_unmute_sound)
    {
      // The label names what a tap would do: the first string while sound is on, the second while
      // it is off.
      @Override
      void configure()
      {
        this.itemText.setText(PokerApp.getSettings().isSoundEnabled()
            ? label : label2);
      }
      
      @Override
      void onSelect()
      {
        // If menu label says unmute or mute sound, we will do that.
        getAnalytics().sendEvent("UI", "tableMenuSoundMute", null, null);
        
        PokerSettings settings = PokerApp.getSettings();
        // Flips the stored value, which SettingsDialog reads back into its sound toggle on its
        // next show().
        settings.setSoundEnabled(!settings.isSoundEnabled());
      }
    }
    ,
    new PopUpMenuItem(R.string.table_menu_get_chips)
    {
      @Override
      void onSelect()
      {
        getAnalytics().sendEvent("UI", "tableMenuGetChips", null, null);
        
        getChipsDialog.show(getParentLayer());
      }
    }
  };
}
