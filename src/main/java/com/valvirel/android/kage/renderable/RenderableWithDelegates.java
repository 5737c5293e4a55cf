package com.valvirel.android.kage.renderable;

import com.valvirel.android.kage.Renderable;

import java.util.List;

/**
 * This is for any Renderable that has child renderables of its own,
 * so that events can be delegated to them.
 */
public interface RenderableWithDelegates extends Renderable {
	/**
	 * Implementations here return read-only or live views, so callers should not modify the list.
	 */
	List<Renderable> getDelegates();
}
