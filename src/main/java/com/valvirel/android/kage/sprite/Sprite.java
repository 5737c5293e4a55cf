package com.valvirel.android.kage.sprite;

import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.TransformListener;
import com.valvirel.android.kage.Updatable;
import com.valvirel.android.kage.listeners.KeyEventListener;
import com.valvirel.android.kage.listeners.MotionEventListener;
import com.valvirel.android.kage.listeners.OrientationEventListener;
import com.valvirel.android.kage.listeners.ScreenOrientationEventListener;
import com.valvirel.android.kage.renderable.DelegatingRenderableOnMotionHandler;
import com.valvirel.android.kage.renderable.PositionableRenderable;
import com.valvirel.android.kage.renderable.RenderableWithDelegates;
import com.valvirel.android.kage.updatable.action.UpdatableAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionSequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A renderable sprite.  Sprites may be static, tiled, or animated.
 * 
 * Implementation details:  Sprite delegates to Renderable, so it should be
 * thought of as a drawable instance. Think: Model vs. Texture, or Avatar vs.
 * Sprite Sheet.
 * 
 */
public class Sprite implements RenderableWithDelegates, PositionableRenderable, Updatable, KeyEventListener, 
    MotionEventListener, OrientationEventListener, ScreenOrientationEventListener {
  
  /**
   * Kind value for sprites with no particular kind. The no-argument constructors use 0, not this
   * value.
   */
  public static final int KIND_ANONYMOUS = -1;
  
  /**
   * Public so the nested attachment listener can force a rebuild when the controller's matrix
   * changes. Every setter that changes position, scale, rotation or attachment must set it, or
   * draw() and getBounds() keep using a stale matrix.
   */
  public boolean needsMatrixRecalc = true;
  private Renderable renderable;
  private String name;
  private int kind;
  private float[] computedMatrix = new float[16];
  private float x, y;
  
  // Transformation members. As new transforms are added, be sure to initialize
  // here and handle in clearTransformations().
  private float scaleXMultiplier = 1.0f, scaleYMultiplier = 1.0f;
  private boolean isScaleSet = false;
  private float scaleXOrigin = 0.0f, scaleYOrigin = 0.0f;
  private float rotateDegrees = 0.0f;
  private boolean isRotateSet = false;
  private float rotateXOrigin = 0.0f, rotateYOrigin = 0.0f;
  private boolean isColorSet = false;
  private float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 1.0f;
  private boolean isVisible = true;
  
  private boolean blendFuncSet = false;
  private int blendFuncSrc;
  private int blendFuncDest;
  
  private int currentTileIndex = 0;
  
  private DelegatingRenderableOnMotionHandler motionHandler;
  
  private UpdatableAction spriteAction;
  
  /** Optionally attach transforms to another sprite. */
  private List<TransformListener> transformListeners = null;
  
  /** Optionally sign up to attach transforms. */
  private AttachmentTransformListener attachTransformListener = null;
  
  public Sprite(int kind, String name) {
    this.motionHandler = new DelegatingRenderableOnMotionHandler();
    this.setKind(kind);
    this.setName(name);
  }
  
  public Sprite() {
    this(0, "");
  }
  
  public Sprite(int kind, String name, Renderable renderable) {
    this(kind, name);
    this.setRenderable(renderable);
  }
  
  public Sprite(Renderable renderable) {
    this(0, "", renderable);
  }
  
  /**
   * @return the renderable for this sprite.  May return null if none set.
   */
  public Renderable getRenderable() {
    return this.renderable;
  }
  
  /**
   * Sets the renderable for this sprite.
   * @param renderable
   */
  public void setRenderable(Renderable renderable) {
    this.renderable = renderable;
    this.renderable.dirty(true);
    this.currentTileIndex = 0;
    needsMatrixRecalc = true;
  }
  
  public List<Renderable> getDelegates() {
    return Collections.singletonList(this.renderable);
  }
  
  public void addTransformListener(TransformListener listener) {
    if (this.transformListeners == null) {
      this.transformListeners = new ArrayList<TransformListener>();
    }
    this.transformListeners.add(listener);
    
    // Now sync.
    if (!this.needsMatrixRecalc) {
      listener.onMatrixChanged(this.computedMatrix);
    }
  }
  
  public void removeTransformListener(TransformListener listener) {
    if (this.transformListeners != null) {
      this.transformListeners.remove(listener);
    }
  }
  
  /**
   * Attach this sprite to another sprite.
   * @param sprite - must not be null
   * @param controllerAttachX
   * @param controllerAttachY
   * @param attachX
   * @param attachY
   */
  public void attachToSprite(Sprite sprite, float controllerAttachX, float controllerAttachY, float attachX, float attachY) {
    this.attachTransformListener = new AttachmentTransformListener();
    this.attachTransformListener.controllerAttachX = controllerAttachX;
    this.attachTransformListener.controllerAttachY = controllerAttachY;
    this.attachTransformListener.thisAttachX = attachX;
    this.attachTransformListener.thisAttachY = attachY;
    sprite.addTransformListener(this.attachTransformListener);
  }
  
  /**
   * Detach this sprite from another.
   * @param sprite
   */
  public void detachFromSprite(Sprite sprite) {
    if (this.attachTransformListener != null) {
      sprite.removeTransformListener(this.attachTransformListener);
      this.attachTransformListener = null;
      this.needsMatrixRecalc = true;
    }
  }
  
  /**
   * Returns the current tile index, or 0 if the renderable is static.  
   * @return
   */
  public int getCurrentTileIndex() {
    return currentTileIndex;
  }
  
  /**
   * Sets the current tile index.  If ti exceeds the number of tiles in the
   * sprite, results are undefined.
   * @param ti
   */
  public void setCurrentTileIndex(int ti) {
    // Marks the sprite dirty only when the index actually changes.
    this.dirty(this.currentTileIndex != ti);
    this.currentTileIndex = ti;
  }
  
  public boolean isTiled() {
    return renderable.isTiled();
  }
  
  public float getX() { return this.x; }
  public float getY() { return this.y; }

  public void setPosition(float x, float y) {
    boolean posChanged = x != this.x || y != this.y;
    if (posChanged) {
      this.dirty(posChanged);
      this.x = x;
      this.y = y;
      this.needsMatrixRecalc = true;
    }
  }
  
  /**
   * Computes the initial transform for this sprite based on its position.
   */
  private void getInitialTransform(float[] matrix) {
    // When attached, the controller's full matrix (position, rotation and scale) is the base. The
    // offset moves this sprite's attach point onto the controller's. Example: x=0,
    // controllerAttach (10,5), thisAttach (2,2) gives a shift of (8,3) in the controller's space.
    if (this.attachTransformListener != null && this.attachTransformListener.controllerMatrix != null) {
      // We are attached.
      System.arraycopy(this.attachTransformListener.controllerMatrix, 0, matrix, 0, 16);
      Matrix.translateM(matrix, 0, 
          this.x + this.attachTransformListener.controllerAttachX - this.attachTransformListener.thisAttachX, 
          this.y + this.attachTransformListener.controllerAttachY - this.attachTransformListener.thisAttachY, 
          0.0f);
    } else {
      // Not attached.
      Matrix.setIdentityM(matrix, 0);
      Matrix.translateM(matrix, 0, this.x, this.y, 0.0f);
    }
  }
  
  /**
   * Useful for computing attacher position.
   * @return homogeneous coordinate of this sprite's current position
   */
  public float[] getComputedPosition() {
    float[] matrix = new float[16];
    getInitialTransform(matrix);
    float[] v = {0, 0, 0, 1};
    Matrix.multiplyMV(v, 0, matrix, 0, v, 0);
    return v;
  }
  
  public Rect getBounds() {
    // Maps only the top-left and bottom-right corners through the full matrix. The rectangle is
    // built from those two points.
    Rect renderableBounds = this.getRenderableBounds();
    if (needsMatrixRecalc) recalculateMatrix();
    
    float[] v = new float[] {renderableBounds.left, renderableBounds.top, 0.0f, 1.0f};
    Matrix.multiplyMV(v, 0, this.computedMatrix, 0, v, 0);
    // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
    // Example: 12.6 becomes 13.
    Rect ret = new Rect((int)(v[0] + 0.5f), (int)(v[1] + 0.5f), 0, 0);
    
    v[0] = renderableBounds.right;
    v[1] = renderableBounds.bottom;
    v[2] = 0.0f;
    v[3] = 1.0f;
    Matrix.multiplyMV(v, 0, this.computedMatrix, 0, v, 0);
    ret.right = (int)(v[0] + 0.5f);
    ret.bottom = (int)(v[1] + 0.5f);
    ret.sort();
    
    return ret;
  }

  /**
   * Only left and top are used; they become the sprite's position.
   */
  public void setBounds(int left, int top, int right, int bottom) {
    this.x = left;
    this.y = top;
    needsMatrixRecalc = true;
  }
  
  public float getScaleX() {
    return this.scaleXMultiplier;
  }
  
  public float getScaleY() {
    return this.scaleYMultiplier;
  }
  
  public float getScaleXOrigin() {
    return this.scaleXOrigin;
  }
  
  public float getScaleYOrigin() {
    return this.scaleYOrigin;
  }
  
  /**
   * Sets the scale. 
   * 
   * Origin is in *this sprite's coordinate space*.  For tiled sprites, the 
   * size of one tile of this sprite is considered.  Origin can be relative
   * (greater than 0 and at most 1, a fraction of width or height) or absolute.
   * 
   * @param scaleXMultiplier 
   * @param scaleYMultiplier
   * @param scaleXOrigin
   * @param scaleYOrigin
   */
  public void setScale(float scaleXMultiplier, float scaleYMultiplier,
      float scaleXOrigin, float scaleYOrigin) {
    boolean transformsChanged = (this.scaleXMultiplier != scaleXMultiplier) 
      || (this.scaleYMultiplier != scaleYMultiplier)
      || (this.scaleXOrigin != scaleXOrigin)
      || (this.scaleYOrigin != scaleYOrigin);
    if (transformsChanged) {
      this.dirty(transformsChanged);
      this.scaleXMultiplier = scaleXMultiplier;
      this.scaleYMultiplier = scaleYMultiplier;
      this.scaleXOrigin = scaleXOrigin;
      this.scaleYOrigin = scaleYOrigin;
      // Scale counts as set only when a multiplier differs from 1. Changing only the origin at
      // scale 1 changes nothing drawn.
      this.isScaleSet = (scaleXMultiplier != 1.0f) || (scaleYMultiplier != 1.0f);
      this.needsMatrixRecalc = true;
    }
  }
  
  public float getRotation() {
    return this.rotateDegrees;
  }
  
  public float getRotateXOrigin() {
    return this.rotateXOrigin;
  }
  
  public float getRotateYOrigin() {
    return this.rotateYOrigin;
  }
  
  /**
   * Sets the rotation, in degrees, about the given point.
   * 
   * Origin is in *this sprite's coordinate space*.  For tiled sprites, the 
   * size of one tile of this sprite is considered.  Origin can be relative
   * or absolute.  For relative translation, the sprite's width or height is
   * used according to the axis.
   * 
   * For example, these two cases produce the same result for a 30 x 60 sprite.
   * 
   * 1) setRotation(60.0f, 0.5f, 0.5f);
   * 2) setRotation(60.0f, 15.0f, 30.0f);
   * 
   * @param degrees
   * @param xOrigin
   * @param yOrigin
   */
  public void setRotation(float degrees, float xOrigin, float yOrigin) {
    boolean transformsChanged = (this.rotateDegrees != degrees) 
      || (this.rotateXOrigin != xOrigin)
      || (this.rotateYOrigin != yOrigin);
    if (transformsChanged) {
      this.dirty(transformsChanged);
      this.rotateDegrees = degrees;
      // A rotation of exactly 0 skips the rotate step altogether, whatever the origin.
      this.isRotateSet = (degrees != 0.0f);
      this.rotateXOrigin = xOrigin;
      this.rotateYOrigin = yOrigin;
      this.needsMatrixRecalc = true;
    }
  }
  

  /**
   * Bounds of the renderable (one tile for tiled renderables).  Used for
   * computing the transformation matrix.
   */
  private Rect getRenderableBounds() {  
    if (renderable.isTiled()) {
      return new Rect(0, 0,renderable.getTileWidth(), renderable.getTileHeight());
    }
    return renderable.getBounds();
  }
  
  private void recalculateMatrix() {
    
    Rect renderableBounds = this.getRenderableBounds();
    float renderableWidth = renderableBounds.width();
    float renderableHeight = renderableBounds.height();

    boolean isRotateOriginSet = false;
    float rotateXOrigin = 0;
    float rotateYOrigin = 0;
    
    if (isRotateSet) {
      // convert if relative
      rotateXOrigin = this.rotateXOrigin;
      // Values in (0, 1] are fractions of the width or height. Example: 0.5 on a 30-wide tile
      // gives 15. A value of exactly 1.0 means the full width, not one unit. 0 and values above 1
      // are absolute.
      if (rotateXOrigin > 0.0f && rotateXOrigin <= 1.0) { rotateXOrigin  *= isScaleSet ? renderableWidth : renderableWidth;  }
      rotateYOrigin = this.rotateYOrigin;
      if (rotateYOrigin > 0.0f && rotateYOrigin <= 1.0) { rotateYOrigin  *= isScaleSet ? renderableHeight : renderableHeight;  }
      
      // didn't set? and not 0 already?
      isRotateOriginSet = (rotateXOrigin != 0.0 || rotateYOrigin != 0.0);
    }
      
    boolean isScaleOriginSet = false;
    float scaleXOrigin = 0.0f;
    float scaleYOrigin = 0.0f;
    if (isScaleSet) {

      // convert if relative
      scaleXOrigin = this.scaleXOrigin;
      if (scaleXOrigin> 0.0f && scaleXOrigin <= 1.0) { scaleXOrigin *= renderableWidth; }
      scaleYOrigin = this.scaleYOrigin;
      if (scaleYOrigin > 0.0f && scaleYOrigin <= 1.0) { scaleYOrigin *= renderableHeight; }

      // didn't set? and not 0 already?
      isScaleOriginSet = (scaleXOrigin != 0.0 || scaleYOrigin != 0.0);
    }
    
    // Start from the position (or the attached position).
    // All subsequent transforms will occur about the position relative
    // to the sprite's bounds, e.g. if rotate around origin of 0, 0, the
    // sprite bounds are rotated around the sprite's position, not around
    // [0, 0].
    this.getInitialTransform(this.computedMatrix);
    
    // If rotate is set, and origin is non-zero, move origin first.
    if (isRotateSet) {
      if (isRotateOriginSet) {
        Matrix.translateM(this.computedMatrix, 0, rotateXOrigin, rotateYOrigin, 0.0f);
      }
      Matrix.rotateM(this.computedMatrix, 0, this.rotateDegrees, 0.0f, 0.0f, 1.0f);
      if (isRotateOriginSet) {
        Matrix.translateM(this.computedMatrix, 0, -rotateXOrigin, -rotateYOrigin, 0.0f);
      }
    }
    
    // Same sort of operation for scale.
    if (isScaleSet) {
      if (isScaleOriginSet) {
        Matrix.translateM(this.computedMatrix, 0, scaleXOrigin, scaleYOrigin, 0.0f);
      }
      Matrix.scaleM(this.computedMatrix, 0, scaleXMultiplier, scaleYMultiplier, 0.0f);
      if (isScaleOriginSet) {
        Matrix.translateM(this.computedMatrix, 0, -scaleXOrigin, -scaleYOrigin, 0.0f);
      }
    }
    
    // The flag is cleared before the broadcast. Listeners receive this sprite's own array, which
    // the next recalculation overwrites in place.
    this.needsMatrixRecalc = false;
    
    // Broadcast any changes to interested parties.
    if (this.transformListeners != null) {
      for (TransformListener listener : this.transformListeners) {
        listener.onMatrixChanged(this.computedMatrix);
      }
    }
  }
  
  //
  // Color & Translucency
  //
  
  public float getRed() { return this.red; }

  public void setRed(float red) {
    this.dirty(this.red != red);
    this.red = red;
    // Color is pushed in draw() only when it differs from opaque white. Each setter recomputes the
    // flag from all four channels.
    this.isColorSet = (red != 1.0f || blue != 1.0f || green != 1.0f || alpha != 1.0f);
  }
  
  public float getGreen() {return this.green; }

  public void setGreen(float green) {
    this.dirty(this.green != green);
    this.green = green;
    this.isColorSet = (red != 1.0f || blue != 1.0f || green != 1.0f || alpha != 1.0f);
  }
  
  public float getBlue() { return this.blue; }

  public void setBlue(float blue) {
    this.dirty(this.blue != blue);
    this.blue = blue;
    this.isColorSet = (red != 1.0f || blue != 1.0f || green != 1.0f || alpha != 1.0f);
  }
  
  public float getAlpha() { return this.alpha; }
  
  public void setAlpha(float alpha) {
    this.dirty(this.alpha != alpha);
    this.alpha = alpha;
    this.isColorSet = (red != 1.0f || blue != 1.0f || green != 1.0f || alpha != 1.0f);
  }
  
  /**
   * Each channel setter marks the sprite dirty on its own change.
   */
  public void setRGBA(float r, float g, float b, float a) {
    this.setRed(r);
    this.setGreen(g);
    this.setBlue(b);
    this.setAlpha(a);
  }
  
  /**
   * Sets the rgba color using 8-bit ARGB color value.
   * @param color
   */
  public void setARGB(int color) {
    this.setRed(Color.red(color) / 255.0f);
    this.setGreen(Color.green(color) / 255.0f);
    this.setBlue(Color.blue(color) / 255.0f);
    this.setAlpha(Color.alpha(color) / 255.0f);
  }
  
  public boolean isVisible() { return this.isVisible; }
  public void setVisible(boolean isVisible) {
    this.dirty(this.isVisible != isVisible);
    this.isVisible = isVisible;
  }
  
  /**
   * Set blend function -- usually for translucency, but other use cases are
   * possible.
   * 
   * Translucency is achieved with:
   * <br>
   * setBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
   * <br>
   * 
   * After this call |blendFuncSet| is turned on.  The blending function is
   * reset in draw().
   * 
   * @param sFactor blend function source
   * @param dFactor blend function destination
   */
  public void setBlendFunc(int sFactor, int dFactor) {
    blendFuncSet = true;
    blendFuncSrc = sFactor;
    blendFuncDest = dFactor;
  }
  
  //
  // Action control (e.g. kinematics)
  //
  
  public UpdatableAction getSpriteAction() {
    return spriteAction;
  }
  
  public void clearSpriteAction() {
    spriteAction = null;
  }
  
  /**
   * Sets action for this sprite.
   * If there is already some action controlling the sprite,
   * and that action is not looped, this method will append
   * the NEW action to that old action.
   * 
   * Note: To make the sprite forget its old action history,
   * use clearAndSetSpriteAction(UpdatableAction) instead.
   * 
   * @param a action
   */
  public void addSpriteAction(UpdatableAction a) {
    // The incoming action is reset before use, so a reused action starts again from the beginning.
    if (a != null) {
      a.reset();
    }
    // A null or finished current action is replaced. Passing null then clears the action, while a
    // null against a running action is ignored.
    if (spriteAction == null || spriteAction.isFinished()) {
      spriteAction = a;
    }
    else if (a != null && spriteAction instanceof UpdatableActionSequence && !((UpdatableActionSequence)spriteAction).isLooped()) {
      ((UpdatableActionSequence) spriteAction).add(a);
    }
    else if (a != null) {
      spriteAction = new UpdatableActionSequence()
        .add(spriteAction)
        .add(a);
    }
  }
  
  /**
   * Clears action and sets to another replacing action.
   * Whatever action controls this sprite previously will be
   * forgotten.
   * 
   * @param a
   */
  public void clearAndSetSpriteAction(UpdatableAction a) {
    this.clearSpriteAction();
    this.addSpriteAction(a);
  }

  public boolean isSpriteActionRunning() {
    return spriteAction != null && !spriteAction.isFinished();
  }
  
  public void clearTransformations() {
    // The flags are cleared and the degrees and multipliers reset; the origins stay. setRGBA
    // restores opaque white.
    this.isRotateSet = false;
    this.isScaleSet = false;
    this.rotateDegrees = 0.0f;
    this.scaleXMultiplier = 1.0f;
    this.scaleYMultiplier = 1.0f;
    this.setRGBA(1.0f, 1.0f, 1.0f, 1.0f);
    this.needsMatrixRecalc = true;
    this.dirty(true);
  }
  
  /**
   * @return the kind of this sprite (used for collision detection, for example)
   */
  public int getKind() {
    return this.kind;
  }
  
  /**
   * Sets the kind of this sprite identified by the KIND_XXXX constants.
   * @param newKind the kind of this sprite
   */
  public void setKind(int newKind) {
    this.kind = newKind;
  }
  
  /**
   * @return the name given to this sprite
   */
  public String getName() {
    return this.name;
  }
  
  /**
   * @param newName a human-readable name for this sprite
   */
  public void setName(String newName) {
    this.name = newName;
  }

  //
  // Renderable Interface
  //
  
  public int getNumTiles() {
    return renderable.getNumTiles();
  }

  public int getTileHeight() {
    return renderable.getTileHeight();
  }

  public int getTileWidth() {
    return renderable.getTileWidth();
  }

  public boolean needsRedraw() {
    return renderable.needsRedraw();
  }
  
  public void dirty(boolean dirty) {
    renderable.dirty(dirty);
  }
  
  //
  // Updatable Interface
  //

  public void update() {
    // Hidden sprites do not advance their renderable or action.
    if (!isVisible) { return; }
    if (renderable instanceof Updatable) { ((Updatable) renderable).update(); }
    if (spriteAction != null) {
      spriteAction.update();
      // Finished actions are dropped, so isSpriteActionRunning() and addSpriteAction() see none.
      if (spriteAction != null && spriteAction.isFinished()) {
        spriteAction = null;
      }
    }
  }

  //
  // Drawable Interface
  //
  
  public void draw(GL10 gl) {
    draw(gl, 0);
  }

  public void draw(GL10 gl, int objectIndex) {
    if (!isVisible) { return; }
    
    // Push and pop keep this sprite's matrix from leaking into later draws.
    gl.glPushMatrix();
    
    if (blendFuncSet) {
      gl.glBlendFunc(blendFuncSrc, blendFuncDest);
    }
    
    // The matrix is rebuilt lazily here or in getBounds(). An attached sprite uses the controller
    // matrix from the controller's last rebuild, so drawing the controller first keeps them in
    // step.
    if (needsMatrixRecalc) {
      recalculateMatrix();
    }
    
    gl.glMultMatrixf(computedMatrix, 0);
    
    if (isColorSet) {
      gl.glColor4f(red, green, blue, alpha);
    }
    
    if (renderable.isTiled()) {
      renderable.draw(gl, currentTileIndex);
    } else {
      renderable.draw(gl);
    }
    
    // Draws after this one assume the default white color.
    if (isColorSet) {
      // Reset color to default.
      gl.glColor4f(1, 1, 1, 1);
    }
    
    if (blendFuncSet) {
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }
    
    gl.glPopMatrix();
  }

  //
  // Controller Interface
  //

  /**
   * A sprite never handles key events itself.  If you want the underlying
   * renderable to get key events, implement KeyEventListener in your 
   * renderable, and pass that as a constructor argument to Sprite.
   */
  public boolean onKeyEvent(int keyCode, KeyEvent event) {
    // Hidden sprites do not consume key events.
    if ((renderable instanceof KeyEventListener) && isVisible) {
      return ((KeyEventListener) renderable).onKeyEvent(keyCode, event);
    }
    return false;
  }

  public void onScreenOrientationChange(boolean portrait, Rect bounds) {
    this.dirty(true);
    if (renderable instanceof ScreenOrientationEventListener) {
      ((ScreenOrientationEventListener) renderable).onScreenOrientationChange(portrait, bounds);
    }
  }
  
  /**
   * A sprite receives events for onOrientationChange(), and if its renderable 
   * implements OrientationEventListener, passes the event down to the 
   * renderable.
   * 
   * You should implement OrientationEventListener in your renderable.
   */
  public void onOrientationChange(float[] values) {
    if (renderable instanceof OrientationEventListener) {
      ((OrientationEventListener) renderable).onOrientationChange(values);
    }
  }

  public boolean onMotion(MotionEvent event) {
    if (!isVisible) {
      return false;
    }
    // The motion handler is given the raw position, not the computed matrix.
    return motionHandler.onMotion(event, renderable, x, y);
  }
  
  /**
   * Uses bounds intersection to determine if this sprite is colliding with 
   * another sprite.
   */
  public boolean isColliding(Sprite otherSprite) {
    if (!isVisible) {
      return false;
    }
    Rect b1 = getBounds();
    Rect b2 = otherSprite.getBounds();
    return Rect.intersects(b1, b2);
  }
  
  /**
   * Scans every renderable in the current scene and skips this sprite itself. The cost grows with
   * scene size on every call.
   */
  public Collection<Sprite> getCollisionList() {
    
    Collection<Sprite> list = new ArrayList<Sprite>();
    
    if (!isVisible) { return list; }
    
    Sprite cs;
    
    for (Renderable r : GameController.getInstance().getScene().getRenderables()) {
      if (r instanceof Sprite) {
        cs = (Sprite)r;
        if (cs == this) { continue; }
        if (this.isColliding(cs)) {
          list.add(cs);
        }
      }
    }
    
    return list;
  }

  /**
   * Used to attach transforms to another sprite.
   *
   */
  private final class AttachmentTransformListener implements TransformListener {
    float[] controllerMatrix = null;
    float controllerAttachX, controllerAttachY;
    float thisAttachX, thisAttachY;
    
    //
    // TransformListener Interface.
    //
    public void onMatrixChanged(float[] matrix) {
      // The array is copied because the controller reuses its matrix array. Equal contents skip
      // the copy and the rebuild of this sprite.
      if (this.controllerMatrix == null ||
          !Arrays.equals(this.controllerMatrix,  matrix)) {
        this.controllerMatrix = new float[16];
        System.arraycopy(matrix, 0, this.controllerMatrix, 0, 16);
        needsMatrixRecalc = true;
      }
    }
  }
}
