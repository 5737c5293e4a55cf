package com.valvirel.android.kage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.valvirel.android.kage.atlas.BitmapableDrawable;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.renderable.CompositeRenderable;
import com.valvirel.android.kage.renderable.PositionedRenderable;
import com.valvirel.android.kage.renderable.TextRenderable;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.sprite.SpriteAssembly;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.JSONArrayWrapper;
import com.valvirel.android.kage.util.JSONObjectWrapper;
import com.valvirel.android.kage.vgf.VgfLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class simplifies the construction of game programs through
 * the reuse of runtime parameters obtained from the specs file that
 * is used in GFX, our game design tool.
 *
 */
public class GfxRuntimeParams {

  private static final String RUNTIME_PARAMS = "runtimeParams";
  private Resources resources;
  private Class<?> resourceClass;
  private JSONObjectWrapper specs;
  private Map<String, JSONObjectWrapper> specsById = new HashMap<String, JSONObjectWrapper>();
  private Map<String, SpriteAssembly> spriteAssembliesById = new HashMap<String, SpriteAssembly>();
  private JSONObjectWrapper commonParams;
  private float designScreenWidth;
  private float designScreenHeight;
  /**
   * Cache of atlas images keyed by resource id and pixel size. A resource requested twice at the
   * same size is added to an atlas only once. Each entry is stored as both key and value, and
   * lookups use a key that has no image.
   */
  private Map<CachedTexturedAtlasImage, CachedTexturedAtlasImage> resourceCache =
      new HashMap<CachedTexturedAtlasImage, CachedTexturedAtlasImage>();

  // Utility class
  private static final class CachedTexturedAtlasImage {
    int resourceId;
    TextureAtlasImage image;
    int width;
    int height;

    CachedTexturedAtlasImage(int resourceId, int width, int height) {
      this(resourceId, null, width, height);
    }

    CachedTexturedAtlasImage(int resourceId, TextureAtlasImage image, int width, int height) {
      this.resourceId = resourceId;
      this.image = image;
      this.width = width;
      this.height = height;
    }

    public boolean equals(Object other) {
      if (! (other instanceof CachedTexturedAtlasImage)) {
        return false;
      }

      CachedTexturedAtlasImage cti = (CachedTexturedAtlasImage)other;
      return resourceId == cti.resourceId && width == cti.width && height == cti.height;
    }

    public int hashCode() {
      return resourceId;
    }
  }

  /**
   * A class that can be used to return values in the function
   * {@link GfxRuntimeParams#addScaledAndPositionedButtonSpriteWithLabel(Context, int, String, int, Typeface, TextureAtlas, BitmapableTextResult)}
   *
   */
  public static final class BitmapableTextResult {
    public BitmapableText bitmapableText;
    public PositionedRenderable positionedRenderable;
  }

