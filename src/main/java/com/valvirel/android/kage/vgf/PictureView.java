package com.valvirel.android.kage.vgf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class PictureView extends View {

  public static enum Fit {
    /** View displays the Vgf at its natural size. */
    Natural,
    /**
     * View automatically positions and scales Vgf to completely fit all of its bounds. The Vgf
     * proportions are <b>not</b> preserved.
     */
    Fully,
    /**
     * View automatically scales Vgf so that it fits vertically in the view. The Vgf is also
     * automatically centered horizontally.
     */
    Height_CenterHorizontal,
  }

  private Picture picture;

  /**
   * A matrix to transform the picture. Replaced by the computed fit matrix if fit is not Natural.
   */
  private Matrix matrix = new Matrix();

  private Fit fit = Fit.Natural;

  public PictureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PictureView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // Use a software layer (disables hardware acceleration) where layer types are available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }
  /**
   * Sets the matrix that controls picture drawing.
   * 
   * A non-null matrix overrides the fit mode set by {@link #setFit(Fit)}.
   */
  public void setPictureMatrix(Matrix matrix) {
    this.matrix = matrix;
    if (matrix != null)
      fit = Fit.Natural;
    invalidate();
  }

  public Fit getFit() {
    return fit;
  }

  public void setFit(Fit fit) {
    this.fit = fit;
    invalidate();
    recalcFit();
  }

  public void setPicture(Picture picture) {
    this.picture = picture;
    invalidate();
    recalcFit();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Wait for both dimensions to be valid
    if (w != 0 && h != 0) {
      recalcFit();
    }
  }

  private void recalcFit() {
    if (fit == Fit.Natural)
      return;
    matrix = new Matrix();
    float containerWidth = getWidth();
    float containerHeight = getHeight();
    if (picture == null || containerWidth == 0 || containerHeight == 0)
      return;
    if (fit == Fit.Fully) {
      float scaleX = containerWidth / picture.getWidth();
      float scaleY = containerHeight / picture.getHeight();
      matrix.setScale(scaleX, scaleY, 0, 0);
    } else if (fit == Fit.Height_CenterHorizontal) {
      float scale = containerHeight / picture.getHeight();
      matrix.setScale(scale, scale, 0, 0);
      float widthConstrained = picture.getWidth() * scale;
      float xOffset = (containerWidth - widthConstrained) / 2;
      matrix.preTranslate(xOffset / scale, 0);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (picture != null) {
      canvas.save();

      canvas.concat(matrix);

      picture.draw(canvas);

      canvas.restore();
    }
  }
}
