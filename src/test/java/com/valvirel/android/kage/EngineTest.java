/*
 * Drives engine parts by hand under Robolectric and checks their results against numbers worked
 * out from the inputs. Before each test the shared GameController is suspended, so no background
 * update runs. Time is then advanced only through tick, which moves the clock, starts a new slice
 * and runs one update, in that order. The tests cover particle emitting and ageing, a sprite
 * action sequence on a layer, loading a VGF picture from protobuf bytes, single checks on easing,
 * zones, ellipse drawing, layer order and music, and text-box wrapping.
 */
package com.valvirel.android.kage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.easing.energy.ElasticEnergy;
import com.valvirel.android.kage.particles.actions.Age;
import com.valvirel.android.kage.particles.actions.Move;
import com.valvirel.android.kage.particles.counters.TimePeriod;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.initializers.Lifetime;
import com.valvirel.android.kage.particles.initializers.Velocity;
import com.valvirel.android.kage.particles.particles.Particle;
import com.valvirel.android.kage.particles.zones.DiscSectorZone;
import com.valvirel.android.kage.particles.zones.DiscZone;
import com.valvirel.android.kage.renderable.EllipseRenderable;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.RectangleRenderable;
import com.valvirel.android.kage.renderable.TextBoxRenderable;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;
import com.valvirel.android.kage.vgf.VgfLoader;
import com.valvirel.vgf.VGFProtobuf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Robolectric shadows the Android classes used here, such as SystemClock, Resources and
 * MediaPlayer, and runs with a plain Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the app's own class is not in the build yet
public class EngineTest {
    /**
     * Runs before every test. Suspending the shared controller stops its own updates. The short
     * real-time sleep leaves room for an update already under way to end before the test starts
     * stepping.
     */
    @Before
    public void stopUpdateThread() throws Exception {
        // The tests step the engine's clock themselves.
        GameController.getInstance().suspend();
        Thread.sleep(20);
    }

    /**
     * Moves the clock by ms, begins a new slice on the shared controller, then updates u once. A 0
     * ms tick marks a starting point without any time passing. Package-visible and static so
     * UnusedEngineTest can import it.
     */
    static void tick(long ms, Updatable u) {
        SystemClock.sleep(ms);
        GameController.getInstance().startSlice();
        u.update();
    }

    @Test
    public void emitterCreatesMovesAgesAndRemovesParticles() {
        Emitter emitter = new Emitter();
        // Ten particles spread linearly over 100 ms, one every 10 ms.
        emitter.setCounter(new TimePeriod(10, 100, Linear.INSTANCE));
        emitter.addInitializer(new Lifetime(0.05f));
        // Inner and outer radius are both 100, so every particle gets a speed of exactly 100 units
        // per second in some direction. That is why only the distance from the origin is checked.
        emitter.addInitializer(new Velocity(new DiscZone(new PointF(0, 0), 100, 100)));
        emitter.addAction(new Age(null));
        emitter.addAction(new Move());
        final boolean[] done = {false};
        emitter.setEmitterDoneListener(() -> done[0] = true);
        emitter.start();
        // The first tick only sets the start time; with no time passed, no particle exists yet.
        tick(0, emitter);
        assertEquals(0, emitter.getParticles().length);

        tick(20, emitter); // 2 of 10 born, then moved and aged by 20 ms
        assertEquals(2, emitter.getParticles().length);
        for (Particle p : emitter.getParticles()) {
            // Worked: 100 units per second for 0.02 s puts each particle 2 units from the origin.
            // Energy after 20 of 50 ms falls linearly to 1 - 20/50 = 0.6, which matches Age with a
            // null easing.
            assertEquals(2f, (float) Math.hypot(p.x, p.y), 0.01f);
            assertEquals(0.6f, p.energy, 0.001f);
        }
        tick(40, emitter); // 4 more born; the first 2 reach their 50 ms lifetime
        // At 60 ms six have been born. The first two are 60 and 50 ms old and are removed, leaving
        // 2 + 4 - 2 = 4.
        assertEquals(4, emitter.getParticles().length);
        tick(100, emitter); // the last 4 are born and every one dies
        // At 160 ms all ten are born, and even the last, born at 100 ms, is 60 ms old, so none is
        // left.
        assertEquals(0, emitter.getParticles().length);
        // The done listener has not yet fired in the update that removed the last particles; it
        // fires on the next one.
        assertFalse(done[0]);
        tick(20, emitter);
        assertTrue(done[0]);
    }