  /**
   * Constructor - after constructing this object, you can access
   * the specs file properties through the methods available in
   * this class. Note that specs file constructed by the GfxTool
   * has a runtime params section within each spec along with an overall
   * runtime params section that captures some common parameters.
   *
   * This constructor reads the raw resource file containing
   * the specs file, loads it and then keeps all the specs file
   * contents in this object.
   *
   * @param resourceClass   The resource class used to look up resource
   *                        ids by their entry names
   * @param rawResourceId   The raw resource file containing the specs file
   *                        constructed by the GfxTool
   */
  public GfxRuntimeParams(Class<?> resourceClass, int rawResourceId) {
    this.resourceClass = resourceClass;
    this.resources = GameController.getInstance().getContext().getResources();
    try {
      // The whole raw resource is read into memory as UTF-8 before parsing. Any I/O or JSON error
      // is rethrown as an unchecked RuntimeException, so a bad specs file makes construction fail.
      InputStream is = resources.openRawResource(rawResourceId);
      InputStreamReader rdr = new InputStreamReader(is, "UTF8");
      StringWriter strWriter = new StringWriter();
      char[] buf = new char[2048];
      int cread;
      while ((cread = rdr.read(buf)) >= 0) {
        strWriter.write(buf, 0, cread);
      }
      rdr.close();
      JSONObject json = new JSONObject(strWriter.toString());
      specs = new JSONObjectWrapper(json);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // Populate specs map
    JSONArrayWrapper specsArr = specs.getJSONArrayWrapper("specs");
    for (JSONObjectWrapper spec : specsArr.asListOfJSONObjectWrappers()) {
      // A spec without an id is stored under "?". A repeated id replaces the earlier spec, so only
      // the last one stays reachable.
      String id = spec.getString("id", "?");
      specsById.put(id, spec);
    }

    // Retrieve the common runtime parameters
    commonParams = specs.getJSONObjectWrapper(RUNTIME_PARAMS);
    // Missing design sizes default to 0, and every screen-relative scale factor then divides by
    // zero, giving infinity or NaN.
    designScreenWidth = (float)commonParams.getDouble("designScreenWidth", 0);
    designScreenHeight = (float)commonParams.getDouble("designScreenHeight", 0);

    // Load any sprite assemblies
    loadSpriteAssemblies(specs);
  }

  /**
   * Must run after specsById and the design screen size are set. Attach points are scaled through
   * getScaledPoint, which looks up runtime params by name and divides by the design size.
   */
  private void loadSpriteAssemblies(JSONObjectWrapper specs) {
    for (JSONObjectWrapper saObject : specs.getJSONArrayWrapper("spriteAssemblies").asListOfJSONObjectWrappers()) {
      // An assembly without an id is rejected outright, whereas a spec without one falls back to
      // "?".
      String id = saObject.getString("id", null);
      if (id == null) {
        throw new RuntimeException("Sprite Assembly id missing");
      }

      JSONArrayWrapper sprites = saObject.getJSONArrayWrapper("sprites");
      SpriteAssembly.SpriteSpec[] spriteSpecs = new SpriteAssembly.SpriteSpec[sprites.length()];
      int i = 0;
      for (JSONObjectWrapper spriteObject : sprites.asListOfJSONObjectWrappers()) {
        String name = spriteObject.getString("name", "<?>");
        // A sprite without an id gets drawable id -1.
        int drawableId = spriteObject.getInt("id", -1);

        SpriteAssembly.SpriteSpec spec = new SpriteAssembly.SpriteSpec(name, drawableId);
        // Attach points are read and scaled only for sprites that name a controller; other sprites
        // keep the SpriteSpec defaults. Scaling uses the runtime params of the spec whose id
        // equals the sprite name. If no spec has that id, the lookup throws NullPointerException.
        if (!spriteObject.getWrappedObject().isNull("controllerId")) {
          spec.setControllerId(spriteObject.getInt("controllerId", 0));

          PointF ap = getScaledPoint(
              spec.getName(),
              (float)spriteObject.getDouble("attachX", 0),
              (float)spriteObject.getDouble("attachY", 0));
          spec.setAttachX(ap.x);
          spec.setAttachY(ap.y);

          ap = getScaledPoint(
              spec.getName(),
              (float)spriteObject.getDouble("controllerAttachX", 0),
              (float)spriteObject.getDouble("controllerAttachY", 0));
          spec.setControllerAttachX(ap.x);
          spec.setControllerAttachY(ap.y);
        }
        spriteSpecs[i++] = spec;
      }
      spriteAssembliesById.put(id, new SpriteAssembly(id, spriteSpecs));
    }
  }

  /**
   * Provides access to the common runtime parameters stored in
   * the GFX spec file. This object can be queried using any of the
   * methods provided by {@link JSONObjectWrapper} like the following:
   *
   * <pre>float f = (float)getCommonRuntimeParams().getDouble("ParamName", 0);</pre>
   *
   * @return      The common runtime parameter object
   */
  public JSONObjectWrapper getCommonRuntimeParams() {
    return commonParams;
  }

  public float getDesignScreenWidth() {
    return designScreenWidth;
  }

  public float getDesignScreenHeight() {
    return designScreenHeight;
  }

  /**
   * Get the spec object for a given resource
   */
  public JSONObjectWrapper getSpecForId(int resId) {
    // Specs are keyed by resource entry name. An unknown id makes getResourceEntryName throw
    // Resources.NotFoundException.
    return getSpecForId(resources.getResourceEntryName(resId));
  }

  /**
   * Get the spec object for a given resource by name
   */
  public JSONObjectWrapper getSpecForId(String resName) {
    return specsById.get(resName);
  }

  /**
   * Get the runtime parameters for a given resource id
   * @return      A JSONObjectWrapper that can be used to retrieve
   *              various runtime parameters by requesting them by
   *              name - see {@link JSONObjectWrapper}
   */
  public JSONObjectWrapper getRuntimeParamsForId(int id) {
    return getRuntimeParamsForId(resources.getResourceEntryName(id));
  }

  /**
   * Get the runtime parameters for a given resource id name
   * @return      A JSONObjectWrapper that can be used to retrieve
   *              various runtime parameters by requesting them by
   *              name - see {@link JSONObjectWrapper}
   */
  public JSONObjectWrapper getRuntimeParamsForId(String id) {
    // An unknown id leaves spec null, and the next line throws NullPointerException; callers never
    // get a null return.
    JSONObjectWrapper spec = specsById.get(id);
    return spec.getJSONObjectWrapper(RUNTIME_PARAMS);
  }

  public int getResourceIdForName(String name) {
    return AndroidUtils.getResourceIdForEntryName(resourceClass, name);
  }

  /**
   * Get design dimension (or Z-page size) for a given resource id
   */
  public RectF getDesignDimension(int id) {
    return getDesignDimension(resources.getResourceEntryName(id));
  }

  /**
   * Get design dimension (or Z-page size) for a given resource name
   */
  public RectF getDesignDimension(String id) {
    // expectedPageSize is read as [width, height]. Missing entries become 0, which turns later
    // scale ratios into infinity or NaN.
    JSONArrayWrapper designDim = getSpecForId(id).getJSONArrayWrapper("expectedPageSize");
    return new RectF(0, 0, (float)designDim.getDouble(0, 0), (float)designDim.getDouble(1, 0));
  }

  /**
   * Get an intrinsic dimension for a drawable if there is one
   * @param id          The resource ID
   * @return            A dimension represented as a {@link RectF}
   *                    with the top-left set to (0,0). If the resource
   *                    is neither a VGF nor a drawable that has an
   *                    intrinsic width and height specified, then
   *                    an {@link IllegalArgumentException} is thrown
   */
  public RectF getIntrinsicDrawableDimension(int id) {
    return getIntrinsicDrawableDimension(resources.getResourceEntryName(id));
  }

  /**
   * Get an intrinsic dimension for a drawable if there is one
   * @param resName     The resource name
   * @return            A dimension represented as a {@link RectF}
   *                    with the top-left set to (0,0). If the resource
   *                    is neither a VGF nor a drawable that has an
   *                    intrinsic width and height specified, then
   *                    an {@link IllegalArgumentException} is thrown
   */
  public RectF getIntrinsicDrawableDimension(String resName) {
    int id = getResourceIdForName(resName);

    float width, height;
    // Raw resources are treated as VGF (see isVgf). Their size comes from the VGF design
    // dimensions rather than from a Drawable.
    if (isVgf(id)) {
      RectF size = VgfLoader.loadVgfDesignDimensions(id);
      width = size.width();
      height = size.height();
    } else {
      Drawable d = resources.getDrawable(id);
      width = d.getIntrinsicWidth();
      height = d.getIntrinsicHeight();
    }
    // Drawables without an intrinsic size, such as plain colour drawables, report -1, so this
    // check rejects them too.
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Drawable has no intrinsic width or height: " + resName);
    }
    return new RectF(0, 0, width, height);
  }

