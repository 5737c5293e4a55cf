/*
 * Calls engine classes directly under Robolectric, with native graphics so that text is measured.
 * It covers particle initializers, zones and actions on a hand-stepped emitter, and a built menu
 * that plays a click sound and calls a target method named by string. It also covers a tutorial
 * text box's tap and Enter handling, and a layer that draws polygons, points and an atlas texture
 * through a recording GL while a nested action runs. Time moves only through EngineTest.tick,
 * after setup has suspended the shared GameController and given it the application context.
 */
package com.valvirel.android.kage;

import static com.valvirel.android.kage.EngineTest.tick;
import static org.junit.Assert.*;

import android.graphics.*;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvirel.android.kage.atlas.*;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.easing.energy.LinearEnergy;
import com.valvirel.android.kage.font.Font;
import com.valvirel.android.kage.menu.*;
import com.valvirel.android.kage.particles.actions.*;
import com.valvirel.android.kage.particles.counters.TimePeriod;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.initializers.*;
import com.valvirel.android.kage.particles.particles.Particle;
import com.valvirel.android.kage.particles.zones.*;
import com.valvirel.android.kage.renderable.*;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.updatable.action.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Engine parts that no screen of the app uses: each works when called. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measures its glyphs
public class UnusedEngineTest {
    /**
     * Same as EngineTest's setup, except that the shared controller is also given the application
     * context before any test runs.
     */
    @Before
    public void stopUpdateThread() throws Exception {
        GameController.getInstance().suspend();
        GameController.getInstance().setContext(RuntimeEnvironment.getApplication());
        Thread.sleep(20);
    }

    /** Sets the first two particles moving along y = 50, runs the actions for 100 ms, then drops them. */
    private static void step(Emitter emitter, float x0, float vx0, float x1, float vx1, Action... actions) {
        // Particles 0 and 1 must already exist. The actions are attached for this single 100 ms
        // tick only and then removed, so each call sees just the actions it is given, applied to
        // freshly set positions and velocities. A rate per second therefore changes a velocity by
        // a tenth of itself.
        Particle[] p = emitter.getParticles();
        p[0].setXY(x0, 50);
        p[0].setVelXY(vx0, 0);
        p[1].setXY(x1, 50);
        p[1].setVelXY(vx1, 0);
        for (Action action : actions) emitter.addAction(action);
        tick(100, emitter);
        for (Action action : actions) emitter.removeAction(action);
    }

