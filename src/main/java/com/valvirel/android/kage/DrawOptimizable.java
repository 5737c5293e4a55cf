package com.valvirel.android.kage;

import javax.microedition.khronos.opengles.GL10;

/**
 * A {@link Renderable} can implement this interface to share GL setup across batched draws
 */
public interface DrawOptimizable {
    /**
     * Sets up the {@link GL10} state for batch drawing.
     * @param gl
     */
    void setupDrawContext(GL10 gl);
    
    /**
     * Restores the {@link GL10} state after batch drawing
     */
    void tearDownDrawContext(GL10 gl);
}