  /**
   * Get scaled dimension for a drawable
   * @param id          The resource ID
   * @return            A dimension represented as a {@link RectF} with the top-left
   *                    always set to (0,0)
   */
  public RectF getScaledDrawableDimension(int id) {
    return getScaledDrawableDimension(resources.getResourceEntryName(id));
  }

  /**
   * Get scaled dimension for a drawable
   * @param resName     The resource name
   * @return            A dimension represented as a {@link RectF} with the top-left
   *                    always set to (0,0)
   */
  public RectF getScaledDrawableDimension(String resName) {
    // Get the runtime parameters for the resource:
    JSONObjectWrapper rtp = getRuntimeParamsForId(resName);

    // If there are container override params specified, then use them preferentially
    float width = (float)rtp.getDouble("width", 0), height = (float)rtp.getDouble("height", 0);
    // Absolute width/height are in the container's design units and take precedence over
    // widthRatio/heightRatio. A ratio is a fraction of the container's scaled size.
    float wRatio = (float)rtp.getDouble("widthRatio", 0), hRatio = (float)rtp.getDouble("heightRatio", 0);

    // This is computed before the early return, so even an unscaled resource must have an
    // intrinsic size or this throws.
    RectF sceneDim = getIntrinsicDrawableDimension(resName);

    if (width == 0 && height == 0 && wRatio == 0 && hRatio == 0) {
      return sceneDim;
    }

    // Find the dimensions of the containing rectangle
    ContainerDimensions cdim = getContainerDimensions(rtp);

    // Now find the scaled dimensions of the given resource
    float scaledWidth = 0, scaledHeight = 0;
    // Example: width 200 in an 800-wide design container scaled to 1200 pixels gives ratio 0.25
    // and scaledWidth 300.
    if (width > 0) {
      wRatio = width / cdim.designWidth;
    }
    if (wRatio > 0) {
      scaledWidth = cdim.scaledWidth * wRatio;
    }
    if (height > 0) {
      hRatio = height / cdim.designHeight;
    }
    if (hRatio > 0) {
      scaledHeight = cdim.scaledHeight * hRatio;
    }

    // If only one dimension is specified, then proportionately
    // scale the other dimension
    if (scaledWidth == 0) {
      // Keeps the intrinsic aspect ratio: intrinsic 100x50 with scaledWidth 300 gives scaledHeight
      // 150. If neither side resolved above, for instance when only negative values are given,
      // both stay 0.
      scaledWidth = (scaledHeight / sceneDim.height()) * sceneDim.width();
    } else if (scaledHeight == 0) {
      scaledHeight = (scaledWidth / sceneDim.width()) * sceneDim.height();
    }

    return new RectF(0, 0, scaledWidth, scaledHeight);
  }

