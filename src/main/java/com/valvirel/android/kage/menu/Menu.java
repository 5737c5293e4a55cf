package com.valvirel.android.kage.menu;

import android.graphics.Rect;

import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.easing.Bounce;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.updatable.action.UpdatableAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.RunnableMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu-layer.
 *
 */
public class Menu extends Layer {

  /** The verticate alignment of the menu on the bounds rect. */
  public enum VertAlign {
    TOP, CENTER, BOTTOM
  }

  /** Store these runnables' implementations in variables. */
  private final Runnable calculateLayoutMethod = new RunnableMethod(this, "calculateLayout");

  /**
   * This one-shot action runs the layout on the next update and then removes itself from the
   * layer. reset() has to rewind it and add it again for every roll-out.
   */
  private final UpdatableAction calculateAndRollOutAction = new UpdatableActionBuilder()
      .execute(this.calculateLayoutMethod)
      .removeSelf(this)
      .getAction();

  /** List of all the menu items in this menu. */
  private List<MenuItem> menuItems = new ArrayList<MenuItem>();

  /** Whether the selection of an item has triggered yet. */
  private boolean itemFiring = false;

  /** Should the menu be positioned at top, centered or bottom? */
  private VertAlign vertAlign = VertAlign.CENTER;

  /** The pixel gap between menu items. */
  private int gap;

  /** The menu bounds. This is the bounds of the menu area  */
  private Rect menuBounds = new Rect();

  /** The entire screen size in pixels. */
  private Rect screenDim;

  /** The sound to play when one of the menu-items is clicked. */
  private Sound clickSound;

  /**
   * Constructor.
   * This implementation sets the layer bounds to the screen bounds.
   *
   * @param screenDim The screen dimensions, in pixels.
   * @param gap The number of pixels gap between menu items.
   * @param clickSound The sound to play when one of the menu-items is selected.
   */
  public Menu(Rect screenDim, int gap, Sound clickSound) {
    super(true);

    // The layer bounds cover the whole screen so items can slide to the bottom edge. The menu's
    // own area is kept separately in menuBounds.
    this.setBounds(screenDim.left, screenDim.top, screenDim.right, screenDim.bottom);
    this.screenDim = screenDim;
    this.gap = gap;
    this.clickSound = clickSound;

    // Actually set-up the menu.
    reset();
  }

  /**
   * The menu alignment.
   */
  public VertAlign getVerticalAlignment() {
    return vertAlign;
  }

  /**
   * The vertical menu alignment.
   */
  public void setVerticalAlignment(VertAlign vertAlign) {
    this.vertAlign = vertAlign;
  }

  /**
   * Set the sound to play when one of the menu-items is selected.
   *
   * @param clickSound The sound to play.
   */
  public void setClickSound(Sound clickSound) {
    this.clickSound = clickSound;
  }

  /**
   * Get the menu item at the specified index.
   *
   * @param index The index of the menu item to retrieve, between 0 and
   *     {@linkplain #getNumMenuItems()}.
   *
   * @return The item.
   */
  public MenuItem getMenuItem(int index) {
    return menuItems.get(index);
  }

  /**
   * Set the menu text of the menu item at the specified index.
   *
   * @param index The index of the menu item to change text on, between 0 and
   *     {@linkplain #getNumMenuItems()}.
   * @param text The new text of the menu item.
   *
   * @throws IllegalStateException if the MenuItem is not based on text.
   *
   * @see com.valvirel.android.kage.menu.MenuBuilder#addItem(String, String)
   */
  public void setMenuItemText(int index, String text) {
    TextRenderable labelRenderable = getMenuItem(index).getLabelRenderable();
    if (labelRenderable == null) {
      throw new IllegalStateException("Menu Item at " + index + " is not text-based");
    }
    labelRenderable.setText(text);
  }

  /**
   * Get the number of menu items in this menu.
   *
   * @return The number of menu items.
   */
  public int getNumMenuItems() {
    return menuItems.size();
  }

  /**
   * The bounds just for the menu.
   * Note that this is different from the view-layer bounds, which is the area for
   * the complete screen which the renderables contained in this layer are
   * bound by.
   *
   * @see #setBounds(int, int, int, int)
   */
  public Rect getMenuBounds() {
    // Each call re-runs the full layout, which also resets item alpha to 0 and restarts their
    // roll-in.
    calculateLayout(); // TODO: Only recalculate if the menu has changed since the last call.
    return menuBounds;
  }

