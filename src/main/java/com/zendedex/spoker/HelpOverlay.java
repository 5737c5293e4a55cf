/*
 * Runs a scripted, tap-through tutorial over the game scene. A HelpScript holds an ordered list of
 * HelpFrame steps. show() attaches the overlay to the current scene, and each
 * showNextScriptFrame() call consumes one frame: it draws a pulsing highlight box around a
 * renderable and inflates an Android text box that is placed only once its layout has been
 * measured. Taps and Back are queued onto the game's update thread, while the text view is built,
 * measured and placed on the UI thread; a captured frame reference keeps the two sides in step.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.EllipseRenderable;
import com.valvirel.android.kage.renderable.EventAbsorbingLayer;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.LinesRenderable;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.sprite.TappableButtonSprite;
import com.valvirel.android.kage.updatable.action.ColorLightnessFaderAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.AndroidViewUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class HelpOverlay extends EventAbsorbingLayer {

	/**
	 * Added on every side of a highlighted renderable, both for the highlight box and for the
	 * pointer's end point at the object.
	 */
	private static final int HIGHLIGHT_PADDING = 6;	// Highlight padding in pixels.
	private static final int HIGHLIGHT_LINE_WIDTH = 3;	// Highlight width in pixels.
	
	/**
	 * The high nibble selects the horizontal slot (0x00 left, 0x10 right, 0x20 centre) and the low
	 * nibble the vertical slot (0x00 top, 0x01 bottom, 0x02 centre). For example, NE = 0x10 gives
	 * X bits 0x10 (RIGHT) and Y bits 0x00 (TOP).
	 */
	public enum Position { N(0x20), S(0x21), E(0x12), W(0x02), NW(0x00), NE(0x10), SW(0x01), SE(0x11), CENTER(0x22) ;
		
		int bits;

		Position(int bits) { this.bits = bits; }
		
		int getYBits() { return bits & Y_MASK; }
		int getXBits() { return bits & X_MASK; }
	};
	
	private static final int X_MASK = 0xF0;
	private static final int Y_MASK = 0x0F;
	private static final int LEFT = 0x00;
	private static final int RIGHT = 0x10;
	private static final int XCENTER = 0x20;
	private static final int TOP = 0x00;
	private static final int BOTTOM = 0x01;
	private static final int YCENTER = 0x02;
	
	/**
	 * One step of a help script. It is configured through chained setters and read by
	 * showNextScriptFrame() and positionTextView().
	 */
	public static final class HelpFrame {
		/**
		 * Any id of zero or below means the frame shows no text box, because showNextScriptFrame()
		 * checks for a value greater than 0.
		 */
		private int textStringResourceId = -1;
		private String analyticsAction;
		
		private Renderable highlightRenderable;
		private Callable<Renderable> highlightRenderableCallable;
		private Renderable textRelativeRenderable;
		private boolean textRelativeToHighlightRenderable = false;
		private boolean showTextPointer = false;
		private Position fixedTextPosition = null;
		private int autoAdvanceDelayMillis;
		private Runnable runBefore;
		private Runnable runAfter;

		public HelpFrame() {
			super();
		}
		
		public HelpFrame(String analyticsAction) {
			super();
			this.setAnalyticsAction(analyticsAction);
		}

		public int getTextStringResourceId() {
			return textStringResourceId;
		}
		
		public String getAnalyticsAction() {
			return analyticsAction;
		}

		public HelpFrame setAnalyticsAction(String analyticsAction) {
			this.analyticsAction = analyticsAction;
			return this;
		}

		public HelpFrame setText(int textStringResourceId, Renderable textRelativeRenderable) {
			this.textStringResourceId = textStringResourceId;
			this.textRelativeRenderable = textRelativeRenderable;
			return this;
		}
		
		public HelpFrame setText(int textStringResourceId, Position fixedTextPosition) {
			this.textStringResourceId = textStringResourceId;
			this.fixedTextPosition = fixedTextPosition;
			return this;
		}
		
		/**
		 * Anchoring the text to the highlight also turns on the pointer line drawn from the text
		 * box to the highlight.
		 */
		public HelpFrame setTextAndHighlight(int textStringResourceId, Renderable highlightRenderable) {
			this.textStringResourceId = textStringResourceId;
			this.highlightRenderable = highlightRenderable;
			textRelativeToHighlightRenderable = true;
			showTextPointer = true;
			return this;
		}
		
		public HelpFrame setTextAndHighlight(int textStringResourceId, Callable<Renderable> highlightRenderableCallable) {
			this.textStringResourceId = textStringResourceId;
			this.highlightRenderableCallable = highlightRenderableCallable;
			textRelativeToHighlightRenderable = true;
			showTextPointer = true;
			return this;
		}
		
		/**
		 * The text stays at the fixed position, but the pointer is still on, so
		 * showNextScriptFrame() uses the highlight as the anchor and a pointer is drawn toward it.
		 */
		public HelpFrame setTextAndHighlight(int textStringResourceId, Renderable highlightRenderable, Position fixedTextPosition) {
			this.textStringResourceId = textStringResourceId;
			this.highlightRenderable = highlightRenderable;
			this.fixedTextPosition = fixedTextPosition;
			showTextPointer = true;
			return this;
		}
		
		public HelpFrame setTextAndHighlight(int textStringResourceId, Callable<Renderable> highlightRenderableCallable, Position fixedTextPosition) {
			this.textStringResourceId = textStringResourceId;
			this.highlightRenderableCallable = highlightRenderableCallable;
			this.fixedTextPosition = fixedTextPosition;
			showTextPointer = true;
			return this;
		}
		
		public Position getFixedTextPosition() {
			return fixedTextPosition;
		}

		public Renderable getTextRelativeRenderable() {
			return textRelativeRenderable;
		}
		
		public boolean shouldShowTextPointer() {
			return showTextPointer;
		}

		public boolean isTextRelativeToHighlightRenderable() {
			return textRelativeToHighlightRenderable;
		}

		/**
		 * The callable, when set, takes precedence and is evaluated on every call, so the
		 * highlight target is resolved only when the frame is shown. If the callable throws, the
		 * result is null and the frame shows no highlight.
		 */
		public Renderable getHighlightRenderable() {
			if(highlightRenderableCallable != null) {
				try {
					return highlightRenderableCallable.call();
				} catch (Exception e) {
				}
				return null;
			} else {
				return highlightRenderable;
			}
		}

		public HelpFrame setHighlightRenderable(Renderable highlightRenderable) {
			this.highlightRenderable = highlightRenderable;
			return this;
		}

		/**
		 * Any positive value schedules an automatic advance to the next frame after that many
		 * milliseconds. Zero or a negative value leaves advancing to the user.
		 */
		public HelpFrame setAutoAdvanceDelayMillis(int autoAdvanceDelayMillis) {
			this.autoAdvanceDelayMillis = autoAdvanceDelayMillis;
			return this;
		}

		public int getAutoAdvanceDelayMillis() {
			return autoAdvanceDelayMillis;
		}

		public Runnable getRunBefore() {
			return runBefore;
		}

		public HelpFrame setRunBefore(Runnable runBefore) {
			this.runBefore = runBefore;
			return this;
		}

		public Runnable getRunAfter() {
			return runAfter;
		}

		public HelpFrame setRunAfter(Runnable runAfter) {
			this.runAfter = runAfter;
			return this;
		}
	}

	/**
	 * Ordered list of frames plus hooks and analytics actions that run once around the whole
	 * script.
	 */
	public static final class HelpScript {
		private List<HelpFrame> frames = new LinkedList<HelpFrame>();
		private String scriptAnalyticsStartAction;
		private String scriptAnalyticsEndAction;
		private Runnable runBefore;
		private Runnable runAfter;
		/**
		 * Optional. When null, no analytics events are sent for this script or any of its frames.
		 */
		private Analytics analytics;

		public HelpScript() {
			super();
		}
		
		public HelpScript(Analytics analytics) {
			super();
			this.analytics = analytics;
		}
		
		public Analytics getAnalytics() {
			return analytics;
		}

		public String getScriptAnalyticsStartAction() {
			return scriptAnalyticsStartAction;
		}

		public HelpScript setScriptAnalyticsStartAction(String scriptAnalyticsStartAction) {
			this.scriptAnalyticsStartAction = scriptAnalyticsStartAction;
			return this;
		}

		public String getScriptAnalyticsEndAction() {
			return scriptAnalyticsEndAction;
		}

		public HelpScript setScriptAnalyticsEndAction(String scriptAnalyticsEndAction) {
			this.scriptAnalyticsEndAction = scriptAnalyticsEndAction;
			return this;
		}

		public List<HelpFrame> getFrames() {
			return frames;
		}

		public HelpScript addFrame(HelpFrame frame) {
			frames.add(frame);
			return this;
		}

		public Runnable getRunBeforeScript() {
			return runBefore;
		}

		public HelpScript setRunBeforeScript(Runnable runBefore) {
			this.runBefore = runBefore;
			return this;
		}

		public Runnable getRunAfterScript() {
			return runAfter;
		}

		public HelpScript setRunAfterScript(Runnable runAfter) {
			this.runAfter = runAfter;
			return this;
		}
	}
	
	/**
	 * Attached to both the text container and its inner TextView, so a tap anywhere on the text
	 * box advances the script.
	 */
	private final View.OnClickListener onTextLayoutViewClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			onShowNextScriptFrameClick();
		}
	};
	
	/**
	 * Shared by highlight sprites and click handling so that every advance path goes through
	 * showNextScriptFrame() and its 500 ms throttle.
	 */
	private final Runnable showNextScriptFrameRunnable = new Runnable() {
		@Override public void run() {
			showNextScriptFrame();
		}
	};
	
	private int screenWidth, screenHeight;
	private Layer parentLayer;
	private Context context;
	private View textLayoutView = null;
	/**
	 * The anchor renderable's bounds moved to absolute screen coordinates. It is written in
	 * setText() and read later on the UI thread during positioning; null means there is nothing to
	 * place the text against.
	 */
	private Rect textRelativeRenderableBounds = null;
	private HelpScript script = null;
	/**
	 * Null whenever no script is running, which makes showNextScriptFrame() a no-op after hide().
	 */
	private Iterator<HelpFrame> frameIter = null;
	/**
	 * Only frames without an auto-advance delay set this value, to now + 500. Advances requested
	 * before that moment are ignored, so a quick double tap cannot skip a frame.
	 */
	private long nextFrameCanBeDisplayedAfterMillis = 0;	// System time millis.
	private HelpFrame currentFrame;
	private HelpFrame textFrame;	// Frame of the shown text, only touched on the UI thread.

	public HelpOverlay(Context context, int screenWidth, int screenHeight) {
		// The full-screen bounds and wanting events let the overlay take touches meant for the
		// scene below while a script runs.
		super(true);
		this.context = context;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		setName("helpOverlay");
		setWantEvents(true);
		setBounds(0, 0, screenWidth, screenHeight);
	}

	public void show(HelpScript script) {
		// Ending any running script first fires its after-frame and after-script hooks before the
		// new script starts.
		hide();
		parentLayer = GameController.getInstance().getScene();
		if(parentLayer != null) {
			parentLayer.add(this);
		}
		this.script = script;
		this.frameIter = script.getFrames().iterator();
		if(script.getRunBeforeScript() != null) {
			script.getRunBeforeScript().run();
		}
		// Logged after this.script is set, because logAnalyticsAction() reads the analytics object
		// from the current script.
		this.logAnalyticsAction(script.getScriptAnalyticsStartAction());
		showNextScriptFrame();
	}

	/**
	 * Order matters: the current frame's runAfter runs before the script-level runAfter. The
	 * script is then cleared, the sprites and the text view are removed, and the overlay is
	 * detached from the scene. Calling hide() again is harmless, because every step checks for
	 * null.
	 */
	public void hide() {
		runAfterCurrentFrame();
		currentFrame = null;
		if(script != null && script.getRunAfterScript() != null) {
			script.getRunAfterScript().run();
		}
		this.script = null;
		this.frameIter = null;
		removeAll();
		removeTextView();
		if(parentLayer != null) {
			parentLayer.remove(this);
		}
	}

	private void logAnalyticsAction(String analyticsAction) {
		// Null or empty actions are skipped. After hide() has cleared the script, nothing is sent
		// at all.
		if(analyticsAction != null && !analyticsAction.isEmpty()) {
			if(script != null && script.getAnalytics() != null) {
				script.getAnalytics().sendEvent("Help", analyticsAction, null, null);
			}
		}
	}

	private void removeTextView() {
		// Android views may only be touched on the UI thread. The view is made invisible before it
		// is removed so it is not drawn in between.
		AndroidUtils.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(textLayoutView != null) {
					textLayoutView.setVisibility(View.INVISIBLE);
					GameActivity.getInstance().removeView(textLayoutView);
					textLayoutView = null;
				}
			}
		});
	}

	/**
	 * Advances the script by one frame. The end-of-script action is logged before hide(), because
	 * hide() nulls the script that logging depends on. The next frame's runBefore runs before its
	 * highlight is looked up, so any state it sets is visible to a highlight callable.
	 */
	private void showNextScriptFrame() {
		long now = System.currentTimeMillis();
		if(frameIter == null) {
			return;
		}
		if(now < nextFrameCanBeDisplayedAfterMillis) {
			return;
		}
		if(!frameIter.hasNext()) {
			logAnalyticsAction(script.getScriptAnalyticsEndAction());
			hide();
			return;
		}

		// Closes the outgoing frame before currentFrame is replaced.
		runAfterCurrentFrame();

		currentFrame = frameIter.next();
		logAnalyticsAction(currentFrame.getAnalyticsAction());
		if(currentFrame.getRunBefore() != null) {
			currentFrame.getRunBefore().run();
		}
		// Clears the previous frame's highlight, pointer and pending auto-advance action, which
		// are all children of this layer.
		removeAll();
		removeTextView();
		Renderable highlightRenderable = currentFrame.getHighlightRenderable();
		if(highlightRenderable != null) {
			highlightRenderable(highlightRenderable);
		}
		if(currentFrame.getTextStringResourceId() > 0) {
			Renderable textRelativeRenderable = currentFrame.getTextRelativeRenderable();
			// When either flag is set, the highlight overrides the frame's own text anchor. If no
			// highlight resolved, the text is anchored to nothing and falls back to a fixed or
			// centred position.
			if(currentFrame.isTextRelativeToHighlightRenderable() || currentFrame.shouldShowTextPointer()) {
				textRelativeRenderable = highlightRenderable;
			}
			setText(currentFrame.getTextStringResourceId(), textRelativeRenderable);
		}
		if(currentFrame.getAutoAdvanceDelayMillis() > 0) {
			setAutoAdvanceDelayMillis(currentFrame.getAutoAdvanceDelayMillis());
		} else {
			nextFrameCanBeDisplayedAfterMillis = now + 500;
		}
	}

	private void runAfterCurrentFrame() {
		if(currentFrame != null && currentFrame.getRunAfter() != null) {
			currentFrame.getRunAfter().run();
		}
	}

	private void setAutoAdvanceDelayMillis(int delayMillis) {
		if(delayMillis <= 0) {
			return;
		}
		// A one-shot delayed action on this layer. It calls showNextScriptFrame() and then removes
		// itself. If the frame changes first, removeAll() in showNextScriptFrame() drops it.
		add(new UpdatableActionBuilder()
			.delay(delayMillis)
			.execute(new Runnable() {
				@Override public void run() {
					showNextScriptFrame();
				}
			})
			.removeSelf(this)
			.getAction());
	}

	private void setText(final int stringResourceId, final Renderable textRelativeRenderable) {
		// The anchor bounds are captured here, on the calling thread, so the UI-thread positioning
		// later works from a fixed snapshot.
		final PointF absPos = GameController.getInstance().getAbsolutePosition(textRelativeRenderable);
		if(textRelativeRenderable == null) {
			textRelativeRenderableBounds = null;
		} else {
			// Cache for later use in positioning the view.
			textRelativeRenderableBounds = new Rect(textRelativeRenderable.getBounds());
			textRelativeRenderableBounds.offsetTo((int) absPos.x, (int) absPos.y);
		}
		// currentFrame may change before the posted runnable runs, so the frame is captured now
		// and handed over as textFrame.
		final HelpFrame frame = currentFrame;
		AndroidUtils.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				textFrame = frame;
				addTextOnUIThread(stringResourceId);
			}
		});
	}

	private void addTextOnUIThread(int stringResourceId) {
		// Set up the text view and position it relative to the renderable. Only half screen width
		// can be used by default.
		final int defaultTextWidth = screenWidth / 2;
		// Each frame inflates a fresh view; removeTextView() has already queued removal of the
		// previous one on the same UI thread.
		textLayoutView = LayoutInflater.from(context).inflate(R.layout.help_text, null);
		textLayoutView.setVisibility(View.INVISIBLE);	// Don't show it until it is positioned!

		// The dimensions are guesses only, they'll be corrected in positionTextView.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(defaultTextWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		layoutParams.setMargins(0, 0, 0 ,0);
		textLayoutView.setLayoutParams(layoutParams);

		final TextView textView = (TextView)textLayoutView.findViewById(R.id.text_view);

		// Set text and positiong correctly once the text has been laid out and its
		// dimensions therefore known.
		textView.setText(Html.fromHtml(context.getString(stringResourceId)));
		textView.setMovementMethod(new ScrollingMovementMethod());
		ViewTreeObserver viewTreeObserver = textView.getViewTreeObserver();
		// The real size is known only after the first layout pass. The listener then places the
		// view and unregisters itself, so positioning happens once per view.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				positionTextView();
				textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		textLayoutView.setOnClickListener(onTextLayoutViewClickListener);
		textLayoutView.setFocusable(true);
		textView.setOnClickListener(onTextLayoutViewClickListener);
		textView.setFocusable(true);
		AndroidViewUtils.setTypefacesOnViewTree(textLayoutView, TypefaceFactory.getInstance().getLightTextTypeface());
		// The view stays invisible here until positionTextView() sets its final size and margins.
		GameActivity.getInstance().addTransientView(textLayoutView);
	}

	/**
	 * Places the text box in one of three ways: at the frame's fixed Position, in free screen
	 * space around the anchor, or at the screen centre. For example, with a line height of 40, 5
	 * lines and 20 px of padding, maxExpectedTextHeight is 40 * 2 + 20 = 100.
	 */
	private void positionTextView() {
		if(textLayoutView == null) {
			return;
		}
		int width = textLayoutView.getWidth();
		int height = textLayoutView.getHeight();
		
		TextView view = ((TextView)textLayoutView.findViewById(R.id.text_view));
		int numLines = view.getLineCount();
		// The layout height beyond the text view's own height is the padding.
		int padding = height - view.getHeight();
		
		// Maximum expected text height should place the text box at the top of the screen
		// and not cause it to overlap any content. Partially fitting text is anyway scrollable.  
		int maxExpectedTextHeight = (int) Math.ceil(view.getLineHeight() * Math.min(2, numLines)) + padding;
		
		int xBits, yBits;
		int leftX, topY;
		Position fixedTextPosition = textFrame.getFixedTextPosition();
		if(fixedTextPosition != null) {	// Case 1: Fixed text position.
			xBits = fixedTextPosition.getXBits();
			if(xBits == LEFT) {
				leftX = 0;
			} else if(xBits == RIGHT) {
				// RIGHT puts the box flush with the right screen edge, and BOTTOM flush with the
				// bottom edge. Centring splits the leftover space in half.
				leftX = screenWidth - width;
			} else {
				leftX = (screenWidth - width) / 2;
			}
			yBits = fixedTextPosition.getYBits();
			if(yBits == TOP) {
				topY = 0;
			} else if(yBits == BOTTOM) {
				topY = screenHeight - height;
			} else {
				topY = (screenHeight - height) / 2;
			}
		} else if(textRelativeRenderableBounds != null) {	// Case 2: Text positioned relative to renderable.
			// Find optionally relative position where the text will fit.
			Rect rect = selectTextRect(width, height, maxExpectedTextHeight);
			// The box is shrunk to the chosen free rectangle. Text that no longer fits can still
			// be scrolled through the ScrollingMovementMethod.
			if(rect.width() < width) {
				width = rect.width();
			}
			if(rect.height() < height) {
				height = rect.height();
			}
			// Within the free rectangle, the box goes to whichever end lies farther from the
			// anchor's leading edge. For example, with a rect from top 0 to bottom 250, a height
			// of 120 and an anchor top of 250: position 0 is 250 away and position 130 is 120
			// away, so topY = 0.
			leftX = getPositionForMaxDistance(rect.left, rect.right - width, textRelativeRenderableBounds.left, textRelativeRenderableBounds.right);
			topY = getPositionForMaxDistance(rect.top, rect.bottom - height, textRelativeRenderableBounds.top, textRelativeRenderableBounds.bottom);
		} else {	// Case 3: There is no renderable to position the text relative to; position it in the center.
			leftX = (screenWidth - width) / 2;
			topY = (screenHeight - height) / 2;
		}

		// Fixed-position frames also get a pointer when they highlight something, because their
		// anchor bounds are still set.
		if(textFrame.shouldShowTextPointer() && textRelativeRenderableBounds != null) {
			setupTextPointer(leftX, topY, width, height, padding);
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP);
		layoutParams.setMargins(leftX, topY, 0, 0);
		textLayoutView.setLayoutParams(layoutParams);
		textLayoutView.setVisibility(View.VISIBLE);
		textLayoutView.requestFocus();
	}

	/**
	 * Subtracts the anchor from the screen area and walks the rectangles that make up the
	 * remaining region. On a 1000x600 screen with an anchor at (400,250)-(600,350), these are the
	 * band above, the strips to the left and right, and the band below. The method prefers the
	 * largest rectangle that holds the whole box, then the largest one that is wide enough and at
	 * least maxExpectedTextHeight tall, then the largest by area, and finally the full screen.
	 */
	private Rect selectTextRect(int textWidth, int textHeight, int maxExpectedTextHeight) {
		Region availableRegion = new Region(0, 0, screenWidth, screenHeight);
		availableRegion.op(textRelativeRenderableBounds, Region.Op.DIFFERENCE);
		RegionIterator iter = new RegionIterator(availableRegion);
		Rect out = new Rect();
		Rect thatFitsEntirely = null;
		int largestAreaThatFitsEntirely = 0;
		Rect thatMightFitPartially = null;
		int largestAreaThatMightFitPartially = 0;
		Rect largestRect = null;
		int largestArea = 0;
		while(iter.next(out)) {
			int rectWidth = out.width();
			int rectHeight = out.height();
			int area = rectWidth * rectHeight;
			// Because the comparisons are strict, the first rectangle met wins when two have equal
			// area.
			if(area > largestArea) {
				largestArea = area;
				largestRect = new Rect(out);
			}
			if(rectWidth >= textWidth) {
				if(rectHeight >= textHeight) {
					if(area > largestAreaThatFitsEntirely) {
						largestAreaThatFitsEntirely = area;
						thatFitsEntirely = new Rect(out);
					}
				} else if(area > largestAreaThatMightFitPartially && rectHeight >= maxExpectedTextHeight) {
					largestAreaThatMightFitPartially = area;
					thatMightFitPartially = new Rect(out);
				}
			}
		}
		Rect rect;
		if(thatFitsEntirely != null) {
			rect = thatFitsEntirely;
		} else if(thatMightFitPartially != null) {
			rect = thatMightFitPartially;
		} else if(largestRect != null) {
			rect = largestRect;
		} else {
			// Something went wrong, just use the screen!
			rect = new Rect(0, 0, screenWidth, screenHeight);
		}
		return rect;
	}
	
	/**
	 * Returns pos1 or pos2, whichever is farther from target1. When they are equally far, pos2
	 * wins.
	 */
	private int getPositionForMaxDistance(int pos1, int pos2, int target1, int target2) {
		int dist1 = Math.abs(target1 - pos1);
		int dist2 = Math.abs(target1 - pos2);
		return dist1 > dist2 ? pos1 : pos2;
	}
	
	/**
	 * Connects the nearest side of the text box to the facing side of the padded object with a
	 * line, and puts a dot at the object end. The side is chosen by testing left, right, above and
	 * below in that order.
	 */
	private void setupTextPointer(int textLeft, int textTop, int textWidth, int textHeight, int textPadding) {
		int p1x, p1y, p2x, p2y;
		// View rect is the visible part of the text, inset by padding (which is assumed equal in all directions!).
		int viewLeft = textLeft + textPadding;
		int viewRight = textLeft + textWidth - textPadding;
		int viewTop = textTop + textPadding;
		int viewBottom = textTop + textHeight - textPadding;
		int objectLeft = textRelativeRenderableBounds.left - HIGHLIGHT_PADDING;
		int objectRight = textRelativeRenderableBounds.right + HIGHLIGHT_PADDING;
		int objectTop = textRelativeRenderableBounds.top - HIGHLIGHT_PADDING;
		int objectBottom = textRelativeRenderableBounds.bottom + HIGHLIGHT_PADDING;
		
		int viewCenterX = textLeft + textWidth / 2;
		int objectCenterX = objectLeft + (objectRight - objectLeft) / 2;
		
		int viewCenterY = textTop + textHeight / 2;
		int objectCenterY = objectTop + (objectBottom - objectTop) / 2;

		if(viewRight < objectLeft) {	// Text box to the left of object.
			p1x = viewRight; p1y = viewCenterY; p2x = objectLeft; p2y = objectCenterY;
		} else if(viewLeft > objectRight) {	// Text box to the right of object.
			p1x = viewLeft; p1y = viewCenterY; p2x = objectRight; p2y = objectCenterY;
		} else if(viewBottom < objectTop) {		// Text box above the object.
			p1x = viewCenterX; p1y = viewBottom; p2x = objectCenterX; p2y = objectTop;
		} else if(viewTop > objectBottom) {		// Text box below the object.
			p1x = viewCenterX; p1y = viewTop; p2x = objectCenterX; p2y = objectBottom;
		} else {
			// Text rect and object overlap, don't add a text pointer.
			return;
		}
		// With a highlight line width of 3, the pointer is 10 wide.
		float lineWidth = HelpOverlay.HIGHLIGHT_LINE_WIDTH + 7f;	// +7f to make pointer a bit wider than the highlight.
		LinesRenderable linesRenderable = new LinesRenderable(new int[] { p1x, p1y, p2x, p2y });
		linesRenderable.setLineWidth(lineWidth);
		EllipseRenderable circleRenderable = new EllipseRenderable(p2x, p2y, lineWidth);
		CompositeRenderable compositeRenderable = new CompositeRenderable();
		compositeRenderable.add(linesRenderable);
		compositeRenderable.add(circleRenderable);
		final Sprite sprite = new Sprite(compositeRenderable);
		sprite.setARGB(context.getResources().getColor(R.color.help_object_highlight_pointer_color));
		final HelpFrame frame = textFrame;
		// Called on the UI thread, but sprites are added on the update thread. The frame check
		// there drops the pointer if the script has moved on in the meantime.
		GameController.getInstance().queueEventForUpdateThread(new Runnable() {
			@Override public void run() {
				if(currentFrame == frame) {
					add(sprite);
				}
			}
		});
	}
	
	/**
	 * Clamps the padded box to the screen. For example, with absPos.x = 100 and a bounds width of
	 * 50, left = 94 and right = min(screenWidth - 3, 156), which gives w = 62 on a wide screen.
	 */
	private void highlightRenderable(Renderable renderable) {
		
		PointF absPos = GameController.getInstance().getAbsolutePosition(renderable);
		Rect b = renderable.getBounds();
		float left = Math.min(screenWidth - 1, Math.max(0, absPos.x - HIGHLIGHT_PADDING));
		float top = Math.min(screenHeight - 1, Math.max(0, absPos.y - HIGHLIGHT_PADDING));
		float right = Math.min(screenWidth - HIGHLIGHT_LINE_WIDTH, absPos.x - HIGHLIGHT_PADDING + b.width() + HIGHLIGHT_PADDING * 2);
		float bottom = Math.min(screenHeight - HIGHLIGHT_LINE_WIDTH, absPos.y - HIGHLIGHT_PADDING + b.height() + HIGHLIGHT_PADDING * 2);
		int w = Math.round(right - left);
		int h = Math.round(bottom - top);
		
		CompositeRenderable highlightRenderable = new CompositeRenderable();
		
		Sprite backRect = new Sprite(new RectangleRenderable(w, h, 9));
		backRect.setARGB(context.getResources().getColor(R.color.help_object_highlight_back_color));
		highlightRenderable.add(backRect);
		
		Sprite rect = new Sprite(new RectangleRenderable(w, h, 3));
		int baseColor = context.getResources().getColor(R.color.help_object_highlight_base_color);
		// The border's lightness fades from 0.5 to 1 and back over 800 ms each way.
		rect.clearAndSetSpriteAction(new UpdatableActionBuilder(true)
				.addAction(new ColorLightnessFaderAction(rect, baseColor, 0.5f, 1f, 800, Linear.INSTANCE))
				.addAction(new ColorLightnessFaderAction(rect, baseColor, 1f, 0.5f, 800, Linear.INSTANCE))
				.getAction());
		highlightRenderable.add(rect);
		
		// Handed showNextScriptFrameRunnable, so the highlight itself is also wired to advance the
		// script.
		TappableButtonSprite sprite = new TappableButtonSprite(context, highlightRenderable, showNextScriptFrameRunnable, null);
		sprite.setPosition(left, top);
		add(sprite);
	}

	/**
	 * UI-thread clicks are moved onto the update thread, where the layer's children and the frame
	 * state are changed.
	 */
	private void onShowNextScriptFrameClick() {
		GameController.getInstance().queueEventForUpdateThread(showNextScriptFrameRunnable);
	}
	
	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// Only key-up counts, so a single Back press ends the script once. Returning true consumes
		// the event while the overlay is showing.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				GameController.getInstance().queueEventForUpdateThread(new Runnable() {
					@Override
					public void run() {
						hide();
					}
				});
				return true;
			}
		}
		return super.onKeyEvent(keyCode, event);
	}
}