  /**
   * Utility class that includes converted dimensions scaled to
   * the dimensions of the OpenGL rendering area
   */
  public static final class ContainerDimensions {
    float designWidth;
    float designHeight;
    float scaledWidth;
    float scaledHeight;
    float scaleX;
    float scaleY;
  }

  /**
   * Get scaled and designed container dimensions for a
   * given resource id
   * @param resId       The resource id whose container dimensions
   *                    are sought
   * @return            A {@link ContainerDimensions} object
   *                    defining the various dimensions
   */
  public ContainerDimensions getContainerDimensions(int resId) {
    return getContainerDimensions(getRuntimeParamsForId(resId));
  }

  /**
   * Get scaled and designed container dimensions for a
   * given JSON object wrapper from the runtime parameters
   * @param rtp         The container object - this MUST encapsulate
   *                    a Runtime Parameters JSON
   * @return            A {@link ContainerDimensions} object
   *                    defining the various dimensions
   */
  public ContainerDimensions getContainerDimensions(JSONObjectWrapper rtp) {
    Rect mainDimRect = GameController.getInstance().getViewRect();
    // containerId selects the reference frame. Absent means the whole view, and the two keywords
    // below mean the screen with a uniform scale. Any other value names another spec, whose scaled
    // size is resolved recursively.
    String container = rtp.getString("containerId", null);

    ContainerDimensions cdim = new ContainerDimensions();
    if (container == null) {
      // Without a container the design screen is stretched to fill the view, so scaleX and scaleY
      // differ when the aspect ratios differ.
      cdim.scaledWidth = (float)mainDimRect.width();
      cdim.scaledHeight = (float)mainDimRect.height();
      cdim.designWidth = designScreenWidth;
      cdim.designHeight = designScreenHeight;
    } else {
      if (container.equals("SCREEN_HEIGHT_PROPORTIONAL")) {
        cdim.scaledHeight = (float)mainDimRect.height();
        cdim.designWidth = designScreenWidth;
        cdim.designHeight = designScreenHeight;

        // Uniform scale taken from the height, so the width may exceed the view. Example: design
        // 1920x1080 on a 1000x720 view gives ratio 0.667 and scaledWidth 1280, wider than the
        // view.
        float ratio = (float)mainDimRect.height() / designScreenHeight;
        cdim.scaledWidth = designScreenWidth * ratio;
      } else if (container.equals("SCREEN_BEST_FIT_PROPORTIONAL")) {
        // Try to scale to the full height first. If that does not work, then scale to width
        cdim.designWidth = designScreenWidth;
        cdim.designHeight = designScreenHeight;
        cdim.scaledHeight = (float)mainDimRect.height();

        // Example: design 1920x1080 on a 1024x768 view. Fitting the height first gives width 1365,
        // which is too wide, so width becomes 1024, ratio 0.533 and height 576.
        float ratio = cdim.scaledHeight / designScreenHeight;
        cdim.scaledWidth = designScreenWidth * ratio;

        if (cdim.scaledWidth > mainDimRect.width()) {
          cdim.scaledWidth = (float)mainDimRect.width();
          ratio = cdim.scaledWidth / designScreenWidth;
          cdim.scaledHeight = designScreenHeight * ratio;
        }
      } else {
        // A named container is sized by its own scaled dimension and its own expectedPageSize. It
        // therefore needs a spec and a runtime params section of its own.
        RectF cRect = getScaledDrawableDimension(container);
        cdim.scaledWidth = cRect.width();
        cdim.scaledHeight = cRect.height();

        RectF dRect = getDesignDimension(container);
        cdim.designWidth = dRect.width();
        cdim.designHeight = dRect.height();
      }
    }

    // Zero design sizes give infinite or NaN scales here.
    cdim.scaleX = cdim.scaledWidth / cdim.designWidth;
    cdim.scaleY = cdim.scaledHeight / cdim.designHeight;

    return cdim;
  }

  /**
   * Get a container position as designed in the GFX tool for a given resource id,
   * scaled such that the position is updated with reference to the
   * GLSurfaceView on the current device. The position is read from the
   * parameters {@code containerX/Y} of the runtime parameter object.
   *
   * @param resId       The resource id whose container position
   *                    needs to be scaled as per the current
   *                    device
   * @return            A {@link PointF} containing the scaled position
   *                    as referenced to the device GLSurfaceView size
   *                    and dimensions
   */
  public PointF getScaledContainerPosition(int resId) {
    return getScaledPosition(getRuntimeParamsForId(resId), "containerX", "containerY");
  }

