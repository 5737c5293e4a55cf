/*
 * Pop-up menu with three entries: the table tutorial, the basics tutorial and the hand-ranks
 * pop-up. Each entry sends an analytics event and then calls into the main scene.
 */
package com.zendedex.spoker;

import android.content.Context;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.TextureAtlas;

/** Help menu. */
public class HelpMenu extends PopUpMenu {
  private MainScene mainScene;

  /**
   * These items are built before the constructor sets mainScene. That works because onSelect reads
   * mainScene only when an item is selected.
   */
  private PopUpMenu.PopUpMenuItem [] items = new PopUpMenu.PopUpMenuItem [] {
      new PopUpMenu.PopUpMenuItem(R.string.help_menu_table) {
        void onSelect() {
          getAnalytics().sendEvent("UI", "helpMenuTableTutorial", null, null);
          mainScene.getTableLayer().onTableHelp();
        }
      },
      new PopUpMenu.PopUpMenuItem(R.string.help_menu_basics) {
        void onSelect() {
          getAnalytics().sendEvent("UI", "helpMenuBasicsTutorial", null, null);
          mainScene.getHomeLayer().onBasicsHelp();
        }
      },
      new PopUpMenu.PopUpMenuItem(R.string.help_menu_hand_ranks) {
        void onSelect() {
          getAnalytics().sendEvent("UI", "helpMenuHandRanks", null, null);
          // Shows the hand ranks on top of the layer this menu is attached to.
          mainScene.getHandRanksPopUp().show(getParentLayer());
        }
      }
  };

  public HelpMenu(MainScene mainScene,
                  Context context,
                  GfxRuntimeParams params,
                  TextureAtlas atlas,
                  int screenWidth, int screenHeight,
                  Sound buttonClickSound, Sound dialogOpenSound, Sound dialogCloseSound,
                  Analytics analytics) {
    super(context, params, atlas, screenWidth, screenHeight, buttonClickSound, dialogOpenSound,
        dialogCloseSound, analytics);
    this.mainScene = mainScene;

    setupItems(items);
  }
}
