package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.easing.EasingFunction;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * Moves a Sprite over duration ms; start, end and distance are resolved on the first update after
 * each reset().
 */
public class MoveAction extends SpriteAction {
	private float distanceX;
	private float distanceY;
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	private int duration;
	private EasingFunction xEasingFunction;
	private EasingFunction yEasingFunction;
	
	private boolean isRelative = false;
	
	private boolean needsInit;
	
	/**
	 * If true, then the start point will be marked as set, 
	 * and will not be updated based on the Sprite's current
	 * position
	 */
	private boolean isFixedStart = false;

	private MoveAction(Sprite sprite, 
			float endX, 
			float endY, 
			int duration,
			EasingFunction xEasingFunction,
			EasingFunction yEasingFunction) {
		super(sprite);
		this.endX = endX;
		this.endY = endY;
		this.duration = duration;
		this.xEasingFunction = xEasingFunction;
		this.yEasingFunction = yEasingFunction;
		
		// Sets needsInit; the factories set their own fields after this returns, before the first
		// update.
		reset();
	}
	
	/**
	 * This creates an action that will animate a Sprite 
	 * from a given beginning point to the given ending point
	 * using the given EasingFunctions, over the given amount
	 * of time.
	 */
	public static MoveAction createMoveAction(Sprite sprite, 
			float startX, 
			float startY, 
			float endX, 
			float endY, 
			int duration,
			EasingFunction xEasingFunction,
			EasingFunction yEasingFunction) {
		MoveAction action = new MoveAction(sprite, endX, endY,
				duration, xEasingFunction, yEasingFunction);
		action.startX = startX;
		action.startY = startY;
		// Keeps the given start; the first update only derives the distance from it.
		action.isFixedStart = true;
		return action;
	}

	/**
	 * Create an action that will animate a Sprite to the given 
	 * position using the given EasingFunctions, over the given amount
	 * of time. The calculation for the starting point is performed after 
	 * the first execution.
	 * 
	 */
	public static MoveAction createMoveToAction(Sprite sprite, 
			float toX, 
			float toY, 
			int duration,
			EasingFunction xEasingFunction,
			EasingFunction yEasingFunction) {
		return new MoveAction(sprite, toX, toY, duration,
				xEasingFunction, yEasingFunction);
	}
	
	/**
	 * Create an action that will animate a Sprite from a starting position to 
	 * an end position relative to the start position using the given EasingFunctions.
	 */
	public static MoveAction createRelativeMoveToAction(Sprite sprite,
			float toX,
			float toY,
			int duration,
			EasingFunction xEasingFunction,
			EasingFunction yEasingFunction) {
		MoveAction action = new MoveAction(sprite, 0, 0, 
				duration, xEasingFunction, yEasingFunction);
		// Relative moves store the offset; the end point is derived at the first update.
		action.distanceX = toX;
		action.distanceY = toY;
		action.isRelative = true;
		return action;
	}
	
	@Override
	public void reset() {
		super.reset();
		needsInit = true;
	}
	
	@Override
	public void updateAction() {
		Sprite sprite = getSprite();
		
		if (needsInit) {
			if (!isFixedStart) {
				startX = sprite.getX();
				startY = sprite.getY();
			}

			// Example: a sprite at (10, 20) with an offset of (5, -5) ends at (15, 15).
			if (isRelative) {
				endX = startX + distanceX;
				endY = startY + distanceY;
			} else {
				// Recomputed on each init, so after reset() a move-to starts from the sprite's
				// current position.
				distanceX = endX - startX;
				distanceY = endY - startY;
			}
			
			needsInit = false;
		}

		long diffTime = getElapsedTime();
		float currentX = xEasingFunction.ease(diffTime, startX, distanceX, duration);
		float currentY = yEasingFunction.ease(diffTime, startY, distanceY, duration);

		// Snaps to the exact end point once time is up.
		if (diffTime >= duration) {
			setFinished(true);
			currentX = endX;
			currentY = endY;
		}
		
		sprite.setPosition(currentX, currentY);
	}
}