    @Test
    public void emitterAppliesInitializersZonesAndActions() {
        Emitter emitter = new Emitter();
        // Twenty particles within 1 ms, so all of them exist after the 1 ms tick.
        emitter.setCounter(new TimePeriod(20, 1, Linear.INSTANCE));
        // Each particle starts in one of three zones: a 10 by 10 rectangle, the segment from (20,
        // 0) to (30, 0), or a quarter ring of radii 5 to 10 around (50, 50).
        MultiZone zone = new MultiZone(new RectangleZone(0, 0, 10, 10), new LineZone(new PointF(20, 0), new PointF(30, 0)),
            new DiscSectorZone(new PointF(50, 50), 10, 5, 0, 90));
        // The same zones, with room for float rounding at the disc sector's edges.
        MultiZone around = new MultiZone(new RectangleZone(0, 0, 10, 10), new LineZone(new PointF(20, 0), new PointF(30, 0)),
            new DiscSectorZone(new PointF(50, 50), 10.01f, 4.99f, -0.1f, 90.1f));
        emitter.addInitializer(new PositionAbsolute(zone));
        emitter.addInitializer(new AlphaInit(0.5f, 0.5f)); // priority -10: after the colour
        emitter.addInitializer(new ScaleAllChooserInit(2)); // priority -10: after mass and radius
        emitter.addInitializer(new InitializerGroup(new MassInit(1), new CollisionRadiusInit(5)));
        emitter.addInitializer(new RotationAbsolute(30, 30));
        // Both choices give the same colour, so the check holds whichever one is picked.
        emitter.addInitializer(new ChooseInitializer(new ColorInit(0xFF336699, 0xFF336699), new ColorChooserInit(0xFF336699)));
        emitter.start();
        tick(0, emitter);
        tick(1, emitter);
        Particle[] p = emitter.getParticles();
        assertEquals(20, p.length);
        for (Particle particle : p) {
            assertTrue(particle.x + "," + particle.y, around.contains(particle.x, particle.y));
            // Mass 1 and radius 5 from the group, then the chooser's factor of 2 gives scale 2,
            // radius 5 * 2 = 10 and mass 1 * 2 * 2 = 4.
            assertArrayEquals(new float[] {4, 10, 2, 30, 0.5f},
                new float[] {particle.mass, particle.collisionRadius, particle.scale, particle.rotation, particle.alpha}, 0.001f);
            // Only the low 24 RGB bits are compared; the alpha byte is left out of the check.
            assertEquals(0x336699, particle.color & 0xFFFFFF);
            particle.setDead(particle != p[0] && particle != p[1]); // two are enough for the actions
        }
        // A zero-time tick drops the dead particles; the rest of the test uses the two that are
        // left.
        tick(0, emitter);
        p = emitter.getParticles();

        // Over 0.1 s an acceleration of (100, -50) gives a velocity of (10, -5). The second
        // particle is placed at x 1000, far away, when only the first is checked.
        step(emitter, 0, 0, 1000, 0, new Accelerate(100, -50));
        assertEquals(10f, p[0].velX, 0.001f);
        assertEquals(-5f, p[0].velY, 0.001f);
        step(emitter, 10, 0, 1000, 0, new GravityWell(1000, 0, 50, 1)); // power 1000 at distance 10
        // Matches 1000 / 10² = 10 per second over 0.1 s: a change of 1 toward the well at x 0.
        assertEquals(-1f, p[0].velX, 0.001f);
        step(emitter, 10, 0, 1000, 0, new AntiGravity(1000, 0, 50, 1));
        assertEquals(1f, p[0].velX, 0.001f);
        step(emitter, 0, 0, 30, 0, new ApproachNeighbours(50, 20));
        // The particles are 30 apart, within 50, so each moves toward the other by 20 * 0.1 = 2.
        assertEquals(2f, p[0].velX, 0.001f);
        assertEquals(-2f, p[1].velX, 0.001f);
        step(emitter, 0, 10, 15, -10, new Collide(1)); // radii 10 overlap: equal masses swap speeds
        assertEquals(-10f, p[0].velX, 0.001f);
        assertEquals(10f, p[1].velX, 0.001f);
        // Speed 20 with radius 10 and a bounce of 0.5: the edge at 105 reflects to 100 - 5 = 95,
        // so x becomes 85, and velocity reverses and halves to -10.
        step(emitter, 95, 20, 50, 0, new BoundingBox(0, 0, 100, 100, 0.5f)); // edge at 105 comes back to 95
        assertEquals(-10f, p[0].velX, 0.001f);
        assertEquals(85f, p[0].x, 0.001f);

        p[0].setLifetime(400);
        step(emitter, 0, 0, 50, 0, new Age(LinearEnergy.INSTANCE), new ChangeMass(4, 2), new ChangeCollisionRadius(6, 2),
            new ColorChange(0xFF0000FF, 0xFFFF0000));
        // Linear energy after 100 of 400 ms is 1 - 100/400 = 0.75.
        assertEquals(0.75f, p[0].energy, 0.001f);
        // Each value goes from its first argument at full energy to its second at zero: 2 + (4 -
        // 2) * 0.75 = 3.5 and 2 + (6 - 2) * 0.75 = 5.
        assertArrayEquals(new float[] {3.5f, 5}, new float[] {p[0].mass, p[0].collisionRadius}, 0.001f);
        // Colour mixes 0.75 of blue and 0.25 of red: blue 255 * 0.75 rounds to 0xBF and red 255 *
        // 0.25 rounds to 0x40.
        assertEquals(0xFF4000BF, p[0].color);
    }

    private static MotionEvent touch(int action, Rect at) {
        // A single-point event at time 0, placed at the rectangle's centre.
        return MotionEvent.obtain(0, 0, action, at.centerX(), at.centerY(), 0);
    }

    /**
     * White font of size 20, already placed on a fresh atlas as the text renderables here need.
     */
    private static Font font() {
        Font font = Font.createUnstrokedFont(Typeface.DEFAULT, 20, 0xFFFFFFFF);
        font.addToAtlas(new TextureAtlas());
        return font;
    }

    /**
     * Width of text as laid out by a TextRenderable in that font; the menu and ticker checks
     * compare against it.
     */
    private static int width(Font font, String text) {
        return new TextRenderable(font, text).getBounds().width();
    }

    /** A sound that counts its plays. */
    private static Sound counting(final int[] plays) {
        // play only bumps the shared counter and returns the new count; no audio is played.
        return new Sound(null, 0, 0) {
            @Override
            public int play() {
                return ++plays[0];
            }
        };
    }