  /**
   * Get a position as designed in the GFX tool for a given resource id,
   * scaled such that the position is updated with reference to the
   * GLSurfaceView on the current device. The GFX tool always identifies
   * resource positions by what are called {@code x}
   * and {@code y}.
   *
   * @param resId       The resource id whose position needs to be
   *                    scaled as per the position of the current device
   * @return            A {@link PointF} containing the scaled position
   *                    as referenced to the device GLSurfaceView size
   *                    and dimensions
   */
  public PointF getScaledPosition(int resId) {
    return getScaledPosition(getRuntimeParamsForId(resId), "x", "y");
  }

  /**
   * Like {@link #getScaledPosition(int)} except the property names
   * can be specified
   */
  public PointF getScaledPosition(int resId, String xPropName, String yPropName) {
    return getScaledPosition(getRuntimeParamsForId(resId), xPropName, yPropName);
  }

  /**
   * Like {@link #getScaledPosition(int)} except the rtp object and the
   * property names can be specified
   */
  public PointF getScaledPosition(JSONObjectWrapper rtp, String xPropName, String yPropName) {
    float x = (float)rtp.getDouble(xPropName, 0);
    float y = (float)rtp.getDouble(yPropName, 0);
    // A (0,0) position is returned without resolving the container, so it succeeds even where the
    // container lookup would fail. Any other value is scaled per axis.
    if (x != 0 || y != 0) {
      ContainerDimensions cDim = getContainerDimensions(rtp);
      x = x * cDim.scaleX;
      y = y * cDim.scaleY;
    }
    return new PointF(x, y);
  }

  /**
   * Gets a point that is scaled and positioned relative to the resource
   * id name specified
   *
   * @param resName     The resource name that defines the rtp that contains
   *                    containerId
   * @param x           The point x coordinate
   * @param y           The point y coordinate
   * @return            A point that is scaled relative to this GLSurfaceView
   */
  public PointF getScaledPoint(String resName, float x, float y) {
    return getScaledPoint(getRuntimeParamsForId(resName), x, y);
  }

  /**
   * Same as {@link #getScaledPoint(String, float, float)} except that
   * we are given the rtp object directly
   */
  public PointF getScaledPoint(JSONObjectWrapper rtp, float x, float y) {
    if (x != 0 || y != 0) {
      ContainerDimensions cDim = getContainerDimensions(rtp);
      x = x * cDim.scaleX;
      y = y * cDim.scaleY;
    }
    return new PointF(x, y);
  }

  /**
   * Gets a distance that is scaled properly relative to the size of
   * the screen as identified by the resource using the resource name
   * specified
   *
   * @param resName     The resource name that defines the rtp that contains
   *                    containerId
   * @param dist        The distance
   * @param horiz       Whether this is a horizontal distance or not
   *                    (vertical - {@code false})
   * @return            A distance that is scaled relative to this GLSurfaceView
   */
  public float getScaledDistance(String resName, float dist, boolean horiz) {
    return getScaledDistance(getRuntimeParamsForId(resName), dist, horiz);
  }

  /**
   * Gets a horizontal distance that is scaled properly relative to the size of
   * the screen as identified by the resource using the resource name specified
   *
   * @param resName     The resource name that defines the rtp that contains
   *                    containerId
   * @param dist        The distance
   */
  public float getScaledXDistance(String resName, float dist) {
    return getScaledDistance(getRuntimeParamsForId(resName), dist, true);
  }

  /**
   * Gets a vertical distance that is scaled properly relative to the size of
   * the screen as identified by the resource using the resource name specified
   *
   * @param resName     The resource name that defines the rtp that contains
   *                    containerId
   * @param dist        The distance
   */
  public float getScaledYDistance(String resName, float dist) {
    return getScaledDistance(getRuntimeParamsForId(resName), dist, false);
  }

  /**
   * Same as {@link #getScaledDistance(String, float, boolean)} except that this
   * method accepts the rtp object directly
   */
  public float getScaledDistance(JSONObjectWrapper rtp, float dist, boolean horiz) {
    // Same shortcut for a zero distance. horiz picks scaleX, otherwise scaleY; the two differ
    // under non-uniform container scaling.
    if (dist != 0) {
      ContainerDimensions cDim = getContainerDimensions(rtp);
      dist = dist * (horiz ? cDim.scaleX : cDim.scaleY);
    }
    return dist;
  }

  /**
   * A zero position returns the bare renderable, without a PositionedRenderable wrapper.
   */
  public Renderable addScaledAndPositionedResource(int resourceId, TextureAtlas atlas) {
    PointF pos = new PointF();
    Renderable r = addScaledResourceAndReturnPosition(resourceId, atlas, pos);
    if (pos.x != 0 || pos.y != 0) {
      r = new PositionedRenderable(r, pos.x, pos.y);
    }
    return r;
  }

