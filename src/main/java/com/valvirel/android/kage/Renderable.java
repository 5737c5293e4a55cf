package com.valvirel.android.kage;

import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL10;

/**
 * Any object that can be drawn on the screen should
 * implement this.
 * 
 */
public abstract interface Renderable extends Item {
  
  /**
   * Draws the whole renderable; the overload below draws a single row. Callers can check
   * needsRedraw first to skip unchanged content.
   */
  public abstract void draw(GL10 gl);
  
  /**
   * Draws the given row.
   */
  public abstract void draw(final GL10 gl, final int row);
  
  public abstract int getNumTiles();

  public abstract int getTileHeight();

  public abstract int getTileWidth();
  
  /**
   * Return the current bounding box, which can be set
   * using {@link #setBounds(int, int, int, int)}.
   *  
   * @return  The current bounding box.
   */
  public abstract Rect getBounds();


  /**
   * Set the bounding box.
   */
  public abstract void setBounds(int left, int top, int right, int bottom);
  
  /**
   * If you make a change that causes something to
   * need to be redrawn, set this to true.
   */
  public abstract void dirty(boolean dirty);

  
  /**
   * Whether this renderable needs to be redrawn.
   * 
   * @return True if needs to be (re)drawn.
   */
  public abstract boolean needsRedraw();
  
  /**
   * Whether this renderable is made of tiles.
   */
  public abstract boolean isTiled();
}
