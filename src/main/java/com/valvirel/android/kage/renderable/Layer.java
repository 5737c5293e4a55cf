package com.valvirel.android.kage.renderable;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.Item;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Updatable;
import com.valvirel.android.kage.listeners.KeyEventListener;
import com.valvirel.android.kage.listeners.MotionEventListener;
import com.valvirel.android.kage.listeners.OrientationEventListener;
import com.valvirel.android.kage.listeners.ScreenOrientationEventListener;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A layer is a collection of renderable objects which are drawn, updated and given events as a group.
 */
public class Layer extends BaseRenderable implements RenderableWithDelegates, Updatable, KeyEventListener, MotionEventListener, OrientationEventListener, ScreenOrientationEventListener {

    private String name;
    /**
     * Order here is draw order: index 0 is drawn first (at the back) and the last entry is drawn
     * on top. The listener lists keep add order too, and dispatch walks them from the end.
     */
    private List<Renderable> renderables = new LinkedList<Renderable>();
    private List<Updatable> updatables = new LinkedList<Updatable>();
    private List<KeyEventListener> keyEventListeners = new LinkedList<KeyEventListener>();
    private List<MotionEventListener> motionEventListeners = new LinkedList<MotionEventListener>();
    private List<OrientationEventListener> orientationEventListeners = new LinkedList<OrientationEventListener>();
    private List<ScreenOrientationEventListener> screenOrientationEventListeners = new LinkedList<ScreenOrientationEventListener>();
    /**
     * When true, add and remove leave the bounds as they were set and never recalculate them.
     */
    private boolean fixedBounds = false;
    /**
     * Checked only inside add(). Items added while this is false never join the listener lists,
     * and changing it later does not affect items already added.
     */
    private boolean wantEvents = true;
    /**
     * Weak, so holding a drag target does not keep it alive. Cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private WeakReference<MotionEventListener> renderableHandlingDragMotion = null;

    public Layer() {
    }

    public Layer(boolean fixedBounds) {
        this.fixedBounds = fixedBounds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWantEvents(boolean wantEvents) {
        this.wantEvents = wantEvents;
    }

    public boolean isWantEvents() {
        return wantEvents;
    }

    /**
     * An item joins every list whose interface it implements. Adding the same item twice puts it
     * in each list twice, so it is drawn and updated twice.
     */
    public void add(Item item) {
        if (item instanceof Renderable) {
            renderables.add((Renderable) item);
            needsRedraw = true;
            if (!fixedBounds) {
                calculateBounds();
            }
        }
        if (item instanceof Updatable) {
            updatables.add((Updatable) item);
        }
        if (wantEvents) {
            if (item instanceof KeyEventListener) {
                keyEventListeners.add((KeyEventListener) item);
            }
            if (item instanceof MotionEventListener) {
                motionEventListeners.add((MotionEventListener) item);
            }
            if (item instanceof OrientationEventListener) {
                orientationEventListeners.add((OrientationEventListener) item);
            }
            if (item instanceof ScreenOrientationEventListener) {
                screenOrientationEventListeners.add((ScreenOrientationEventListener) item);
            }
        }
    }

    /**
     * Removes from all lists whatever wantEvents is. List.remove(Object) drops only the first
     * occurrence of a duplicate.
     */
    public void remove(Item item) {
        if (item instanceof Renderable) {
            renderables.remove((Renderable) item);
            needsRedraw = true;
            if (!fixedBounds) {
                calculateBounds();
            }
        }
        if (item instanceof Updatable) {
            updatables.remove((Updatable) item);
        }
        if (item instanceof KeyEventListener) {
            keyEventListeners.remove((KeyEventListener) item);
        }
        if (item instanceof MotionEventListener) {
            motionEventListeners.remove((MotionEventListener) item);
        }
        if (item instanceof OrientationEventListener) {
            orientationEventListeners.remove((OrientationEventListener) item);
        }
        if (item instanceof ScreenOrientationEventListener) {
            screenOrientationEventListeners.remove((ScreenOrientationEventListener) item);
        }
    }

    public void removeAll() {
        boolean hadRenderables = !renderables.isEmpty();

        renderables.clear();
        updatables.clear();
        keyEventListeners.clear();
        motionEventListeners.clear();
        orientationEventListeners.clear();
        screenOrientationEventListeners.clear();
        needsRedraw |= hadRenderables;

        // With the list now empty, calculateBounds() sets the bounds to (0, 0, 0, 0).
        if (hadRenderables && !fixedBounds) {
            calculateBounds();
        }
    }

    /**
     * Re-adding moves the item to the end of every list, so it is drawn last and offered events
     * first. wantEvents at the time of this call decides whether it is listened to again.
     */
    public void bringToFront(Item item) {
        remove(item);
        add(item);
    }

    /**
     * Changes draw order only; event order is unchanged. Does nothing if the renderable is not in
     * the layer.
     */
    public void sendToBack(Renderable renderable) {
        if (renderables.remove(renderable)) {
            renderables.add(0, renderable);
        }
    }

    /**
     * Removing first makes the index valid after any shift. The item joins the updatables and
     * listener lists again as add() puts it there. If itemInFront is missing, or is the same object
     * as renderable, this throws after the removal has already happened.
     */
    public void addOrMoveBehind(Renderable renderable, Renderable itemInFront) {
        remove(renderable);
        final int index = renderables.indexOf(itemInFront);
        if (index == -1) {
            throw new IllegalStateException("itemInFront not in layer");
        }
        add(renderable);
        renderables.remove(renderables.size() - 1);
        renderables.add(index, renderable);
    }

