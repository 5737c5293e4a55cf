/*
 * Full-screen modal layer that dims the screen and shows a hand-ranks sprite centered on it. show
 * puts the layer on top of the given parent and attaches the sprite. hide detaches both. A touch
 * release anywhere, or a Back key release, calls hide.
 */
package com.zendedex.spoker;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.listeners.MotionEventListener;
import com.valvirel.android.kage.renderable.EventAbsorbingLayer;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.sprite.Sprite;

/**
 * Presents the hand ranks to the user.
 */
public class HandRanksPopUp extends EventAbsorbingLayer {
  private static final String TAG = HandRanksPopUp.class.getSimpleName();

  private Layer parentLayer;

  private HandRanksSprite handRanksSprite;
  
  /**
   * Centered once in the constructor. The bounds widths are ints, so the halving truncates: a
   * 1280-wide screen with an 801-wide sprite gives x = 239.
   */
  private float handRanksSpriteX;
  private float handRanksSpriteY;

  public HandRanksPopUp(Context context,
                        int screenWidth,
                        int screenHeight,
                        HandRanksSprite handRanksSprite) {
    this.handRanksSprite = handRanksSprite;
    setName("menuScrim");
    setWantEvents(true);
    setBounds(0, 0, screenWidth, screenHeight);

    Sprite scrim = new Sprite(new RectangleRenderable(screenWidth, screenHeight));
    int defaultScrimColor = context.getResources().getColor(R.color.dialog_scrim_color);
    scrim.setARGB(defaultScrimColor);
    add(scrim);

    handRanksSpriteX = (screenWidth - handRanksSprite.getBounds().width()) / 2;
    handRanksSpriteY = (screenHeight - handRanksSprite.getBounds().height()) / 2;

    // Add a full-screen listener that absorbs all events and dismisses the dialog if the user
    // taps on the modal layer.
    add(new MotionEventListener() {
      public boolean onMotion(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
          hide();
          return true;
        }

        // Events other than a touch release are not consumed here.
        return false;
      }
    });
  }

  public Layer getParentLayer() {
    return parentLayer;
  }

  /**
   * Removing first and then adding moves the layer to the end of the parent's children even if it
   * was already there. The sprite is attached only while shown, and its position is set again each
   * time.
   */
  public void show(Layer parentLayer) {
    this.parentLayer = parentLayer;

    // Ensure that this layer is above its parent.
    parentLayer.remove(this);
    parentLayer.add(this);

    add(handRanksSprite);
    handRanksSprite.setPosition(handRanksSpriteX, handRanksSpriteY);
  }

  /**
   * Safe to call twice: after the first call parentLayer is null, so only the sprite removal runs
   * again.
   */
  public void hide() {
    remove(handRanksSprite);

    if (parentLayer != null) {
      parentLayer.remove(this);
      parentLayer = null;
    }
  }

  @Override
  public boolean onKeyEvent(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      hide();
      return true;
    }

    return super.onKeyEvent(keyCode, event);
  }
}