  public Sprite addScaledAndPositionedSprite(int resourceId, TextureAtlas atlas) {
    PointF pos = new PointF();
    Renderable r = addScaledResourceAndReturnPosition(resourceId, atlas, pos);
    Sprite s = new Sprite(r);
    s.setPosition(pos.x, pos.y);
    return s;
  }

  public ButtonSprite addScaledAndPositionedButtonSprite(int resourceId, TextureAtlas atlas) {
    PointF pos = new PointF();
    Renderable r = addScaledResourceAndReturnPosition(resourceId, atlas, pos);
    ButtonSprite b = new ButtonSprite(r);
    b.setPosition(pos.x, pos.y);
    return b;
  }

  public ButtonSprite addScaledAndPositionedButtonSpriteWithLabel(
      Context context,
      int resourceId, String labelResourceName,
      int colorId, Typeface typeface, TextureAtlas atlas) {
    return addScaledAndPositionedButtonSpriteWithLabel(
        context, resourceId, labelResourceName, colorId, typeface, atlas, null);
  }

  public ButtonSprite addScaledAndPositionedButtonSpriteWithLabel(
      Context context,
      int resourceId, String labelResourceName,
      int colorId, Typeface typeface, TextureAtlas atlas,
      BitmapableTextResult btxt) {
    // The label box comes from the button's own runtime params with prefix "label" (labelX,
    // labelY, labelWidth, labelHeight). It is scaled by the button's scaled-to-design ratio. btxt
    // is an optional output; passing null skips filling it.
    ButtonSprite buttonSprite = addScaledAndPositionedButtonSprite(resourceId, atlas);
    BitmapableTextResult t =
      createPositionedBitmapableTextRenderable(
          context, atlas, resourceId, "label", colorId,
          typeface, labelResourceName);
    CompositeRenderable cr = new CompositeRenderable();
    cr.add(buttonSprite.getRenderable()).add(t.positionedRenderable);
    buttonSprite.setRenderable(cr);
    if (btxt != null) {
      btxt.bitmapableText = t.bitmapableText;
      btxt.positionedRenderable = t.positionedRenderable;
    }
    return buttonSprite;
  }

  /**
   * Scales the resource to its runtime-param size and adds it to the atlas, or reuses a cached
   * image of the same pixel size.
   */
  public Renderable addScaledResourceAndReturnPosition(int resourceId, TextureAtlas atlas, PointF location) {
    String drawableName = resources.getResourceEntryName(resourceId);
    RectF dim = getScaledDrawableDimension(drawableName);

    TextureAtlasImage atlasImage;
    // Sizes are rounded up so the atlas image is never smaller than the scaled size; for example
    // 150.2 becomes 151.
    int dw = (int)Math.ceil(dim.width());
    int dh = (int)Math.ceil(dim.height());

    CachedTexturedAtlasImage key = new CachedTexturedAtlasImage(resourceId, dw, dh);
    // The cache ignores the atlas argument. A hit returns the image from whichever atlas received
    // it first.
    CachedTexturedAtlasImage ctai = resourceCache.get(key);
    if (ctai == null) {
      if (isVgf(resourceId)) {
        atlasImage = atlas.addVgfImage(resourceId, dw, dh);
      } else {
        atlasImage = atlas.addImage(resourceId, dw, dh);
      }

      // Cache it as well.
      // Note that resource id, width and height of the cached image are the
      // keys that decide equality.
      CachedTexturedAtlasImage newCtai = new CachedTexturedAtlasImage(resourceId, atlasImage, dw, dh);
      resourceCache.put(newCtai, newCtai);
    } else {
      atlasImage = ctai.image;
    }

    // location is optional. When given, it receives the scaled "x"/"y" of the resource.
    if (location != null) {
      JSONObjectWrapper rtp = getRuntimeParamsForId(resourceId);
      PointF pos = getScaledPosition(rtp, "x", "y");
      location.x = pos.x;
      location.y = pos.y;
    }
    return atlasImage;
  }

  public BitmapableDrawable createScaledBitmapableDrawable(int resourceId) {
    String drawableName = resources.getResourceEntryName(resourceId);
    RectF dim = getScaledDrawableDimension(drawableName);
    return createScaledBitmapableDrawable(
        resourceId,
        (int)Math.ceil(dim.width()),
        (int)Math.ceil(dim.height()));
  }

  public BitmapableDrawable createScaledBitmapableDrawable(int resourceId, int width, int height) {
    BitmapableDrawable drawable;
    if (isVgf(resourceId)) {
      Picture picture = VgfLoader.loadVgfResource(resourceId);
      PictureDrawable pd = new PictureDrawable(picture);
      drawable = new BitmapableDrawable(pd, width, height);
    } else {
      drawable = new BitmapableDrawable(resourceId, width, height);
    }
    return drawable;
  }

  private boolean isVgf(int resourceId) {
    // Raw resources are treated as VGF files; every other resource type is loaded as a Drawable.
    return resources.getResourceTypeName(resourceId).equals("raw");
  }

