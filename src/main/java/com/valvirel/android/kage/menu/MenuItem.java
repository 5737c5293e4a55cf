package com.valvirel.android.kage.menu;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.util.RunnableMethod;

/**
 * A menu item on the menu-screen.
 */
public class MenuItem extends ButtonSprite {

  private Menu menu;
  private Runnable onSelect;
  private TextRenderable labelRenderable;

  /**
   * Store these runnables' implementations in variables.
   */
  private final Runnable onClickMethod = new RunnableMethod(this, "onClick");

  /**
   * Constructor.
   *
   * @param menu The parent menu to pass the selection events to.
   * @param renderable The Renderable to render for this menu item.
   * @param name The human-readable name for this menu item.
   * @param onSelect The callback to execute when this menu-item is selected.
   */
  public MenuItem(Menu menu, Renderable renderable, String name, Runnable onSelect) {
    super(renderable);

    // This goes through super, because this class's own setOnClick override always throws.
    super.setOnClick(this.onClickMethod);

    this.menu = menu;
    this.onSelect = onSelect;
    setName(name);
  }

  /**
   * @return The Renderable which renders the menu text.
   */
  public TextRenderable getLabelRenderable() {
    return labelRenderable;
  }

  /**
   * Set the TextRenderable which renders the menu text.
   */
  public void setLabelRenderable(TextRenderable labelRenderable) {
    this.labelRenderable = labelRenderable;
  }

  /*
   * ButtonSprite implementation.
   */

  /**
   * Don't allow this method from external callers.
   * Use {@linkplain MenuItem#setOnSelect(Runnable)} instead.
   */
  @Override
  public void setOnClick(Runnable onClick) {
    // Clicks always route through the parent menu, so its double-fire guard and animations apply.
    throw new UnsupportedOperationException();
  }

  /**
   * Set the callback to execute when this menu-item is selected.
   *
   * @param onSelect The callback.
   */
  public void setOnSelect(Runnable onSelect) {
    this.onSelect = onSelect;
  }

  /*
   * Event listeners.
   */

  /**
   * Fired when this menu item is clicked; passes the selection to the parent menu.
   */
  private void onClick() {
    menu.onMenuItemSelected(this);
  }

  /**
   * Called by the menu once the selection animation has completed.
   * Fire the callback specified when this menu item was added.
   */
  public void onSelect() {
    // onSelect must have been set by the time the menu completes a selection. A null callback
    // throws here.
    this.onSelect.run();
  }

}
