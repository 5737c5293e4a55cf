package com.valvirel.android.kage.menu;

import android.graphics.Rect;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.util.RunnableMethod;

/**
 * Builder utility class to more easily construct a menu.
 *
 */
public class MenuBuilder {
  /**
   * Padding is added on each side of the largest item when the shared background is sized.
   */
  public static final int DEFAULT_LEFT_RIGHT_PADDING = 10;
  public static final int DEFAULT_TOP_BOTTOM_PADDING = 5;

  /** Store the menu being built into the builder. */
  private Menu menu;
  /**
   * Zero means no background. The background is applied only when this is non-zero and an atlas is
   * set.
   */
  private int itemBkgDrawableId;
  private Object onSelectTarget;
  private Font font;
  private TextureAtlas atlas;
  /** Set once the shared background has been applied to the menu items. */
  private boolean backgroundApplied;

  /**
   * Constructor.
   * Create a menu with the specified bounds.
   *
   * @param bounds The output bounds to draw the menu in.
   * @param gap The distance between the menu items.
   *
   * @see Menu#Menu(Rect, int, Sound)
   */
  public MenuBuilder(Rect bounds, int gap) {
    // The click sound starts as null, which Menu treats as silent until setClickSound is called.
    menu = new Menu(bounds, gap, null /* clickSound */);
  }

  /**
   * Get the menu.
   */
  public Menu getMenu() {
    // Items are measured here, so every addItem call must come before getMenu for the background
    // size to fit them all.
    if (this.itemBkgDrawableId != 0 && this.atlas != null && !this.backgroundApplied) {
      this.backgroundApplied = true;
      int maxItemWidth = 0;
      int maxItemHeight = 0;

      // Find largest dimensions of any menu item.
      for (int i = 0; i < menu.getNumMenuItems(); i++) {
        MenuItem item = menu.getMenuItem(i);
        maxItemWidth = Math.max(maxItemWidth, item.getBounds().width());
        maxItemHeight = Math.max(maxItemHeight, item.getBounds().height());
      }
      // For example, a widest item of 120 x 30 gives a background of 140 x 40.
      maxItemWidth += MenuBuilder.DEFAULT_LEFT_RIGHT_PADDING * 2;
      maxItemHeight += MenuBuilder.DEFAULT_TOP_BOTTOM_PADDING * 2;

      // Create a menu item background.
      TextureAtlasImage itemBkg = atlas.addImage(
          itemBkgDrawableId /* drawableId */,
          maxItemWidth, maxItemHeight);

      // Apply the background to all menu items.
      for (int i = 0; i < menu.getNumMenuItems(); i++) {
        MenuItem item = menu.getMenuItem(i);
        Renderable menuItemRenderable = item.getRenderable();

        // Center the menu item vertically and horizontally.
        Rect bounds = menuItemRenderable.getBounds();
        int width = bounds.width();
        int height = bounds.height();

        // Create a composite renderable with the background and this menu item on top.
        CompositeRenderable composite = new CompositeRenderable();
        composite.add(itemBkg); // Draw the background first.
        // This offset centres the item on the background. A 100 px wide label on a 140 px
        // background sits at x = 20.
        composite.add(new PositionedRenderable(menuItemRenderable,
            (maxItemWidth - width) / 2, (maxItemHeight - height) / 2));
        item.setRenderable(composite);
      }
    }
    return menu;
  }

  /**
   * @see Menu#setVerticalAlignment(Menu.VertAlign)
   */
  public MenuBuilder setVerticalAlignment(Menu.VertAlign vertAlign) {
    menu.setVerticalAlignment(vertAlign);
    return this;
  }

  /**
   * @param clickSound The sound to play when one of the menu-items is selected.
   *
   * @see Menu#setClickSound(Sound)
   */
  public MenuBuilder setClickSound(Sound clickSound) {
    menu.setClickSound(clickSound);
    return this;
  }

  /**
   * @param font The font object for all menu-item text.
   */
  public MenuBuilder setFont(Font font) {
    this.font = font;
    return this;
  }