  public RectF getContainerRectXYWHParam(int resId, String xywhPrefix) {
    RectF rect = getContainerRectParam(resId,
          xywhPrefix + "X",
          xywhPrefix + "Y",
          xywhPrefix + "Width",
          xywhPrefix + "Height");
    // Converts width/height into right/bottom after scaling: X 10 and Width 50 give left 10 and
    // right 60.
    rect.right += rect.left;
    rect.bottom += rect.top;
    return rect;
  }

  /**
   * Gets a rectangle from the left, top, right and bottom parameters
   * with the given prefix, scaled relative to the resource
   */
  public RectF getContainerRectLTRBParam(int resId, String x1x2y1y2Prefix) {
    return getContainerRectParam(resId,
          x1x2y1y2Prefix + "Left",
          x1x2y1y2Prefix + "Top",
          x1x2y1y2Prefix + "Right",
          x1x2y1y2Prefix + "Bottom");
  }

  /**
   * Gets a rectangle from four named parameters. The values are scaled by the
   * ratio of the resource's scaled dimension to its design dimension.
   * @param x1    Name of the left parameter
   * @param y1    Name of the top parameter
   * @param x2    Name of the right parameter
   * @param y2    Name of the bottom parameter
   */
  public RectF getContainerRectParam(int resId, String x1, String y1, String x2, String y2) {
    RectF spriteScaledDim = getScaledDrawableDimension(resId);
    RectF spriteDesignDim = getDesignDimension(resId);

    // Scales by the resource's own scaled-to-design ratio, not by its container's. For example, a
    // sprite scaled to 300 pixels but designed at 600 halves every coordinate.
    float scaleX = spriteScaledDim.width() / spriteDesignDim.width();
    float scaleY = spriteScaledDim.height() / spriteDesignDim.height();

    JSONObjectWrapper rtp = getRuntimeParamsForId(resId);

    float left = (float)rtp.getDouble(x1, 0);
    float top = (float)rtp.getDouble(y1, 0);
    float right = (float)rtp.getDouble(x2, 0);
    float bottom = (float)rtp.getDouble(y2, 0);

    RectF rect = new RectF(left * scaleX,
                           top * scaleY,
                           right * scaleX,
                           bottom * scaleY);
    return rect;
  }

  /**
   * Attaches the target sprite to the controller sprite using the scaled
   * attach points from the runtime parameters of the given resource.
   *
   * @return            The scaled attach point of the target sprite
   */
  public PointF attachToSprite(Sprite controllerSprite, Sprite target, int resId) {
    // Both attach points are scaled through the container of resId. The target's point is returned
    // so callers can reuse it.
    PointF ap = getScaledPosition(resId, "controllerAttachX", "controllerAttachY");
    PointF bp = getScaledPosition(resId, "thisAttachX", "thisAttachY");
    target.attachToSprite(controllerSprite, ap.x, ap.y, bp.x, bp.y);
    return bp;
  }

  /**
   * Use {@link #createBitmapableText(TextureAtlas, Typeface, RectF, String, int)}
   * to create the bitmapable text object and its associated positioned renderable
   *
   * @param resId           The resource id to which the text needs to be parameter-bound - the
   *                        position and dimensions of the text box will be sourced from here
   * @param stringResId     The string resource id of the text to be displayed
   * @return                An object which encapsulates the {@link BitmapableText} and the
   *                        {@link PositionedRenderable}
   */
  public BitmapableTextResult createPositionedBitmapableTextRenderable(Context context, TextureAtlas atlas, int resId, String prefix,
      int colorId, Typeface typeface, int stringResId) {
    String res = context.getString(stringResId);
    return createPositionedBitmapableTextRenderable(
        context, atlas, resId, prefix, colorId, typeface, res);
  }

  /**
   * Use {@link #createBitmapableText(TextureAtlas, Typeface, RectF, String, int)}
   * to create the bitmapable text object and its associated positioned renderable
   *
   * @param resId           The resource id to which the text needs to be parameter-bound - the
   *                        position and dimensions of the text box will be sourced from here
   * @param res             The text to be displayed
   * @return                An object which encapsulates the {@link BitmapableText} and the
   *                        {@link PositionedRenderable}
   */
  public BitmapableTextResult createPositionedBitmapableTextRenderable(Context context, TextureAtlas atlas, int resId, String prefix,
      int colorId, Typeface typeface, String res) {
    BitmapableTextResult result = new BitmapableTextResult();

    // Find the rectangle for the bitmap text from the runtime parameters
    RectF rect = new RectF();
    BitmapableText text = createBitmapableText(context, atlas, resId, prefix, colorId, typeface, res, rect);

    result.positionedRenderable = new PositionedRenderable(text.getTextureAtlasImage(), rect.left, rect.top);
    result.bitmapableText = text;
    return result;
  }