    @Override
    public List<Renderable> getDelegates() {
        return renderables;
    }

    /**
     * Example: (0,0,10,10) and (5,-2,20,8) give (0,-2,20,10). An empty list gives (0,0,0,0).
     */
    private void calculateBounds() {
        // Layer bounds are the inclusive union of all sprite bounds.  They are expensive to
        // calculate, so only call this method when the list of renderables changes.
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        int i = 0;
        int n = renderables.size();
        boolean firstIter = true;
        while (i < n) {
            Rect bounds = renderables.get(i).getBounds();
            if (firstIter) {
                left = bounds.left;
                top = bounds.top;
                right = bounds.right;
                bottom = bounds.bottom;
                firstIter = false;
            } else {
                if (bounds.left < left) {
                    left = bounds.left;
                }
                if (bounds.top < top) {
                    top = bounds.top;
                }
                if (bounds.right > right) {
                    right = bounds.right;
                }
                if (bounds.bottom > bottom) {
                    bottom = bounds.bottom;
                }
            }
            ++i;
        }

        setBounds(left, top, right, bottom);
    }

    /**
     * Returns the live list. Changing it directly skips the bounds and redraw bookkeeping done by
     * add and remove.
     */
    public List<Renderable> getRenderables() {
        return renderables;
    }

    public List<Updatable> getUpdatables() {
        return updatables;
    }

    @Override
    public void dirty(boolean needsRedraw) {
        this.needsRedraw = needsRedraw; // Override sub item's redraw.
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Reverse order: first one added gets last dibs.
        boolean handled = false;
        for (int i = keyEventListeners.size() - 1; i >= 0; --i) {
            if (keyEventListeners.get(i).onKeyEvent(keyCode, event)) {
                handled = true;
                break;
            }
        }
        return handled;
    }

    @Override
    public void onScreenOrientationChange(boolean portrait, Rect screenBounds) {
        dirty(true);
        // Reverse order: first one added gets last dibs.
        for (int i = screenOrientationEventListeners.size() - 1; i >= 0; --i) {
            screenOrientationEventListeners.get(i).onScreenOrientationChange(portrait, screenBounds);
        }
    }

    @Override
    public void onOrientationChange(float[] values) {
        // Reverse order: first one added gets last dibs.
        for (int i = orientationEventListeners.size() - 1; i >= 0; --i) {
            orientationEventListeners.get(i).onOrientationChange(values);
        }
    }

    @Override
    public boolean onMotion(MotionEvent event) {
        // Handle drag-drop: once a motion gets handled, we keep the handler around for other
        // motions (like MOVE and UP) so that a drag outside of the bounds still gives all events
        // to the renderable who started the drag, rather than "passing" all the move and up events
        // down the Z-order. This also allows continuous tracking to happen.
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Event coordinates are truncated toward zero for the bounds test. Actions other than
        // DOWN, MOVE, UP and CANCEL fall through to the normal dispatch below even while a drag
        // handler is held.
        if (renderableHandlingDragMotion != null) {
            MotionEventListener listener = renderableHandlingDragMotion.get();
            if (listener != null) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        return listener.onMotion(event);

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Cleared before delivering UP so the next gesture starts with normal
                        // hit-testing.
                        renderableHandlingDragMotion.clear();
                        renderableHandlingDragMotion = null;
                        return listener.onMotion(event);

                    case MotionEvent.ACTION_MOVE:
                        return listener.onMotion(event);
                }
            } else {
                // Unregister dragging handler -- it was garbage collected.
                renderableHandlingDragMotion = null;
            }
        }

        // Reverse order: first one added gets last dibs.
        for (int i = motionEventListeners.size() - 1; i >= 0; --i) {
            final MotionEventListener listener = motionEventListeners.get(i);
            Renderable renderable = null;
            // Listeners that are not Renderables have no bounds and are always offered the event.
            boolean inRect = true;
            if (listener instanceof Renderable) {
                renderable = (Renderable) listener;
                inRect = renderable.getBounds().contains(x, y);
            }

            if (inRect) {
                if (listener.onMotion(event)) {
                    // Only a Renderable that consumed ACTION_DOWN becomes the drag handler.
                    if (renderable != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                        renderableHandlingDragMotion = new WeakReference<MotionEventListener>(listener);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void update() {
        // Update all updatables, then find out whether any renderable needs a redraw.
        for (int i = 0; i < updatables.size(); ++i) {
            updatables.get(i).update();
        }

        // The flag stays true across frames until draw() resets it.
        for (Renderable renderable : renderables) {
            if (needsRedraw()) {
                // Already needs a redraw; no need to check the remaining renderables.
                break;
            }
            needsRedraw |= renderable.needsRedraw();
        }
    }

    @Override
    public void draw(GL10 gl) {
        // Reset before drawing so that changes made after this frame's update are detected on the
        // next update().
        needsRedraw = false;

        for (int i = 0, n = renderables.size(); i < n; i++) {
            renderables.get(i).draw(gl);
        }
    }

    @Override
    public boolean needsRedraw() {
        return needsRedraw;
    }
}