  /**
   * @param atlas The texture atlas to add the menu item background image to.
   */
  public MenuBuilder setTextureAtlas(TextureAtlas atlas) {
    this.atlas = atlas;
    return this;
  }

  /**
   * @param drawableId The resource id of the drawable to show in the background of each menu item.
   */
  public MenuBuilder setMenuItemBackground(int drawableId) {
    this.itemBkgDrawableId = drawableId;
    return this;
  }

  /**
   * Set the target to call to using reflection when the selected menu-item is selected.
   */
  public MenuBuilder setOnSelectTarget(Object onSelectTarget) {
    this.onSelectTarget = onSelectTarget;
    return this;
  }

  /**
   * Create a menu item with the specified text and
   * when selected, call the specified method on the object
   * set with {@linkplain #setOnSelectTarget(Object)}.
   * Only void methods with no parameters are supported, for example:
   * <pre>
   * public class SomeActivity {
   *   public void onRightMenuSelect() {
   *     // Called when the right menu-item was selected.
   *   };
   * }
   *</pre>
   * To call this method, do:
   * <pre>
   * builder.addItem("Right Menu", "onRightMenuSelect");
   * </pre>
   *
   * @param text The menu text.
   * @param selectMethod The name of the method to call (using reflection) when a
   *     specified menu item is selected.
   *
   * @see #setOnSelectTarget(Object)
   */
  public MenuBuilder addItem(String text, String selectMethod) {
    // The current onSelectTarget is captured now, so setOnSelectTarget must be called before
    // addItem.
    return addItem(text, new RunnableMethod(this.onSelectTarget, selectMethod));
  }

  /**
   * Create a menu item with the specified text with the
   * specified Runnable.
   *
   * @param text The menu text.
   * @param onSelect The Runnable which gets executed when one of the menu-items is selected.
   *
   * @see #setOnSelectTarget(Object)
   */
  public MenuBuilder addItem(String text, Runnable onSelect) {
    // Create the text renderable.
    MenuItem menuItem = createMenuItem(text);
    menuItem.setOnSelect(onSelect);

    // Add these menu items to the menu.
    this.menu.addMenuItem(menuItem);
    return this;
  }

  /**
   * Create a menu item with the specified text,
   * callback method, and enabled flag.
   * Disabled menu items appear semitransparent.
   *
   * Only void methods with no parameters are supported, for example:
   * <pre>
   * public class SomeActivity {
   *   public void onRightMenuSelect() {
   *     // Called when the right menu-item was selected.
   *   };
   * }
   * </pre>
   * To call this method, do:
   * <pre>
   * builder.addItem("Right Menu", "onRightMenuSelect", false);
   * </pre>
   *
   * @param text The menu text.
   * @param selectMethod The name of the method to call (using reflection) when a
   *     specified menu item is selected.
   * @param enabled The flag to flag a menu-item to be enabled or disabled.
   *
   * @see #setOnSelectTarget(Object)
   */
  public MenuBuilder addItem(String text, String selectMethod, boolean enabled) {
    // Create the text renderable.
    MenuItem menuItem = createMenuItem(text);
    // The target is captured at call time, as in the other addItem overloads.
    menuItem.setOnSelect(new RunnableMethod(this.onSelectTarget, selectMethod));
    menuItem.setEnabled(enabled);

    // Add these menu items to the menu.
    this.menu.addMenuItem(menuItem);
    return this;
  }

  /**
   * Utility method to create a menu item.
   *
   * @param text The label text.
   *
   * @throws IllegalStateException if a font has not yet been set.
   *
   * @see #setFont(Font)
   */
  private MenuItem createMenuItem(String text) {
    // A font must be set before any item is added.
    if (this.font == null) {
      throw new IllegalStateException("No font set");
    }
    TextRenderable renderable = new TextRenderable(this.font, text);
    MenuItem menuItem = new MenuItem(this.menu, renderable, text, null /* onSelect */);
    // The TextRenderable is recorded separately so Menu.setMenuItemText still reaches it after
    // getMenu wraps the renderable in a composite.
    menuItem.setLabelRenderable(renderable);
    return menuItem;
  }

}
