package com.valvirel.android.kage.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.easing.Quintic;
import com.valvirel.android.kage.listeners.MotionEventListener;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.sprite.TappableButtonSprite;
import com.valvirel.android.kage.updatable.action.UpdatableAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.AndroidUtils;

/**
 * <p>
 * A vertically scrolling menu whose menu items animate such that a single selected item is displayed at a larger size
 * than other items.
 * </p>
 * <p>
 * The items are rendered circularly such that there are always visually items above and below the selected one.
 * </p>
 * <p>
 * Each item is placed at a time t in [0, 1]. Its x position, scale and shading are interpolated piecewise-linearly
 * between control points, peaking or turning at t = 0.5; its y position is interpolated linearly from above the top of
 * the view to below its bottom. The item with the largest scale is the selected item.
 * </p>
 */
public class CircularMenu extends Layer {

    /**
     * The menu items to be displayed in the menu.
     */
    private final MenuItem[]        menuItems;

    /**
     * The maximum number of items that will be shown in a view at any given time.
     */
    private final int               numItemsInLayout;

    /**
     * State representation of time spacing between menu items.<br>
     * <br>
     * Combining with {@link #timeOffset} allows state to be retained between scroll actions.
     */
    private final float             itemTimeSpacing;

    /**
     * State representation of index of item in {@link #menuItems} which will be the 'top-most' visible item in
     * the view.<br>
     * <br>
     * Combining with {@link #timeOffset} controls where in a layout transition the item is placed.
     */
    private int                     topmostVisibleMenuItemIdx;

    /**
     * State representation of the current scroll position within a layout transition. After a layout its magnitude
     * is at most {@link #itemTimeSpacing}.<br>
     * <br>
     * Combining with {@link #topmostVisibleMenuItemIdx} controls where in a layout transition the item is placed.
     */
    private float                   timeOffset;

    /**
     * The sprites for the menu items which are currently visible, either as a result of scrolling or as a result of a
     * default layout. These sprites will be the ones added to this layer.
     */
    private TappableButtonSprite[]  menuSprites;

    /**
     * Indicates that the menu items need to be laid out again on the next update.
     */
    private boolean                 relayout                  = false;

    /**
     * Whether to darken the background menu sprites. Blackness is 0f at either end of the transition and 1f at its
     * center.
     */
    private boolean                 useBlacknessOnBkgItems    = false;

    /**
     * Whether to fade the background menu sprites. Opacity is 0f at either end of the transition and 1f at its
     * center.
     */
    private boolean                 useAlphaOnBkgItems        = true;

    /**
     * Height of an item, in pixels, without respect to scaling.
     */
    private float                   itemHeight;

    /**
     * Width of an item, in pixels, without respect to scaling.
     */
    private float                   itemWidth;

    /**
     * Half the width of an item, in pixels, without respect to scaling.
     */
    private float                   itemHalfWidth;

    /**
     * Half the height of an item, in pixels, without respect to scaling.
     */
    private float                   itemHalfHeight;

    /**
     * X-coordinate at both ends of the transition (the right side of the view).
     */
    private float                   xP0;

    /**
     * X-coordinate control point at the middle of the transition.
     */
    private float                   xP1;

    /**
     * Y-coordinate at the start of the transition.
     */
    private float                   yP0;

    /**
     * Y-coordinate at the end of the transition.
     */
    private float                   yP1;

    /**
     * Scale at both ends of the transition.
     */
    private float                   scaleCurveP0;

    /**
     * Scale control point at the middle of the transition.
     */
    private float                   scaleCurveP1;

    /**
     * First point of blackness.
     */
    private float                   blacknessCurveP0;

    /**
     * Second point of blackness.
     */
    private float                   blacknessCurveP1;

    /**
     * Third point of blackness.
     */
    private float                   blacknessCurveP2;

    /**
     * First point of alpha.
     */
    private float                   alphaCurveP0;

    /**
     * Second point of alpha.
     */
    private float                   alphaCurveP1;

    /**
     * Third point of alpha.
     */
    private float                   alphaCurveP2;

    private final Context           context;
    private UpdatableAction         flingAction;