    @Test
    public void actionSequenceRunsToItsEndOnASpriteInALayer() {
        Layer layer = new Layer();
        Sprite sprite = new Sprite(new RectangleRenderable(10, 10));
        layer.add(sprite);
        final boolean[] ran = {false};
        // The steps run one after another: move to (100, 50) over 100 ms, scale from 1 to 2 over
        // 100 ms, wait 50 ms, run the callback, then take the sprite out of the layer.
        sprite.addSpriteAction(new UpdatableActionBuilder(sprite)
            .moveTo(100, 50, 100).scale(1, 2, 0, 0, 100).delay(50)
            .execute(() -> ran[0] = true).removeSprite(layer).getAction());
        // Updating the layer runs its sprites' actions; this zero tick marks the start.
        tick(0, layer);
        tick(50, layer);
        // Halfway through the 100 ms move, x lies strictly between start and target.
        assertTrue(sprite.getX() > 0 && sprite.getX() < 100);
        // Up to twenty 20 ms ticks (400 ms) cover the remaining steps with room to spare. The loop
        // stops as soon as the action is no longer running.
        for (int i = 0; i < 20 && sprite.isSpriteActionRunning(); i++) {
            tick(20, layer);
        }
        assertEquals(100f, sprite.getX(), 0.01f);
        assertEquals(50f, sprite.getY(), 0.01f);
        assertEquals(2f, sprite.getScaleX(), 0.01f);
        assertTrue(ran[0]);
        // The final step removed the sprite from the layer's updatables.
        assertFalse(layer.getUpdatables().contains(sprite));
    }

