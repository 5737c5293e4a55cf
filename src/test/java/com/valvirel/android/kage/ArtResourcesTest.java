/*
 * Uses Robolectric to check that the app's art loads. It covers every raw VGF picture against its
 * header size, the design-screen specs that scale and place sprites and build the ace figure, and
 * the sound and font assets. setUp gives GameController the application context. It then reports a
 * 1600x960 surface through a GL10 proxy whose every call returns null, so the expected sizes are
 * those at twice the design screen.
 */
package com.valvirel.android.kage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.sprite.SpriteGroup;
import com.valvirel.android.kage.vgf.VgfLoader;
import com.zendedex.spoker.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The art the app loads: VGF pictures, drawable_specs.json, sounds and fonts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's PokerApp is not in the build yet
public class ArtResourcesTest {

  private Context context;

  @Before public void setUp() {
    context = RuntimeEnvironment.getApplication();
    GameController.getInstance().setContext(context);
    // A 1600x960 surface: twice the 800x480 design screen.
    GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, method, args) -> null);
    GameController.getInstance().getRenderer().onSurfaceChanged(gl, 1600, 960);
  }

  @Test public void everyRawPictureLoadsAtItsHeaderSize() throws Exception {
    int pictures = 0;
    for (Field f : R.raw.class.getFields()) {
      // drawable_specs is the JSON of specs, not a picture, so it is skipped.
      if (f.getName().equals("drawable_specs")) continue;
      int id = f.getInt(null);
      RectF size = VgfLoader.loadVgfDesignDimensions(id);
      Picture picture = VgfLoader.loadVgfResource(id);
      assertTrue(f.getName(), size.width() >= 1 && size.height() >= 1);
      // The loaded picture must match the header's design size, rounded to whole pixels.
      assertEquals(f.getName(), Math.round(size.width()), picture.getWidth());
      assertEquals(f.getName(), Math.round(size.height()), picture.getHeight());
      pictures++;
    }
    // Keeps the loop from passing when the resource list is empty or nearly so.
    assertTrue(pictures > 130);
  }

  @Test public void specsScaleASpriteAndBuildTheAceAssembly() {
    GfxRuntimeParams params = new GfxRuntimeParams(R.raw.class, R.raw.drawable_specs);
    TextureAtlas atlas = new TextureAtlas();
    assertEquals(800f, params.getDesignScreenWidth(), 0f);
    assertEquals(480f, params.getDesignScreenHeight(), 0f);

    Sprite chat = params.addScaledAndPositionedSprite(R.raw.chat_button, atlas);
    Rect bounds = chat.getBounds();
    // The expected width and position follow the specs under the 1600x960 surface set in setUp.
    assertEquals(112, bounds.width());
    assertEquals(20f, chat.getX(), 0.01f);
    assertEquals(240f, chat.getY(), 0.01f);
    // A named rectangle of a picture, scaled with it.
    RectF title = params.getContainerRectXYWHParam(R.raw.get_chips_button, "buttonTitle");
    assertEquals(new RectF(16, 8, 344, 52), title);

    SpriteGroup ace = params.getSpriteAssembly("ace_base").realizeGroup(params, atlas);
    assertEquals(240, ace.getSprite("ace_body").getBounds().width(), 1); // sizes round up
    for (String part : new String[] {"ace_left_iris", "ace_right_hand_pointing", "ace_mouth_whistling"}) {
      assertNotNull(part, ace.getSprite(part));
    }
    // Example: a design distance of 3 along x becomes 6, since 1600 / 800 doubles it.
    assertEquals(6f, params.getScaledXDistance("ace_left_iris", 3f), 0.01f);
  }

  @Test public void soundsOpenAsFileDescriptorsAndFontsLoad() throws Exception {
    // Opening the sound through openFd and finding a non-zero length shows the asset is present
    // and readable as a file descriptor.
    try (AssetFileDescriptor fd = context.getAssets().openFd("sounds/check.ogg")) {
      assertTrue(fd.getLength() > 0);
    }
    // Each suffix completes the name of one Ubuntu font file under fonts/, and each must load as a
    // typeface.
    for (String font : new String[] {"R", "B", "BI", "C"}) {
      assertNotNull(font, Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-" + font + ".ttf"));
    }
  }
}