    /**
     * The menu finds the method from the name given to addItem, so the class and the method are
     * public.
     */
    public static class Target {
        int played;
        public void onPlay() { played++; }
    }

    @Test(timeout = 20000)
    public void menuBuilderMakesAMenuWhoseItemsCallTheirTarget() {
        int[] clicks = {0};
        Target target = new Target();
        Font font = font();
        // Both items name onPlay on the target, and a click plays the counting sound.
        Menu menu = new MenuBuilder(new Rect(0, 0, 480, 320), 8).setFont(font).setTextureAtlas(new TextureAtlas())
            .setMenuItemBackground(com.zendedex.spoker.R.drawable.icon).setClickSound(counting(clicks))
            .setOnSelectTarget(target).addItem("Play", "onPlay").addItem("Rules", "onPlay", false).getMenu();
        assertEquals(2, menu.getNumMenuItems());
        // Each item sits on one background as wide as the widest label plus padding.
        Renderable background = ((CompositeRenderable) menu.getMenuItem(0).getRenderable()).getDelegates().get(0);
        // Rules is the wider label, so it sets the background width for both items.
        assertEquals(width(font, "Rules") + 2 * MenuBuilder.DEFAULT_LEFT_RIGHT_PADDING, background.getBounds().width());

        // The zero tick marks the start; twelve 100 ms ticks then give the items 1.2 s to roll
        // into place before their bounds are read.
        tick(0, menu);
        for (int i = 0; i < 12; i++) tick(100, menu); // rolled out
        Rect play = menu.getMenuItem(0).getBounds();
        // Down then up at the centre of Play counts as a click, and the sound has played once the
        // up is handled.
        assertTrue(menu.onMotion(touch(MotionEvent.ACTION_DOWN, play)));
        assertTrue(menu.onMotion(touch(MotionEvent.ACTION_UP, play)));
        assertEquals(1, clicks[0]);
        // The target call can come later than the touch, so up to seven 100 ms ticks run until it
        // has happened.
        for (int i = 0; i < 7 && target.played == 0; i++) tick(100, menu);
        assertEquals(1, target.played);
    }

