/*
 * Replays VGF protobuf commands onto an Android Canvas; callers call start with the canvas, then
 * renderCommand or renderCommands, then end. State commands (transform, clip, stroke, composite,
 * shader, blur) only update a shared VgfContext holding one Paint, a Matrix and an optional clip
 * Path, plus two pending flags. The draw and fill commands call applyContext, which rebuilds the
 * canvas transform and clip from the saved starting state when a flag is set, then draw with the
 * shared paint. Each paint setting therefore stays in effect for every later draw until another
 * command replaces it.
 */
package com.valvirel.android.kage.vgf;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

import com.valvirel.vgf.VGFProtobuf;

import java.util.List;

public class VgfRenderer {
  private static final String TAG = "VgfRenderer";

  /**
   * The single context that every state command mutates; its Paint is shared by all draws.
   */
  private VgfContext context = new VgfContext();

  private Canvas canvas;
  /**
   * Save count of the canvas when rendering started. The canvas is restored to it on end and
   * before transform and clip are re-applied.
   */
  private int canvasStartingSaveCount;
  /**
   * Set by setAffineTransform and setClip and cleared in applyContext, so canvas changes wait
   * until the next draw.
   */
  private boolean applyTransform = false;
  private boolean applyClip = false;
  /**
   * Reused buffer for buildMatrix; only entries 0 to 5 change per call.
   */
  private float[] workAffineMatrixValues = new float[9];
  /**
   * Turns a Gaussian standard deviation into a BlurMaskFilter radius: sqrt(2π)·3/4/1.25 ≈ 1.504,
   * so a deviation of 2 gives a radius of about 3.0.
   */
  private static final float STD_DEV_TO_RADIUS_CONV_FACTOR = ((float) Math.sqrt(2 * Math.PI))
      * 3 / 4 / 1.25f;

  /** Saved context data and basic context objects. */
  private static final class VgfContext {
    Matrix matrix;
    Paint paint;
    Path clip;

    public VgfContext() {
      matrix = new Matrix();
      paint = new Paint();
      clip = null;
      paint.setAntiAlias(true);
    }
  }

  public VgfRenderer() {
    // Fixes the bottom row of the nine-value matrix to 0, 0, 1, so setValues in buildMatrix always
    // yields an affine matrix without perspective.
    workAffineMatrixValues[6] = 0;
    workAffineMatrixValues[7] = 0;
    workAffineMatrixValues[8] = 1;
  }

  public void start(Canvas canvas) {
    this.canvas = canvas;
    // The returned count is what end and applyContext restore to, dropping every transform and
    // clip pushed since.
    canvasStartingSaveCount = canvas.save();
  }

  public void end() {
    // Pops every state saved since start, including the one applyContext re-saves, leaving the
    // canvas as it was before start.
    canvas.restoreToCount(canvasStartingSaveCount);
  }

  /** Renders each of the given commands in order. */
  public void renderCommands(List<VGFProtobuf.Command> commands) {
    for (VGFProtobuf.Command c : commands) {
      renderCommand(c);
    }
  }

  /** Renders a single command onto the canvas. */
  public void renderCommand(VGFProtobuf.Command c) {
    // Dispatches on the enum's wire number: 1 and 2 draw, 3 to 8 change state, and any other
    // number is logged and skipped.
    switch (c.getCommand().getNumber()) {
      case 1:
        drawPath(c);
        break;
      case 2:
        fillPath(c);
        break;
      case 3:
        setAffineTransform(c);
        break;
      case 4:
        setClip(c);
        break;
      case 5:
        setStroke(c);
        break;
      case 6:
        setAlphaComposite(c);
        break;
      case 7:
        setShader(c);
        break;
      case 8:
        setBlurFilter(c);
        break;
      default:
        Log.e(TAG, "Unhandled command: " + c.getCommand());
        break;
    }
  }

  /** Renders a line variant of the given path (Stroke). */
  private void drawPath(VGFProtobuf.Command command) {
    // Runs before drawing so a pending transform or clip reaches the canvas first.
    applyContext(command);
    // build vgf path
    Path path = buildPath(command.getPath());

    // draw
    context.paint.setStyle(Paint.Style.STROKE);
    // The style is set on each draw because stroke and fill share the same Paint.
    canvas.drawPath(path, context.paint);
  }

