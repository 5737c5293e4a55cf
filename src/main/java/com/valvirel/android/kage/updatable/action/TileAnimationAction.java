package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.sprite.Sprite;

/**
 * An UpdatableAction which animates a Sprite through its painted Bitmap tiles.
 * 
 * If you're working with a Sprite that has more than one tile (i.e. sprite sheet
 * based), then this Action will play the animation.
 *
 */
public class TileAnimationAction extends SpriteAction {
	private boolean needsInit = true;
	private int startTileIdx;
	private int endTileIdx;
	private int durationPerFrame; //ms
	private boolean looped;
	
	/**
	 * @param endTileIdx
	 *            The tile index (exclusive) at which the animation wraps; -1 uses the Sprite's tile count
	 */
	public TileAnimationAction(Sprite sprite, int startTileIdx, int endTileIdx, int durationPerFrame, boolean looped) {
		super(sprite);
		this.startTileIdx = startTileIdx;
		this.endTileIdx = endTileIdx;
		this.durationPerFrame = durationPerFrame;
		this.looped = looped;
	}
	
	public TileAnimationAction(Sprite sprite, int startTileIdx, int durationPerFrame, boolean looped) {
		this(sprite, startTileIdx, -1, durationPerFrame, looped);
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
			needsInit = false;
			
			if (endTileIdx == -1) {
				// Resolved once; the tile count stays in endTileIdx across resets.
				endTileIdx = sprite.getNumTiles();
			}
			
			// The start tile shows at once; the first advance comes after durationPerFrame.
			sprite.setCurrentTileIndex(this.startTileIdx);
		}
		
		long elapsed = getElapsedTime();
		if (elapsed >= durationPerFrame) {
			// The next update restamps the start time, so each frame is timed from the slice after
			// the switch.
			resetStartTime();

			int nextTileIdx = sprite.getCurrentTileIndex() + 1;

			// Example: start 2 and end 5 cycle 2, 3, 4, 2; a run that is not looped finishes back
			// on the start tile.
			if (nextTileIdx >= this.endTileIdx) {
				nextTileIdx = this.startTileIdx;
				if (!looped) {
					setFinished(true);
				}
			}
			
			sprite.setCurrentTileIndex(nextTileIdx);
		}
	}
}