    @Test(timeout = 20000)
    public void tutorialBoxContinuesOnTapOrEnterOnceShownHalfASecond() throws InterruptedException {
        int[] continued = {0};
        TutorialTextBox box = new TutorialTextBox(font(), "Tap to go on", 300, 10, 0, 0, () -> continued[0]++);
        // Delegate 0 is the frame; touches go to its centre.
        Rect frame = box.getDelegates().get(0).getBounds();
        assertEquals(299, frame.width()); // the text box is 279 wide, plus the inset on each side
        assertFalse(box.onMotion(touch(MotionEvent.ACTION_UP, frame))); // too soon
        Thread.sleep(500); // the box counts on the wall clock
        // After half a second a tap continues the box and is consumed.
        assertTrue(box.onMotion(touch(MotionEvent.ACTION_UP, frame)));
        // Enter on key up also continues; any other key is not handled.
        assertTrue(box.onKeyEvent(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertFalse(box.onKeyEvent(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // One tap plus one Enter: the early tap did not count.
        assertEquals(2, continued[0]);
    }

    @Test(timeout = 20000)
    public void layerDrawsTheRemainingRenderablesAndRunsTheRemainingActions() {
        // A GL that records its calls and hands out texture ids from 7.
        List<String> calls = new ArrayList<>();
        int[] nextId = {7};
        // The proxy also implements GL11. glGenTextures fills ids from 7 upward at the given
        // offset, and glGetIntegerv answers 2048 for every query. Every call is logged with its
        // arguments, and int and boolean methods return 0 and false, so unboxing their results
        // does not fail.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glGenTextures")) ((int[]) args[1])[(Integer) args[2]] = nextId[0]++;
                if (method.getName().equals("glGetIntegerv")) ((int[]) args[1])[(Integer) args[2]] = 2048;
                calls.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
                return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            });
        // A 40 by 20 canvas whose draw fills it red; acquireBitmap renders it, so even the far
        // corner pixel is red.
        BitmapableCanvas canvas = new BitmapableCanvas(40, 20) {
            @Override
            public void draw(Canvas c) {
                c.drawColor(Color.RED);
            }
        };
        Bitmap bitmap = canvas.acquireBitmap();
        assertEquals(Color.RED, bitmap.getPixel(39, 19));
        canvas.releaseBitmap(bitmap);
        TextureAtlas atlas = new TextureAtlas();
        // The canvas is added to the atlas and given its image, so invalidating the canvas marks
        // that image's texture.
        TextureAtlasImage image = atlas.addBitmapable(canvas);
        canvas.setTextureAtlasImage(image);
        TextureAtlasMapRenderer mapRenderer = new TextureAtlasMapRenderer(image);
        mapRenderer.draw(gl); // not on a map yet: nothing drawn
        assertTrue(mapRenderer.needsRedraw());
        // The map's texture id comes from the proxy's glGenTextures.
        atlas.generateAtlas(gl);
        TextureMap map = image.getTextureMap();
        assertTrue(map.isRealized());
        canvas.invalidate();
        assertTrue(image.isTextureInvalid());

        Layer layer = new Layer();
        PolygonRenderable triangle = new PolygonRenderable(0, 0, 30, 0, 15, 20);
        // Points (0,0), (30,0) and (15,20) give bounds from 0 to 30 across and 0 to 20 down.
        assertEquals(new Rect(0, 0, 30, 20), triangle.getBounds());
        // A filled triangle, an outlined one with line width 2, an unclosed two-point line, a
        // point and the map renderer, each drawn by its own sprite.
        for (Renderable r : new Renderable[] {triangle, new PolygonRenderable(0, 0, 10, 10, 20, 0).setLineWidth(2),
                new PolygonRenderable(0, 0, 10, 10).setUnclosed(), new PointRenderable(4), mapRenderer}) {
            layer.add(new Sprite(r));
        }
        // Keeps only the calls made by this draw.
        calls.clear();
        layer.draw(gl);
        // Draws follow the order in which the sprites were added. The filter keeps only draw,
        // point-size and bind calls, so other state changes do not affect the check.
        assertEquals(Arrays.asList("glDrawArrays [5, 0, 3]", "glDrawArrays [2, 0, 3]", "glDrawArrays [3, 0, 2]",
            "glPointSize [8.0]", "glDrawArrays [0, 0, 1]", "glBindTexture [3553, " + map.getTextureId() + "]",
            "glDrawArrays [5, 0, 4]"), // triangle strip, line loop, line strip, points, the map's texture
            calls.stream().filter(c -> c.matches("gl(DrawArrays|PointSize|BindTexture) .*")).collect(Collectors.toList()));
        // The map renderer's bounds are the texture map's full size.
        assertEquals(new Rect(0, 0, map.getWidth(), map.getHeight()), mapRenderer.getBounds());

        // A looping blink stops once the ticker has spelled out its text after a random delay and a sound.
        int[] sounds = {0};
        int[] blinks = {0};
        Font font = font();
        TextBoxRenderable box = new TextBoxRenderable(font, 200, "");
        Sprite sprite = new Sprite(box);
        layer.add(sprite);
        // The trigger links the two branches: the ticker sequence trips it, and the looping blink
        // finishes once it is tripped.
        ActionTrigger done = new ActionTrigger();
        // Each pass of the loop counts a blink and then waits 10 ms.
        UpdatableAction blink = new UpdatableActionBuilder(true).finishWhen(done).execute(() -> blinks[0]++).delay(10).getAction();
        // The blink and a sequence run together. The sequence waits a random 100 to 200 ms, plays
        // the counting sound, spells out abc into the box, then trips done. The two end calls
        // close the sequence and then the concurrent group.
        sprite.addSpriteAction(new UpdatableActionBuilder(sprite).startConcurrent().addAction(blink).startSequence(false)
            .delayRandom(100, 200).play(counting(sounds)).tickerText(box, "abc", 50).trigger(done).end().end().getAction());
        tick(0, layer);
        // At 99 ms even the shortest delay of 100 ms has not ended, so no sound has played.
        tick(99, layer);
        assertEquals(0, sounds[0]);
        for (int i = 0; i < 11; i++) tick(10, layer); // the delay ends by 199 ms, the sound plays on the next update
        assertEquals(1, sounds[0]);
        for (int i = 0; i < 20 && sprite.isSpriteActionRunning(); i++) tick(20, layer);
        assertTrue(done.isTripped());
        // The box now shows all of abc, as wide as that text laid out at once.
        assertEquals(width(font, "abc"), box.getDelegates().get(0).getBounds().width());
        int blinked = blinks[0];
        // A further 50 ms would hold several 10 ms blink passes, yet the count stays the same
        // because the loop has finished.
        tick(50, layer);
        assertEquals(blinked, blinks[0]);
    }
}