    @Test
    public void vgfPictureLoadsToItsHeaderSize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each message is written length-prefixed into one stream, in the order header, shader
        // command, fill-path command.
        VGFProtobuf.Header.newBuilder().setDesignWidth(100).setDesignHeight(49.6f).build().writeDelimitedTo(out);
        VGFProtobuf.Command.newBuilder().setCommand(VGFProtobuf.Command.CommandType.SET_SHADER)
            .setShader(VGFProtobuf.Shader.newBuilder().setArgbColor(0xFF3366CC)).build().writeDelimitedTo(out);
        VGFProtobuf.Path.Builder path = VGFProtobuf.Path.newBuilder();
        // A triangle: the first point is a MOVE_TO, the other two are LINE_TO, and a CLOSE segment
        // follows.
        float[][] points = {{0, 0}, {100, 0}, {100, 50}};
        for (int i = 0; i < points.length; i++) {
            path.addSegments(VGFProtobuf.PathSegment.newBuilder().addCoordinates(points[i][0]).addCoordinates(points[i][1])
                .setSegmentType(i == 0 ? VGFProtobuf.PathSegment.SegmentType.MOVE_TO : VGFProtobuf.PathSegment.SegmentType.LINE_TO));
        }
        path.addSegments(VGFProtobuf.PathSegment.newBuilder().setSegmentType(VGFProtobuf.PathSegment.SegmentType.CLOSE));
        VGFProtobuf.Command.newBuilder().setCommand(VGFProtobuf.Command.CommandType.FILL_PATH).setPath(path)
            .build().writeDelimitedTo(out);
        final byte[] bytes = out.toByteArray();
        Resources app = RuntimeEnvironment.getApplication().getResources();
        // Returns the built bytes for any raw resource id, so loading id 1 reads this stream.
        Resources res = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(bytes);
            }
        };
        Picture picture = new VgfLoader(res).loadResource(1);
        // Width comes from the header's design width of 100. A design height of 49.6 must come out
        // as 50, not 49.
        assertEquals(100, picture.getWidth());
        assertEquals(50, picture.getHeight());
    }

    /** Each of these failed before its slip was mended. */
    @Test
    public void mendedSlips() throws Exception {
        // ElasticEnergy.OUT starts at full energy.
        assertEquals(1f, ElasticEnergy.OUT.ease(1, 1000), 0.05f);
        // A disc sector holds only the angles between its min and max.
        DiscSectorZone sector = new DiscSectorZone(new PointF(0, 0), 10, 0, 0, 90);
        // The sector is centred at the origin with outer radius 10, inner radius 0 and angles 0 to
        // 90. (5, 5) lies at 45 degrees and about 7.07 away, so it is inside; (-5, 0) lies at 180
        // degrees, so it is outside.
        assertTrue(sector.contains(5, 5));
        assertFalse(sector.contains(-5, 0));

        // An ellipse outline reads no vertex past its buffer, and a 360 degree sweep is whole.
        final List<int[]> drawn = new ArrayList<>();
        // A GL10 built as a dynamic proxy: every call returns null, and each glDrawArrays records
        // its first index and its vertex count.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glDrawArrays")) drawn.add(new int[] {(Integer) args[1], (Integer) args[2]});
                return null;
            });
        EllipseRenderable ellipse = new EllipseRenderable(0, 0, 10);
        ellipse.draw(gl);
        ellipse.setSweepArcAngle(360).draw(gl);
        ellipse.setLineWidth(2).draw(gl);
        // The first two draws start at 0 and draw 722 vertices. The third, with line width 2, may
        // start later, but must end at the same vertex.
        assertEquals(722, drawn.get(0)[1]);
        assertEquals(722, drawn.get(1)[1]);
        assertEquals(722, drawn.get(2)[0] + drawn.get(2)[1]);
        // Its bounds are around its center.
        assertEquals(new Rect(10, 20, 30, 40), new EllipseRenderable(20, 30, 10).getBounds());

        // A sprite moved behind another keeps updating.
        Layer layer = new Layer();
        Sprite front = new Sprite(new RectangleRenderable(10, 10));
        Sprite back = new Sprite(new RectangleRenderable(10, 10));
        layer.add(front);
        layer.add(back);
        // back is moved behind front, so it becomes first in draw order while staying among the
        // updatables.
        layer.addOrMoveBehind(back, front);
        assertEquals(back, layer.getRenderables().get(0));
        assertTrue(layer.getUpdatables().contains(back));

        // Music playing at suspend plays again on resume.
        File file = File.createTempFile("music", ".ogg");
        // An empty file is enough because ShadowMediaPlayer plays from the media info registered
        // for the data source, not from the file's bytes.
        new FileOutputStream(file).close();
        // Offset 0 and length 1 must match the DataSource registered below, or the shadow player
        // finds no media info for it.
        AssetFileDescriptor fd = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1);
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), 0, 1),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundController sound = new SoundController(RuntimeEnvironment.getApplication());
        sound.playMusic(fd);
        assertTrue(sound.isMusicPlaying());
        sound.suspend();
        sound.resume();
        assertTrue(sound.isMusicPlaying());
    }

    /** Text that measures its glyphs needs native graphics. */
    @Test(timeout = 10000)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textBoxWrapsACharacterWiderThanTheBox() {
        // Every font here is added to a texture atlas before any text is built from it.
        Font font = Font.createUnstrokedFont(Typeface.DEFAULT, 20, 0xFFFFFFFF);
        font.addToAtlas(new TextureAtlas());
        // A box 1 pixel wide is narrower than any glyph, so each character gets its own line: "ab"
        // gives two delegates.
        assertEquals(2, new TextBoxRenderable(font, 1, "ab").getDelegates().size());
        // A stroked font's lines stay within the box, each glyph being wider by the stroke.
        Font stroked = Font.createStrokedFontWithHorizontalGradient(Typeface.DEFAULT, 20, 4, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF);
        stroked.addToAtlas(new TextureAtlas());
        // The box is the unstroked width of "aa" rounded up plus 1, so plain "aa" would fit on one
        // line. The stroke of 4 widens each glyph, and no laid-out line may exceed the box.
        int box = (int) Math.ceil(stroked.getTypefacePaint().measureText("aa")) + 1;
        for (Renderable line : new TextBoxRenderable(stroked, box, "aa").getDelegates()) {
            assertTrue(line.getBounds().width() <= box);
        }
    }
}