  /** Renders a shape variant of the given path (Fill). */
  private void fillPath(VGFProtobuf.Command command) {
    applyContext(command);
    // build vgf path
    Path path = buildPath(command.getPath());

    // draw
    context.paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(path, context.paint);
  }

  /** Applies latest required context assignments (transform and clip) to the current canvas. */
  private void applyContext(VGFProtobuf.Command command) {

    if (!applyTransform && !applyClip) {
      return;
    }

    // Restoring to the start count undoes the previous transform and clip, so each matrix replaces
    // the last instead of composing with it; the fresh save gives the next restore the same point
    // to return to.
    canvas.restoreToCount(canvasStartingSaveCount);
    canvasStartingSaveCount = canvas.save();

    // apply transformation
    if (applyTransform || applyClip) {
      // The restore above dropped both transform and clip, so the clip has to be re-applied too.
      canvas.concat(context.matrix);
      // The restore wiped both states, so the current matrix is re-applied even when only the clip
      // changed, and applyClip is forced on so the clip follows.
      applyTransform = false;
      applyClip = true;
    }
    // apply clipping
    if (applyClip && context.clip != null) {
      // With a null clip nothing is clipped and applyClip stays true, so later draws repeat the
      // restore and concat until a clip path is set.
      canvas.clipPath(context.clip);
      applyClip = false;
    }
  }

  /** Handles the SET_AFFINE_TRANSFORM command. */
  private void setAffineTransform(VGFProtobuf.Command command) {
    applyTransform = true;
    // Replaces the prior transform; applyContext later concatenates it onto the starting canvas
    // state.
    context.matrix = buildMatrix(command.getAffineTransform());
  }

  private Matrix buildMatrix(VGFProtobuf.AffineTransform t) {
    // The six values fill Android's Matrix slots in order: scaleX, skewX, transX, skewY, scaleY,
    // transY.
    for (int i = 0; i < 6; i++)
      workAffineMatrixValues[i] = t.getMatrix(i);
    Matrix tempMatrix = new Matrix();
    tempMatrix.setValues(workAffineMatrixValues);
    return tempMatrix;
  }

  /**
   * Handles the SET_CLIP command. A command without a path removes the clip.
   */
  private void setClip(VGFProtobuf.Command command) {
    applyClip = true;

    // The new clip replaces the previous one instead of intersecting with it, because applyContext
    // restores before clipping.
    if (command.hasPath()) {
      context.clip = buildPath(command.getPath());
    } else {
      context.clip = null;
    }
  }

  private void setStroke(VGFProtobuf.Command command) {
    VGFProtobuf.Stroke stroke = command.getStroke();

    // Unknown join or cap numbers leave the paint's previous setting in place.
    switch (stroke.getJoinType().getNumber()) {
      case 1:
        context.paint.setStrokeJoin(Paint.Join.MITER);
        break;
      case 2:
        context.paint.setStrokeJoin(Paint.Join.ROUND);
        break;
      case 3:
        context.paint.setStrokeJoin(Paint.Join.BEVEL);
        break;
    }

    switch (stroke.getCapType().getNumber()) {
      case 1:
        context.paint.setStrokeCap(Paint.Cap.BUTT);
        break;
      case 2:
        context.paint.setStrokeCap(Paint.Cap.ROUND);
        break;
      case 3:
        context.paint.setStrokeCap(Paint.Cap.SQUARE);
        break;
    }

    context.paint.setStrokeMiter(stroke.getMiterLimit());

    // Widths between 0 and 1 are drawn as hairlines (width 0).
    float w = stroke.getStrokeWidth();
    // e.g. 0.5 becomes 0, which Android draws as a one-pixel hairline; 0, negative widths and
    // widths of 1 or more pass through unchanged.
    if (w < 1 && w > 0)
      w = 0;

    context.paint.setStrokeWidth(w);
  }

