/*
 * Renderable whose float position can be set and read.
 */
package com.valvirel.android.kage.renderable;

import com.valvirel.android.kage.Renderable;

public interface PositionableRenderable extends Renderable {
	void setPosition(float x, float y);
	float getX();
	float getY();
}
