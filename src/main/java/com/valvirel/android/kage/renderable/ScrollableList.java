/*
 * A vertically scrolling window of rows supplied by a ListItemProvider. Only rows that overlap the
 * window are kept in itemLayer; rows that leave it go back to the provider. Children see touches
 * first, and unhandled ones reach a GestureDetector whose scroll and fling callbacks queue offset
 * changes on the update thread. update() re-lays rows when a flag is set, then sizes and places
 * the scrollbar. A fling runs as an action inside itemLayer that calls scrollBy once per frame
 * with an eased step.
 */
package com.valvirel.android.kage.renderable;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.easing.Quintic;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.UpdatableAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.AndroidUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ScrollableList extends Window {
	protected static final String TAG = "ScrollableList";

	private GestureDetector gestureDetector;
	private UpdatableAction flingAction;
	// If true indicates that we need to re-layout the list as soon as possible.
	private boolean relayoutList = true;
	// If true indicates that we need to release all visible items, then re-layout.
	private boolean refreshList = true;
	private ListItemProvider itemProvider;
	/**
	 * Maps row position to the renderable currently added to itemLayer for that row.
	 */
	private Map<Integer, PositionableRenderable> visibleItems = new HashMap<Integer, PositionableRenderable>();
	/**
	 * Y of row 0 relative to the window top; scrollBy keeps it between the negative overflow and
	 * 0, rounded to whole pixels.
	 */
	private float topOffset = 0;
	private Layer itemLayer = new Layer(true);
	private Sprite scrollbar;
	private RectangleRenderable scrollbarRect;

	public ScrollableList(float width, float height) {
		super(width, height);

		// itemLayer covers the window, rounded up, and becomes the delegate that receives drawing
		// and events.
		itemLayer.setBounds(0, 0, (int) Math.ceil(width), (int) Math
				.ceil(height));
		itemLayer.setWantEvents(true);

		setDelegate(itemLayer);

		GameController controller = GameController.getInstance();
		// Bar width is 0.5% of the view width, rounded up. Example: 720 px gives 4, offset 2, so
		// the bar sits at width - 6. Its height of 1 is replaced in updateList.
		int scrollbarWidth = (int) Math
				.ceil(controller.getViewRect().width() * 0.005);
		int scrollbarOffset = scrollbarWidth / 2;
		scrollbarRect = new RectangleRenderable(scrollbarWidth, 1);
		scrollbar = new Sprite(scrollbarRect);
		scrollbar.setAlpha(0.6f);
		scrollbar.setPosition(width - (scrollbarWidth + scrollbarOffset), 0);
		itemLayer.add(scrollbar);

		gestureDetector = new GestureDetector(
				GameController.getInstance().getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						stopFling();
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						scrollBy(distanceY);
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (e1 == null || e2 == null)
							return false;

						// Returns false even after starting the fling.
						startFling(e1, e2, velocityY);
						return false;
					}
				}, AndroidUtils.getHandlerForUI()) {
			boolean isDown = false;

			/**
			 * A move that arrives without a preceding down is re-dispatched
			 * to the controller as a down event at its absolute position.
			 */
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					isDown = true;
					break;
				case MotionEvent.ACTION_UP:
					isDown = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!isDown) {
						MotionEvent ev2 = MotionEvent.obtainNoHistory(ev);
						ev2.setAction(MotionEvent.ACTION_DOWN);

						GameController controller = GameController
								.getInstance();
						PointF p = controller.getAbsolutePosition(ScrollableList.this);
						// Shifts the list-local coordinates by the list's absolute position before
						// handing the event to the controller.
						ev2.setLocation(ev2.getX() + p.x, ev2.getY() + p.y);

						controller.handleMotionEvent(ev2);
						ev2.recycle();
						return true;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					isDown = false;
					break;
				}

				return super.onTouchEvent(ev);
			}
		};
		// Long-press is disabled so a held finger still scrolls.
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * The children get the event first; if none handles it, it goes to the
	 * gesture detector.
	 */
	@Override
	public boolean onMotion(MotionEvent ev) {
		if (super.onMotion(ev))
			return true;

		return gestureDetector.onTouchEvent(ev);
	}

	public ListItemProvider getListItemProvider() {
		return itemProvider;
	}

	public void setListItemProvider(ListItemProvider p) {
		itemProvider = p;
	}

	private void startFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityY) {
		GameController controller = GameController.getInstance();
		// Only this distance and the velocity reach the queued runnable, not the events
		// themselves.
		final float delta = Math.abs(e2.getY() - e1.getY());
		controller.queueEventForUpdateThread(new Runnable() {
			@Override
			public void run() {
				// The action is built to remove itself from itemLayer when finished; the field
				// lets a new touch-down cancel it early.
				flingAction = new UpdatableActionBuilder().addAction(
						new FlingAction(delta, velocityY)).removeSelf(
						itemLayer).getAction();
				itemLayer.add(flingAction);
			}
		});
	}

	private void stopFling() {
		GameController controller = GameController.getInstance();
		controller.queueEventForUpdateThread(new Runnable() {
			@Override
			public void run() {
				if (flingAction != null) {
					itemLayer.remove(flingAction);
					flingAction = null;
				}
			}
		});
	}

	/**
	 * NOTE: When we use GestureDetector.OnGestureListener's onScroll / onFling,
	 * we're in the UI thread, so we have to pass everything off to the update
	 * thread before trying to do anything with OpenGL-related stuff.
	 */
	private void scrollBy(final float y) {
		GameController controller = GameController.getInstance();
		controller.queueEventForUpdateThread(new Runnable() {
			@Override
			public void run() {
				if (itemProvider == null) {
					return;
				}

				float windowHeight = getBounds().height();
				float itemHeight = itemProvider.getItemHeight();
				// The count of rows the window can show, e.g. 300 / 70 → 5. With fewer items than
				// that, the offset is held at 0.
				int numVisibleItems = (int) Math.ceil(windowHeight / itemHeight);

				// Below, a positive y moves content up, lowering topOffset. Example: 20 rows of 70
				// in a 300 window give min -1100, so topOffset -50 with y 30 becomes -80.
				int numItems = itemProvider.getNumItems();
				if (numItems < numVisibleItems) {
					if (topOffset != 0) {
						topOffset = 0;
						relayoutList = true;
					}
					return;
				}

				float contentHeight = numItems * itemHeight;
				float min = -(contentHeight - windowHeight);
				float max = 0;

				float offset = Math.round(Math.max(min, Math.min(topOffset - y,
						max)));

				if (offset != topOffset) {
					topOffset = offset;
					relayoutList = true;
				}
			}
		});
	}

	public void resetToTop() {
		// Unlike scrollBy, these fields are set directly on the calling thread.
		stopFling();
		topOffset = 0;
		relayoutList = true;
	}
	
	public void refresh() {
		relayoutList = true;
		refreshList = true;
		// Scrolling by 0 re-clamps the offset, for example after the item count shrinks.
		scrollBy(0);
	}

	@Override
	public void update() {
		super.update();

		if (relayoutList || refreshList) {
			updateList();
		}
	}

	private void updateList() {
		if (itemProvider == null) {
			return;
		}

		// The relayout flag stays set while there is no provider, so layout happens once one is
		// set.
		relayoutList = false;

		if (refreshList) {
			refreshList = false;

			// Remove all visible items and re-populate.
			for (Integer i : visibleItems.keySet()) {
				PositionableRenderable p = visibleItems.get(i);
				itemLayer.remove(p);
				itemProvider.releaseItem(i, p);
			}
			visibleItems.clear();
		}

		float windowHeight = getBounds().height();
		float itemHeight = itemProvider.getItemHeight();

		// -topOffset = Y-offset in the "content area", i.e. same units as
		// topOffset
		int firstVisible = (int) (-topOffset / itemHeight);
		float y = topOffset + firstVisible * itemHeight;
		int numItems = itemProvider.getNumItems();
		int lastVisible = Math.min(numItems, firstVisible
				+ (int) Math.ceil(windowHeight / itemHeight)
				+ (y != 0 ? 1 : 0)) - 1;

		// Iterating a copy of the keys lets rows be removed from the map inside the loop without a
		// ConcurrentModificationException.
		LinkedList<Integer> filledSlots = new LinkedList<Integer>(visibleItems
				.keySet());
		for (Integer i : filledSlots) {
			if (i >= firstVisible && i <= lastVisible) {
				continue;
			}

			PositionableRenderable p = visibleItems.get(i);
			itemLayer.remove(p);
			itemProvider.releaseItem(i, p);
			visibleItems.remove(i);
		}

		for (int pos = firstVisible; pos <= lastVisible; pos++) {
			PositionableRenderable p = visibleItems.get(pos);
			if (p == null) {
				// The provider is asked only for positions that have no row yet; existing rows are
				// just moved.
				p = itemProvider.getItem(pos);
				itemLayer.add(p);
				visibleItems.put(pos, p);
			}
			p.setPosition(0, y);

			y += itemHeight;
		}

		// Example: 300 / (20*70) ≈ 0.214, giving a 64 px bar placed at 150/1400*300 = 32. A ratio
		// of 1 or more, including an empty list, hides it.
		float scrollbarProportion = numItems == 0 ? 1 : getBounds().height()
				/ (numItems * itemHeight);
		if (scrollbarProportion >= 1) {
			scrollbar.setVisible(false);
		} else {
			scrollbar.setVisible(true);
			// Keeps rows added in this pass from covering the bar.
			itemLayer.bringToFront(scrollbar);

			scrollbarRect.setRect(scrollbarRect.getBounds().width(), (int) (getBounds().height() * scrollbarProportion));
			scrollbar.setPosition(scrollbar.getX(), (int) (-topOffset
					/ (numItems * itemHeight) * getBounds().height()));
		}
	}

	private final class FlingAction extends UpdatableAction {
		private float startValue;
		private float delta;
		private int duration;

		public FlingAction(float maxDelta, float velocityY) {
			// Per-frame scroll steps start at a third of the gesture distance, negated for
			// downward velocity, and ease to 0. Example: distance 300, velocity 1500 gives start
			// -100, delta 100, duration 500.
			startValue = maxDelta / 3f;
			if (velocityY > 0)
				startValue = -startValue;
			delta = 0 - startValue;
			duration = (int) (Math.abs(velocityY) * 100 / maxDelta);
			if (duration == 0) {
				// Duration is kept at least 1 so it is never zero.
				duration = 1;
			}
		}

		@Override
		public void updateAction() {
			long mils = getElapsedTime();

			float y = Quintic.OUT.ease(mils, startValue, delta, duration);
			scrollBy(y);

			if (mils >= duration) {
				setFinished(true);
			}
		}
	};

	/**
	 * The interface for objects passed to ScrollableList to dynamically add and release
	 * PositionableRenderables in the list.
	 */
	public static interface ListItemProvider {
		int getNumItems();

		float getItemHeight();

		/**
		 * Called for each position that becomes visible; the result is added to itemLayer and
		 * positioned at x 0.
		 */
		PositionableRenderable getItem(int position);

		/**
		 * Called after the renderable has been removed from itemLayer, when it scrolls out or on
		 * refresh.
		 */
		void releaseItem(int position, PositionableRenderable renderable);
	}
}