  /** Builds a Path object from the operand given Path. */
  private Path buildPath(VGFProtobuf.Path p) {
    Path path = new Path();

    // Unrecognized winding numbers keep the new Path's default fill type.
    switch (p.getWindingRule().getNumber()) {
      case 1:
        path.setFillType(Path.FillType.EVEN_ODD);
        break;
      case 2:
        path.setFillType(Path.FillType.WINDING);
        break;
    }

    // Each segment must carry enough coordinates for its type: 2 for moveTo and lineTo, 4 for
    // quadTo, 6 for cubicTo, or get throws. Close needs none, and unknown segment types are
    // skipped.
    for (VGFProtobuf.PathSegment op : p.getSegmentsList()) {
      List<Float> coordinates = op.getCoordinatesList();

      switch (op.getSegmentType().getNumber()) {
        case 5:
          path.close();
          break;
        case 1:
          path.moveTo(coordinates.get(0), coordinates.get(1));
          break;
        case 2:
          path.lineTo(coordinates.get(0), coordinates.get(1));
          break;
        case 3:
          path.quadTo(coordinates.get(0), coordinates.get(1), coordinates.get(2), coordinates.get(3));
          break;
        case 4:
          path.cubicTo(coordinates.get(0), coordinates.get(1), coordinates.get(2),
              coordinates.get(3), coordinates.get(4), coordinates.get(5));
          break;
      }
    }
    return path;
  }

  /** Handles ALPHA_COMPOSITE command. */
  private void setAlphaComposite(VGFProtobuf.Command c) {
    // Unknown rule numbers fall back to SRC_OVER.
    PorterDuff.Mode mode = PorterDuff.Mode.SRC_OVER;
    VGFProtobuf.AlphaComposite alphaComposite = c.getAlphaComposite();

    switch (alphaComposite.getRule().getNumber()) {
      case 1:
        mode = PorterDuff.Mode.CLEAR;
        break;
      case 2:
        mode = PorterDuff.Mode.SRC;
        break;
      case 3:
        mode = PorterDuff.Mode.DST;
        break;
      case 4:
        mode = PorterDuff.Mode.SRC_OVER;
        break;
      case 5:
        mode = PorterDuff.Mode.DST_OVER;
        break;
      case 6:
        mode = PorterDuff.Mode.SRC_IN;
        break;
      case 7:
        mode = PorterDuff.Mode.DST_IN;
        break;
      case 8:
        mode = PorterDuff.Mode.SRC_OUT;
        break;
      case 9:
        mode = PorterDuff.Mode.DST_OUT;
        break;
      case 10:
        mode = PorterDuff.Mode.SRC_ATOP;
        break;
      case 11:
        mode = PorterDuff.Mode.DST_ATOP;
        break;
      case 12:
        mode = PorterDuff.Mode.XOR;
        break;
    }
    context.paint.setXfermode(new PorterDuffXfermode(mode));

    float alpha = alphaComposite.getAlpha();
    // Exactly 1 removes any earlier alpha filter. Any other value builds a 4x5 color matrix that
    // keeps RGB and scales alpha, e.g. 0.5 halves the alpha of every drawn pixel.
    if (alpha == 1)
      context.paint.setColorFilter(null);
    else {
      float[]  m = new float[20];
      m[0 * 5 + 0] = 1;
      m[1 * 5 + 1] = 1;
      m[2 * 5 + 2] = 1;
      m[3 * 5 + 3] = alpha;
      ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(new ColorMatrix(m));
      context.paint.setColorFilter(cmcf);
    }
  }

  /** Handles the SET_SHADER command. */
  private void setShader(VGFProtobuf.Command c) {
    VGFProtobuf.Shader shader = c.getShader();
    // Only one shader kind is applied, checked in this order; a shader with none of them leaves
    // the paint unchanged.
    if (shader.hasArgbColor()) {
      setColorPaint(shader);
    } else if (shader.hasLinearGradient()) {
      setLinearGradientPaint(shader);
    } else if (shader.hasRadialGradient()) {
      setRadialGradientPaint(shader);
    }

  }