    public CircularMenu(Context context, int circularMenuWidth, int circularMenuHeight, MenuItem[] menuItems, final int numItemsInLayout) {
        super(true);
        this.context = context;
        // With an argument of 3 the layout holds 5 sprites.
        this.numItemsInLayout = numItemsInLayout + 2; // Add 2 for visible items above and below center item.

        // time spacing is total time 0-1 divided by the gaps between items in a layout window
        this.itemTimeSpacing = 1.0f / (this.numItemsInLayout - 1);
        this.menuItems = menuItems;
        setBounds(0, 0, circularMenuWidth, circularMenuHeight);
        setWantEvents(true);

        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            public boolean onDown(MotionEvent e) {
                stopFling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollBy(distanceY);
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, final float velocityY) {
                startFling(velocityY);
                return false;
            }
        }, AndroidUtils.getHandlerForUI());

        MotionEventListener motionEventHandler = new MotionEventListener() {

            public boolean onMotion(MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        add(motionEventHandler);

        // Every item is sized from the first item's bounds. An empty menuItems array throws here.
        Rect itemBounds = menuItems[0].getRenderable().getBounds();
        this.itemHeight = itemBounds.height();
        this.itemWidth = itemBounds.width();
        float viewHeight = getBounds().height();
        float viewWidth = getBounds().width();

        this.scaleCurveP0 = 0.33f;
        // calcLinearBezier yields (p0 + p1) / 2 at t = 0.5. With P1 = 2 - P0, the scale peaks at
        // exactly 1.0 and falls to 0.33 at both ends.
        this.scaleCurveP1 = 2 - this.scaleCurveP0;
        this.itemHalfWidth = this.itemWidth / 2f;
        this.itemHalfHeight = this.itemHeight / 2f;
        // Items enter a third of an item height above the top and leave a third below the bottom.
        this.yP0 = (-this.itemHeight) * 0.33f;
        this.yP1 = viewHeight + (this.itemHeight * 0.33f);
        this.xP0 = viewWidth;
        // With P1 = -P0, x moves from the right edge at t = 0 to 0 at t = 0.5 and back to the
        // right edge at t = 1.
        this.xP1 = -this.xP0;
        this.blacknessCurveP0 = 0.0f;
        // A middle point of 2 gives blackness 1 at the center and 0 at the ends. Alpha below
        // follows the same curve.
        this.blacknessCurveP1 = 2.0f;
        this.blacknessCurveP2 = 0.0f;
        this.alphaCurveP0 = 0.0f;
        this.alphaCurveP1 = 2.0f;
        this.alphaCurveP2 = 0.0f;

        this.timeOffset = 0;
        this.topmostVisibleMenuItemIdx = 0;
        this.relayout = true;
    }

    /**
     * Set whether to fade background items using alpha. Only applied when blackness is not in use. Default value is
     * true.
     * 
     * @see #setUseBlacknessOnBkgItems(boolean)
     */
    public void setUseAlphaOnBkgItems(boolean useAlphaOnBkgItems) {
        this.useAlphaOnBkgItems = useAlphaOnBkgItems;
    }

    /**
     * Set whether to use the blackness value for background item elements. Default value is false.
     * 
     * @see #setUseAlphaOnBkgItems(boolean)
     */
    public void setUseBlacknessOnBkgItems(boolean useBlacknessOnBkgItems) {
        this.useBlacknessOnBkgItems = useBlacknessOnBkgItems;
    }

    /**
     * Make the menu item with the given renderable the selected one. Does nothing if no item has that renderable.
     */
    public void setSelectableMenuItem(Renderable selectableMenuItem) {
        int startingItemIdx = findMenuItemIdx(selectableMenuItem);
        if (startingItemIdx != -1) {
            setSelectableMenuItemIdx(startingItemIdx);
        }
    }

    private int findMenuItemIdx(Renderable selectableMenuItem) {
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (this.menuItems[i].renderable == selectableMenuItem) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectableMenuItemIdx(int startIdx) {
        // Set the view so that the new current menu item is in the center item
        this.timeOffset = 0;
        // The selected item is half a layout below the top. For example, with 5 sprites and 7
        // items, index 0 puts index 5 at the top. This lays out immediately instead of waiting for
        // update.
        this.topmostVisibleMenuItemIdx = (startIdx - this.numItemsInLayout / 2) % this.menuItems.length;
        if (this.topmostVisibleMenuItemIdx < 0) {
            this.topmostVisibleMenuItemIdx += this.menuItems.length;
        }
        // Force a relayout
        this.layoutMenuItems();
    }

    @Override
    public void update() {
        super.update();
        if (this.relayout) {
            this.relayout = false;
            this.layoutMenuItems();
        }
    }

    private void layoutMenuItems() {
        // Start with an empty view
        if (this.menuSprites != null) {
            for (TappableButtonSprite menuItemSprite : this.menuSprites) {
                this.remove(menuItemSprite);
            }
        } else {
            this.menuSprites = new TappableButtonSprite[this.numItemsInLayout];
        }

        // A positive offset moves items down, so whole spacings lower the top index. For example,
        // with spacing 0.25, 0.6 becomes index - 2 and offset 0.1, and -0.6 becomes index + 2 and
        // offset -0.1.
        if (this.timeOffset < -this.itemTimeSpacing || this.timeOffset > this.itemTimeSpacing) {
            // If we scroll more than one index, it will be lumped into the item time space count and we will lose the scroll
            // position of less than one time space. To fix this, we have to 'consume' the multiples, and leave the remainder, if any.
            int times = (int) (this.timeOffset / this.itemTimeSpacing);
            this.topmostVisibleMenuItemIdx -= times;
            // Should fix overflow
            this.topmostVisibleMenuItemIdx = this.topmostVisibleMenuItemIdx % this.menuItems.length;
            // Java's % keeps the sign of the dividend, so wrap negative results
            if (this.topmostVisibleMenuItemIdx < 0) {
                this.topmostVisibleMenuItemIdx += this.menuItems.length;
            }
            this.timeOffset = this.timeOffset % this.itemTimeSpacing;
        }

        // Then incrementally add the necessary items
        int selectedSpriteIdx;
        float largestScale = -1f; // Below any possible scale
        selectedSpriteIdx = Integer.MIN_VALUE;
        for (int sprite_idx = 0; sprite_idx < this.numItemsInLayout; ++sprite_idx) {
            int menuItemIdx = this.topmostVisibleMenuItemIdx + sprite_idx;
            // When there are fewer items than sprites, the modulo shows the same item more than
            // once.
            MenuItem menuItem = this.menuItems[menuItemIdx % this.menuItems.length];
            TappableButtonSprite sprite = new TappableButtonSprite(this.context, menuItem.getRenderable(), menuItem.getOnSelect(),
                    menuItem.selectSound);
            // Only the selected sprite is enabled later, so only it reacts to taps.
            sprite.setEnabled(false);
            this.menuSprites[sprite_idx] = sprite;
            // Because of timeOffset, t can fall outside [0, 1] by up to one spacing. The curves
            // then extrapolate.
            float t = (this.itemTimeSpacing * sprite_idx) + this.timeOffset;
            float scale = this.calcLinearBezier(this.scaleCurveP0, this.scaleCurveP1, this.scaleCurveP0, t);
            float x;
            x = this.calcLinearBezier(this.xP0, this.xP1, this.xP0, t);
            // The item's height, scaled, is centered on the linear y path.
            float y = this.yP0 + ((this.yP1 - this.yP0) * t) - (this.itemHalfHeight * scale);
            sprite.setPosition(x, y);
            sprite.setScale(scale, scale, 0.0f, 0.0f);
            // Blackness takes precedence, and alpha is applied only when blackness is off.
            if (this.useBlacknessOnBkgItems) {
                float blackness = this.calcLinearBezier(this.blacknessCurveP0, this.blacknessCurveP1, this.blacknessCurveP2, t);
                sprite.setRed(blackness);
                sprite.setGreen(blackness);
                sprite.setBlue(blackness);
            } else if (this.useAlphaOnBkgItems) {
                float alpha = this.calcLinearBezier(this.alphaCurveP0, this.alphaCurveP1, this.alphaCurveP2, t);
                sprite.setAlpha(alpha);
            }

            // The comparison is strict, so on a tie the earlier sprite stays selected.
            if (scale > largestScale) {
                largestScale = scale;
                selectedSpriteIdx = sprite_idx;
            }
        }

        // Add sprites that will be behind the current selection
        for (int top_idx = 0; top_idx < selectedSpriteIdx; ++top_idx) {
            this.add(this.menuSprites[top_idx]);
        }

        // Add sprites that will be above the current selection
        for (int bottom_idx = this.numItemsInLayout - 1; bottom_idx > selectedSpriteIdx; --bottom_idx) {
            this.add(this.menuSprites[bottom_idx]);
        }

        // Set the most visible item; this is the center one
        TappableButtonSprite sprite = this.menuSprites[selectedSpriteIdx];
        this.add(sprite);
        sprite.setEnabled(true);
        // The alpha curve reaches 1 only at exactly t = 0.5, so the selected item is forced to
        // full opacity.
        if (this.useAlphaOnBkgItems) {
            sprite.setAlpha(1.0f);
        }
    }

    private void startFling(final float velocityY) {
        GameController.getInstance().queueEventForUpdateThread(new Runnable() {

            public void run() {
                // Fling, stop and scroll changes are queued so that timeOffset and the layer's
                // children change only on the update thread.
                CircularMenu.this.flingAction = new UpdatableActionBuilder().addAction(new FlingAction(velocityY)).removeSelf(
                        CircularMenu.this).getAction();
                CircularMenu.this.add(CircularMenu.this.flingAction);
            }
        });
    }

    private void stopFling() {
        GameController.getInstance().queueEventForUpdateThread(new Runnable() {

            public void run() {
                if (CircularMenu.this.flingAction != null) {
                    CircularMenu.this.remove(CircularMenu.this.flingAction);
                    CircularMenu.this.flingAction = null;
                }
            }
        });
    }

    private void scrollBy(final float distanceY) {
        GameController.getInstance().queueEventForUpdateThread(new Runnable() {

            public void run() {
                // Dragging one full view height moves the whole transition. For example, 200 px in
                // an 800 px view changes the offset by 0.25.
                CircularMenu.this.timeOffset -= distanceY / CircularMenu.this.getBounds().height();
                CircularMenu.this.relayout = true;
            }
        });
    }

    /**
     * The second segment uses t, not t - 0.5, so it joins the first at t = 0.5 only when p0 == p2.
     * All callers keep that rule.
     */
    private float calcLinearBezier(float p0, float p1, float p2, float t) {
        if (t <= 0.5f) {
            return p0 + (t * (p1 - p0));
        }
        return p1 + (t * (p2 - p1));
    }

    private float calcQuadBezier(float p0, float p1, float p2, float t) {
        // This is the standard quadratic Bezier: it gives p0 at t = 0 and p2 at t = 1.
        return ((1 - t) * (1 - t) * p0) + (2 * (1 - t) * t * p1) + (t * t * p2);
    }

    private final class FlingAction extends UpdatableAction {

        private float startValue = 0.05f;
        private float delta;
        private int   duration;

        public FlingAction(final float velocityY) {
            // Start moving in the fling direction
            if (velocityY < 0f) {
                startValue = -0.05f;
            }
            // Each update adds a step that eases from ±0.05 toward 0. The fling's sign follows
            // velocityY, matching the scroll direction.
            this.delta = 0f - this.startValue;
            // Duration is a quarter of the absolute velocity, at least 1
            this.duration = (int) Math.abs(velocityY * 0.25f);
            if (this.duration == 0) {
                this.duration = 1;
            }
        }

        @Override
        public void updateAction() {
            float timeOffset = CircularMenu.this.timeOffset;
            long elapsedTime = this.getElapsedTime();
            float value = Quintic.OUT.ease(elapsedTime, this.startValue, this.delta, this.duration);
            CircularMenu.this.timeOffset += value;
            if (elapsedTime >= this.duration) {
                this.setFinished(true);
            }
            // A relayout is requested only when the step actually moved the offset.
            CircularMenu.this.relayout = (CircularMenu.this.timeOffset != timeOffset);
        }
    }

    /**
     * A menu item in a {@link CircularMenu}.
     * 
     */
    public final static class MenuItem {

        private Renderable renderable;
        private Runnable   onSelect;
        private Sound      selectSound;

        public MenuItem(Renderable renderable, Runnable onSelect, Sound selectSound) {
            this.renderable = renderable;
            this.onSelect = onSelect;
            this.selectSound = selectSound;
        }

        public Renderable getRenderable() {
            return this.renderable;
        }

        public Runnable getOnSelect() {
            return this.onSelect;
        }

        public Sound getSelectSound() {
            return this.selectSound;
        }

    }

}