  /**
   * Creates a {@link BitmapableText} bound to the parameters of the given resource.
   *
   * @param resId           The resource id to which the text needs to be parameter-bound - the
   *                        position and dimensions of the text box will be sourced from here
   * @param stringResId     The string resource id of the text to be displayed
   * @param rect            A {@link RectF} that will be initialized in this method with the
   *                        rectangle that was used to accommodate the text
   */
  public BitmapableText createBitmapableText(Context context, TextureAtlas atlas, int resId, String prefix,
      int colorId, Typeface typeface, int stringResId, RectF rect) {
    String res = context.getString(stringResId);
    return createBitmapableText(context, atlas, resId, prefix, colorId, typeface, res, rect);
  }

  /**
   * Creates a {@link BitmapableText} bound to the parameters of the given resource.
   *
   * @param resId           The resource id to which the text needs to be parameter-bound - the
   *                        position and dimensions of the text box will be sourced from here
   * @param res             The string value of the text to be displayed
   * @param rect            A {@link RectF} that will be initialized in this method with the
   *                        rectangle that was used to accommodate the text
   */
  public BitmapableText createBitmapableText(Context context, TextureAtlas atlas, int resId, String prefix,
      int colorId, Typeface typeface, String res, RectF rect) {
    // Overwrites the caller's rect with the scaled box from the prefix params; that RectF serves
    // as the output.
    rect.set(getContainerRectXYWHParam(resId, prefix));

    return createBitmapableText(atlas, typeface, rect, res, context.getResources().getColor(colorId));
  }

  /**
   * Create a Bitmapable Text object for the given parameters and add it to the atlas.
   */
  public BitmapableText createBitmapableText(TextureAtlas atlas, Typeface typeface, RectF rect, String text,
      int color) {
    BitmapableText btxt;
    // A zero-width or zero-height box is rejected before anything is added to the atlas.
    if (rect.width() == 0 || rect.height() == 0) {
      throw new IllegalStateException("Width or Height for BitmapableText is zero");
    } else {
      btxt = new BitmapableText(rect.width(), rect.height());
      btxt.setAutoFit(false);
      // Text size is set to the full box height in pixels.
      btxt.setTextSize(rect.height());
      btxt.setText(text);
      // The colour is an already resolved value, as the overload above passes getColor(colorId).
      btxt.setFillColor(color);
      btxt.setTypeface(typeface);
      btxt.setHorizontalAlignment(BitmapableText.HorizontalAlignment.CENTER);
      btxt.setVerticalAlignment(BitmapableText.VerticalAlignment.CENTER);
      btxt.setTextureAtlasImage(atlas.addBitmapable(btxt));
    }
    return btxt;
  }

  /**
   * Creates a text renderable and its associated positioned renderable. If no font
   * is given, one is created from the typeface and added to the atlas.
   *
   * @param resId           The resource id to which the text needs to be parameter-bound - the
   *                        position and dimensions of the text box will be sourced from here
   * @param validCharacters The characters the created font needs to support
   * @return                An object which encapsulates the {@link Font}, the
   *                        {@link TextRenderable} and the {@link PositionedRenderable}
   */
  public TextRenderableResult createPositionedTextRenderable(Context context,
      TextureAtlas atlas, int resId, String prefix,
      int colorId, Typeface typeface, Font font, String validCharacters) {
    RectF rect = getContainerRectXYWHParam(resId, prefix);

    TextRenderableResult result = new TextRenderableResult();
    result.font = font;
    // A supplied font is used as is, and validCharacters and colorId are then ignored. A new font
    // is sized to the box height rounded to whole pixels and is added to the atlas.
    if (result.font == null) {
      if (rect.height() == 0) {
        throw new IllegalStateException("Height for font is zero");
      } else {
        result.font = Font.createUnstrokedFont(typeface, Math.round(rect.height()),
            context.getResources().getColor(colorId));
        result.font.addSupportedCharacters(validCharacters);
        result.font.addToAtlas(atlas);
      }
    }

    result.textRenderable = new TextRenderable(result.font, result.font.getSupportedCharacters());
    // Centred within the box width, truncated to whole pixels.
    result.textRenderable.align(TextRenderable.HorizontalAlignment.CENTER, (int)rect.width());

    result.positionedRenderable = new PositionedRenderable(result.textRenderable, rect.left, rect.top);
    return result;
  }

  public static final class TextRenderableResult {
    public TextRenderable textRenderable;
    public PositionedRenderable positionedRenderable;
    public Font font;
  }
  
  public SpriteAssembly getSpriteAssembly(String assemblyId) {
    // Returns null for an unknown name. Keys are assembly ids from the specs file.
    return spriteAssembliesById.get(assemblyId);
  }
}