  private void setBlurFilter(VGFProtobuf.Command c) {
    // A command without a blur filter removes any earlier blur; otherwise the larger of the two
    // deviations sets one uniform radius.
    if (c.hasBlurFilter()) {
      VGFProtobuf.BlurFilter blurFilter = c.getBlurFilter();
      float radius_limit = Math.max(blurFilter.getStdDeviationX(), blurFilter.getStdDeviationY())
          * STD_DEV_TO_RADIUS_CONV_FACTOR;
      context.paint.setMaskFilter(new BlurMaskFilter(radius_limit, BlurMaskFilter.Blur.NORMAL));
    } else {
      context.paint.setMaskFilter(null);
    }

  }

  /** Sets the correct color in the paint. */
  private void setColorPaint(VGFProtobuf.Shader shader) {
    // The shader is cleared because a paint with a shader ignores its color.
    context.paint.setShader(null);
    context.paint.setColor(shader.getArgbColor());
  }

  private void setLinearGradientPaint(VGFProtobuf.Shader shader) {
    VGFProtobuf.LinearGradient linearGradient = shader.getLinearGradient();
    VGFProtobuf.MultipleGradient multipleGradient = linearGradient.getMultipleGradient();
    int[] colors = getGradientColors(multipleGradient);
    float[] fractions = getGradientFractions(multipleGradient);
    Shader.TileMode tileMode = getTileMode(multipleGradient);
    // create Shader from params
    Shader gradient = new LinearGradient(linearGradient.getStartX(),
        linearGradient.getStartY(), linearGradient.getEndX(), linearGradient.getEndY(), colors,
        fractions, tileMode);
    // apply transform
    gradient.setLocalMatrix(buildMatrix(multipleGradient.getGradientTransform()));
    // set in paint
    context.paint.setColor(Color.BLACK);
    // The color was set to opaque black just before, so the alpha of an earlier translucent color
    // does not fade the gradient.
    context.paint.setShader(gradient);
  }

  private void setRadialGradientPaint(VGFProtobuf.Shader shader) {
    VGFProtobuf.RadialGradient radialGradient = shader.getRadialGradient();
    VGFProtobuf.MultipleGradient multipleGradient = radialGradient.getMultipleGradient();
    int[] colors = getGradientColors(multipleGradient);
    float[] fractions = getGradientFractions(multipleGradient);
    Shader.TileMode tileMode = getTileMode(multipleGradient);
    // create Shader from params
    Shader gradient = new RadialGradient(radialGradient.getCenterX(),
        radialGradient.getCenterY(), radialGradient.getRadius(), colors, fractions, tileMode);
    // apply transform
    gradient.setLocalMatrix(buildMatrix(multipleGradient.getGradientTransform()));
    // set in paint
    context.paint.setColor(Color.BLACK);
    context.paint.setShader(gradient);
  }

  /** Translate the vgf colors to an int array. */
  private int[] getGradientColors(VGFProtobuf.MultipleGradient gradient) {
    // Colors and fractions are parallel lists; Android's gradient constructors need both arrays to
    // have the same length.
    List<Integer> colorList = gradient.getColorsList();
    int[] colors = new int[colorList.size()];
    int i = 0;
    for (Integer value : colorList) {
      colors[i] = value;
      ++i;
    }
    return colors;
  }

  /** Translate the vgf fractions to a float array. */
  private float[] getGradientFractions(VGFProtobuf.MultipleGradient gradient) {
    List<Float> stopsList = gradient.getFractionsList();
    float[] fractions = new float[stopsList.size()];
    int i = 0;
    for (float value : stopsList) {
      fractions[i] = value;
      ++i;
    }
    return fractions;
  }

  /** Translate the vgf gradient cycle to a Gradient TileMode. */
  private Shader.TileMode getTileMode(VGFProtobuf.MultipleGradient gradient) {
    // Unknown cycle numbers fall back to CLAMP, the same as number 1.
    switch (gradient.getCycleMethod().getNumber()) {
      case 1:
        return Shader.TileMode.CLAMP;
      case 2:
        return Shader.TileMode.MIRROR;
      case 3:
        return Shader.TileMode.REPEAT;
    }
    return Shader.TileMode.CLAMP;
  }
}