  /**
   * Calculate the best layout and rollout menu-items.
   */
  private void calculateLayout() {
    // Find the horizontal center point which the menu is centered on.
    int horizCenter = screenDim.width() / 2;

    // Figure out what to align.
    int y = 0;
    int height = 0;
    int width = 0;
    // One gap is added per item, including after the last one. For example, two items 40 px high
    // with gap 10 give a height of 100.
    for (MenuItem menuItem : menuItems) {
      Rect bounds = menuItem.getBounds();
      height += bounds.height() + gap;
      int menuItemWidth = bounds.width();
      if (menuItemWidth > width) {
        width = menuItemWidth;
      }
    }

    // TOP leaves one gap above the first item. BOTTOM leaves the trailing gap below the last one.
    // CENTER uses integer division, and y goes negative if the items are taller than the screen.
    if (vertAlign == VertAlign.TOP) {
      y = gap;
    } else if (vertAlign == VertAlign.CENTER) {
      y = (screenDim.height() - height) / 2;
    } else if (vertAlign == VertAlign.BOTTOM) {
      y = screenDim.height() - height;
    }

    // The menu is centred horizontally on the widest item, and every item is left-aligned to this
    // edge. With a 480 px screen and a widest item of 200, left is 140 and right is 340.
    menuBounds.left = horizCenter - width / 2;
    menuBounds.top = y;
    menuBounds.bottom = y + height;
    menuBounds.right = menuBounds.left + width;

    int slotY = y;
    for (MenuItem menuItem : menuItems) {
      remove(menuItem); // Remove the item, then add it to the layer again.

      Rect bounds = menuItem.getBounds();
      add(menuItem);

      float targetX = menuBounds.left;
      float menuItemHeight = bounds.height();
      // Every item starts at the top of the menu. It then bounces down to its own slot at
      // slotY, one second linear in x and bounce-out in y.
      menuItem.setPosition(targetX, y);

      // Make it invisible so final action can roll it in.
      menuItem.setAlpha(0f);

      // Roll in action.
      menuItem.clearAndSetSpriteAction(new UpdatableActionBuilder(menuItem)
          .startConcurrent()
              .moveTo(targetX, slotY, 1000, Linear.INSTANCE, Bounce.OUT)
              .alpha(0f, menuItem.isEnabled() ? 1f : 0.5f, 500)
              .end()
          .getAction());

      // Each item's slot sits one item height plus one gap below the previous slot.
      slotY += menuItemHeight + gap;
    }
  }

  /**
   * Play the click sound, if one is set.
   */
  private void playClickSound() {
    if (clickSound != null) {
      clickSound.play();
    }
  }

  /**
   * Reset the menu state and roll out the buttons again.
   */
  public void reset() {
    // Allow items to be selected again.
    itemFiring = false;

    // The action removed itself after its last run, so it is rewound before being re-added.
    calculateAndRollOutAction.reset();
    add(calculateAndRollOutAction);
  }

  /*
   * Creator methods.
   */

  /**
   * Add a menu item as an existing renderable.
   */
  public Menu addMenuItem(MenuItem menuItem) {
    menuItems.add(menuItem);
    return this;
  }

  /*
   * Events.
   */

  /**
   * The menu item was selected.
   * The menu will roll off-screen, and call the selected menu-item's callback.
   */
  public void onMenuItemSelected(final MenuItem selectedItem) {
    // Don't fire this event twice if the player pressed fast.
    if (itemFiring) {
      // itemFiring is cleared only by reset(), which runs after completeItemSelection. Until then,
      // further clicks are ignored.
      return;
    }
    itemFiring = true;

    // Sound pew!
    playClickSound();

    // The selected item stays in place while all the others slide to the screen bottom and fade
    // out over 500 ms.
    for (MenuItem menuItem : menuItems) {
      if (menuItem == selectedItem) {
        continue;
      }
      menuItem.clearAndSetSpriteAction(
          new UpdatableActionBuilder(menuItem)
          .startConcurrent()
              .moveTo((int) menuItem.getX(), screenDim.height(), 500, Linear.INSTANCE, Linear.INSTANCE)
              .alpha(menuItem.getAlpha(), 0f, 250)
              .end()
          .getAction());
    }

    // The 500 ms delay matches the slide-out before the callback fires. The method name string
    // must match completeItemSelection.
    add(new UpdatableActionBuilder()
        .delay(500)
        .execute(new RunnableMethod(this, "completeItemSelection", selectedItem))
        .removeSelf(this)
        .getAction());
  }

  /**
   * Call the onSelect callback of the menu item.
   *
   * @param selectedItem The menu item who's onSelect callback to call.
   *
   * @see MenuItem#onSelect()
   */
  private void completeItemSelection(MenuItem selectedItem) {
    selectedItem.onSelect();

    // Reset so the menu rolls out again.
    reset();
  }

}
