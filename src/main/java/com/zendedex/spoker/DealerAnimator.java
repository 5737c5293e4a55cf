/*
 * Animates a dealer character built from one sprite assembly, turning arm poses, gazes and facial
 * expressions into UpdatableAction objects that callers run. load must come first: it realizes the
 * sprite group, caches each part sprite, precomputes scaled iris offsets for every Direction and
 * places the body; addToTable then puts the group into a layer. The create methods share the
 * cached sprites, the per-sprite pivot origins and gfxParams, and each returns a new action
 * without running it, apart from the reset action that load drives once. Some methods build on
 * others: the card flick picks one of three private deal actions, and the eye loops chain look
 * actions.
 */
package com.zendedex.spoker;

import android.graphics.PointF;
import android.graphics.Rect;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.easing.Cubic;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.sprite.SpriteGroup;
import com.valvirel.android.kage.updatable.action.ActionTrigger;
import com.valvirel.android.kage.updatable.action.UpdatableAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;

/**
 * Keeps no timing state of its own. The only state shared between calls is the sprite references,
 * origins and offset tables set up in load; all motion lives in the returned actions.
 */
public class DealerAnimator {
    /**
     * Nine directions whose ordinals index the two iris offset tables; CENTER maps to a zero
     * offset in both.
     */
    public enum Direction {
        N,
        S,
        E,
        W,
        NW,
        NE,
        SW,
        SE,
        CENTER
    }

    /**
     * About the square root of 3, the tangent of 60 degrees. createDealCardFlickAction compares
     * the vertical-to-horizontal distance ratio against it, so a player more than 60 degrees from
     * horizontal, seen from the body, gets the centre deal.
     */
    private static final float TAN_30_60_90 = 1.73205f;
    /**
     * Maps a seat index to a gaze: seats 0 to 2 look SE, 3 to 5 look S and 6 to 8 look SW. Only
     * indices 0 to 8 exist, so any other seat makes createLookAtSeatAction throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final Direction[] SEAT_TO_DIRECTION = {
            Direction.SE,
            Direction.SE,
            Direction.SE,
            Direction.S,
            Direction.S,
            Direction.S,
            Direction.SW,
            Direction.SW,
            Direction.SW
    };
    /**
     * Eight directions, each next to the one before. The last, NE, sits beside the first, E, so
     * when the looped roll repeats, the gaze carries on around the circle. CENTER is left out.
     */
    private static final Direction[] EYE_ROLL_SEQUENCE = {
        Direction.E,
        Direction.SE,
        Direction.S,
        Direction.SW,
        Direction.W,
        Direction.NW,
        Direction.N,
        Direction.NE
    };

    // Rotation and scale origins, relative to each sprite
    private PointF origin_ace_body = new PointF(0.5f, 0.5f);
    private PointF origin_ace_left_eye = new PointF(0.565531f, 0.335544f);
    private PointF origin_ace_left_iris = new PointF(0.609049f, 0.599104f);
    private PointF origin_ace_left_lower_eyelid = new PointF(0.684413f, 0.513793f);
    private PointF origin_ace_left_upper_eyelid = new PointF(0.548191f, 0.498733f);
    private PointF origin_ace_mouth_smiling = new PointF(0.498375f, 0.499413f);
    private PointF origin_ace_right_eye = new PointF(0.415652f, 0.280828f);
    private PointF origin_ace_right_iris = new PointF(0.544961f, 0.476751f);
    private PointF origin_ace_right_lower_eyelid = new PointF(0.37466f, 0.507748f);
    private PointF origin_ace_right_upper_eyelid = new PointF(0.549713f, 0.614114f);
    /**
     * The arm, hand, eyebrow and whistling-mouth origins are the pivots passed to rotateTo, and
     * for the whistling mouth to scaleTo. Changing one moves the joint that every pose in this
     * class turns that sprite around.
     */
    private PointF origin_ace_left_upper_arm = new PointF(0.221652f, 0.149434f);
    private PointF origin_ace_left_lower_arm = new PointF(0.478795f, 0.110506f);
    private PointF origin_ace_left_hand_deal = new PointF(0.494413f, 0.068839f);
    private PointF origin_ace_mouth_straight = new PointF(0.50785f, 0.541144f);
    private PointF origin_ace_mouth_frowning = new PointF(0.509373f, 0.418f);
    private PointF origin_ace_mouth_gasping = new PointF(0.481589f, 0.407993f);
    private PointF origin_ace_mouth_whistling = new PointF(0.499903f, 0.539648f);
    private PointF origin_ace_left_eyebrow = new PointF(0.411877f, 0.226636f);
    private PointF origin_ace_right_eyebrow = new PointF(0.54783f, 0.264257f);
    private PointF origin_ace_right_upper_arm = new PointF(0.774049f, 0.161018f);
    private PointF origin_ace_right_lower_arm = new PointF(0.603289f, 0.08215f);
    private PointF origin_ace_right_hand_pointing = new PointF(0.435139f, 0.06555f);
    private PointF origin_ace_right_hand_deal = new PointF(0.365123f, 0.07118f);

    /**
     * Realized from the "ace_base" assembly in load and holding every part sprite; addToTable adds
     * it to a layer as a whole.
     */
    private SpriteGroup group;
    /**
     * Kept from load so the expression methods can convert unscaled eyebrow offsets with
     * getScaledXDistance and getScaledYDistance when they build their actions.
     */
    private GfxRuntimeParams gfxParams;

    /**
     * Placed once in load. It is the reference point for createDealCardFlickAction and
     * getBodyPosition, and it is the only part sprite missing from the reset action.
     */
    private Sprite sprite_ace_body;
    private Sprite sprite_ace_left_eye;
    private Sprite sprite_ace_left_iris;
    private Sprite sprite_ace_left_lower_eyelid;
    private Sprite sprite_ace_left_upper_eyelid;
    private Sprite sprite_ace_mouth_smiling;
    private Sprite sprite_ace_right_eye;
    private Sprite sprite_ace_right_iris;
    private Sprite sprite_ace_right_lower_arm;
    private Sprite sprite_ace_right_lower_eyelid;
    private Sprite sprite_ace_right_upper_eyelid;
    private Sprite sprite_ace_left_upper_arm;
    private Sprite sprite_ace_right_upper_arm;
    private Sprite sprite_ace_left_lower_arm;
    private Sprite sprite_ace_left_hand_deal;
    /**
     * The right deal hand and the pointing hand take turns being visible: each dealing, shuffle
     * and waiting action hides the pointing hand and shows this one in its first concurrent block.
     */
    private Sprite sprite_ace_right_hand_deal;
    private Sprite sprite_ace_right_hand_pointing;
    private Sprite sprite_ace_mouth_straight;
    private Sprite sprite_ace_mouth_frowning;
    private Sprite sprite_ace_mouth_gasping;
    private Sprite sprite_ace_mouth_whistling;
    private Sprite sprite_ace_left_eyebrow;
    private Sprite sprite_ace_right_eyebrow;

    /**
     * The five mouth sprites, filled in load. showMouth walks this array so that only the
     * requested mouth is shown. A new mouth sprite must be added here too, or expression actions
     * will never hide it.
     */
    private Sprite[] allMouths;

    /**
     * Offsets indexed by Direction.ordinal() and sized to the enum so every value has a slot. load
     * fills all nine. A Direction added later needs an entry there, or createLookInDirectionAction
     * reads a null PointF and throws NullPointerException.
     */
    private PointF[] rightIrisDirectionDistances = new PointF[Direction.values().length];
    private PointF[] leftIrisDirectionDistances = new PointF[Direction.values().length];

    /**
     * Must run before any other method, since every sprite field, allMouths and the offset tables
     * start out null. Each part is looked up by name in the realized group. The anchor only
     * decides where the body sits horizontally.
     */
    public void load(GfxRuntimeParams gfxParams, TextureAtlas atlas, Rect anchor) {
        this.gfxParams = gfxParams;
        group = gfxParams.getSpriteAssembly("ace_base").realizeGroup(gfxParams, atlas);

        sprite_ace_body = group.getSprite("ace_body");
        sprite_ace_left_eye = group.getSprite("ace_left_eye");
        sprite_ace_left_iris = group.getSprite("ace_left_iris");
        sprite_ace_left_lower_eyelid = group.getSprite("ace_left_lower_eyelid");
        sprite_ace_left_upper_eyelid = group.getSprite("ace_left_upper_eyelid");
        sprite_ace_mouth_smiling = group.getSprite("ace_mouth_smiling");
        sprite_ace_right_eye = group.getSprite("ace_right_eye");
        sprite_ace_right_iris = group.getSprite("ace_right_iris");
        sprite_ace_right_lower_arm = group.getSprite("ace_right_lower_arm");
        sprite_ace_right_lower_eyelid = group.getSprite("ace_right_lower_eyelid");
        sprite_ace_right_upper_eyelid = group.getSprite("ace_right_upper_eyelid");
        sprite_ace_left_upper_arm = group.getSprite("ace_left_upper_arm");
        sprite_ace_right_upper_arm = group.getSprite("ace_right_upper_arm");
        sprite_ace_left_lower_arm = group.getSprite("ace_left_lower_arm");
        sprite_ace_left_hand_deal = group.getSprite("ace_left_hand_deal");
        sprite_ace_right_hand_deal = group.getSprite("ace_right_hand_deal");
        sprite_ace_right_hand_pointing = group.getSprite("ace_right_hand_pointing");
        sprite_ace_mouth_straight = group.getSprite("ace_mouth_straight");
        sprite_ace_mouth_frowning = group.getSprite("ace_mouth_frowning");
        sprite_ace_mouth_gasping = group.getSprite("ace_mouth_gasping");
        sprite_ace_mouth_whistling = group.getSprite("ace_mouth_whistling");
        sprite_ace_left_eyebrow = group.getSprite("ace_left_eyebrow");
        sprite_ace_right_eyebrow = group.getSprite("ace_right_eyebrow");

        allMouths = new Sprite[] {
                sprite_ace_mouth_smiling,
                sprite_ace_mouth_straight,
                sprite_ace_mouth_frowning,
                sprite_ace_mouth_gasping,
                sprite_ace_mouth_whistling
        };

        // Each offset is given in unscaled units and converted for its own iris sprite. South
        // entries use positive y and north entries negative. The table is not symmetric: N moves 5
        // units up while S moves 3 down, and E moves 3 right while W moves 2 left. For example,
        // looking SW shifts each iris by -2 in x and +2 in y before scaling.
        leftIrisDirectionDistances[Direction.E.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_left_iris", +3f), 0);
        rightIrisDirectionDistances[Direction.E.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_right_iris", +3f), 0);
        leftIrisDirectionDistances[Direction.SE.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_left_iris", +3f), gfxParams.getScaledYDistance("ace_left_iris", +2f));
        rightIrisDirectionDistances[Direction.SE.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_right_iris", +3f), gfxParams.getScaledYDistance("ace_right_iris", +2f));
        leftIrisDirectionDistances[Direction.S.ordinal()] = new PointF(0, gfxParams.getScaledYDistance("ace_left_iris", +3f));
        rightIrisDirectionDistances[Direction.S.ordinal()] = new PointF(0, gfxParams.getScaledYDistance("ace_right_iris", +3f));
        leftIrisDirectionDistances[Direction.SW.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_left_iris", -2f), gfxParams.getScaledYDistance("ace_left_iris", +2f));
        rightIrisDirectionDistances[Direction.SW.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_right_iris", -2f), gfxParams.getScaledYDistance("ace_right_iris", +2f));
        leftIrisDirectionDistances[Direction.W.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_left_iris", -2f), 0);
        rightIrisDirectionDistances[Direction.W.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_right_iris", -2f), 0);
        leftIrisDirectionDistances[Direction.NW.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_left_iris", -2f), gfxParams.getScaledYDistance("ace_left_iris", -2f));
        rightIrisDirectionDistances[Direction.NW.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_right_iris", -2f), gfxParams.getScaledYDistance("ace_right_iris", -2f));
        leftIrisDirectionDistances[Direction.N.ordinal()] = new PointF(0, gfxParams.getScaledYDistance("ace_left_iris", -5f));
        rightIrisDirectionDistances[Direction.N.ordinal()] = new PointF(0, gfxParams.getScaledYDistance("ace_right_iris", -5f));
        leftIrisDirectionDistances[Direction.NE.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_left_iris", +2f), gfxParams.getScaledYDistance("ace_left_iris", -4f));
        rightIrisDirectionDistances[Direction.NE.ordinal()] = new PointF(gfxParams.getScaledXDistance("ace_right_iris", +2f), gfxParams.getScaledYDistance("ace_right_iris", -4f));
        // CENTER uses 0,0, the same moveTo target that createDealWaitingAction uses for its rest
        // pose.
        leftIrisDirectionDistances[Direction.CENTER.ordinal()] = new PointF(0, 0);
        rightIrisDirectionDistances[Direction.CENTER.ordinal()] = new PointF(0, 0);

        // Centres the body horizontally within the anchor. With anchor.left 0, anchor width 1080
        // and body width 401, (1080 - 401) / 2 is 339 in integer arithmetic, because Rect widths
        // are ints, so x is 339. The y value comes from the scaled layout resource, not from the
        // anchor.
        Rect bounds = sprite_ace_body.getBounds();
        float wideBodyX = anchor.left + (anchor.width() - bounds.width()) / 2;
        float spriteYPos = gfxParams.getScaledPosition(R.raw.ace_body, "x", "y").y;
        sprite_ace_body.setPosition(wideBodyX, spriteYPos);

        // The reset action is built and given one update call here, so its resets and show/hide
        // steps are requested during load without the caller having to run it.
        createResetToDefaultAction().update();
    }

    /**
     * The whole group goes into the letterbox layer first. Only then can the body be moved behind
     * tableRenderable, since it has to be in the layer for addOrMoveBehind to place it.
     */
    public void addToTable(Renderable tableRenderable, Layer letterbox) {
        // Add all the sprites in the group to the letterbox layer.
        group.addToLayer(letterbox);

        // Now place the body behind tableRenderable.
        letterbox.addOrMoveBehind(sprite_ace_body, tableRenderable);
    }

    /**
     * Returns the same sprite that addToTable moves behind the table renderable, typed as a
     * Renderable.
     */
    public Renderable getDealerBody() {
        return sprite_ace_body;
    }

    /**
     * Returns a new PointF on each call, so changing it does not move the body. The values are the
     * body's current x and y.
     */
    public PointF getBodyPosition() {
        return new PointF(sprite_ace_body.getX(), sprite_ace_body.getY());
    }

    /**
     * Two concurrent blocks of 100 each, one after the other. The first swaps the pointing hand
     * for the deal hand and winds both arms back. The second swings the right upper arm, lower arm
     * and deal hand through to finish the flick. createDealCardFlickAction picks this one when the
     * player is left of the body and not steeply placed.
     */
    private UpdatableAction createDealToRightAction() {
        // Flick the dealing hand toward the right.
        return new UpdatableActionBuilder()
                    .startConcurrent()
                        .hide(sprite_ace_right_hand_pointing)
                        .show(sprite_ace_right_hand_deal)
                        .rotateTo(sprite_ace_left_upper_arm, 72.15195f, origin_ace_left_upper_arm.x, origin_ace_left_upper_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_left_lower_arm, 3.259815f, origin_ace_left_lower_arm.x, origin_ace_left_lower_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_upper_arm, 11.825594f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_lower_arm, -100.693474f, origin_ace_right_lower_arm.x, origin_ace_right_lower_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_hand_deal, -25.957647f, origin_ace_right_hand_deal.x, origin_ace_right_hand_deal.y, 100, Linear.INSTANCE)
                    .end()
                    .startConcurrent()
                        .rotateTo(sprite_ace_right_upper_arm, 62.82514f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_lower_arm, +8.162415f, origin_ace_right_lower_arm.x, origin_ace_right_lower_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_hand_deal, 10.338994f, origin_ace_right_hand_deal.x, origin_ace_right_hand_deal.y, 100, Linear.INSTANCE)
                    .end()
                    .getAction();
    }

    /**
     * Same two-block shape as the right deal, with different angles. The right lower arm gets no
     * rotateTo here, so this action leaves it as it was. Picked for players steeply above or below
     * the body.
     */
    private UpdatableAction createDealToCenterAction() {
        // Flick the dealing hand toward the center.
        return new UpdatableActionBuilder()
                    .startConcurrent()
                        .hide(sprite_ace_right_hand_pointing)
                        .show(sprite_ace_right_hand_deal)
                        .rotateTo(sprite_ace_left_upper_arm, 5.261601f, origin_ace_left_upper_arm.x, origin_ace_left_upper_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_left_lower_arm, 57.817436f, origin_ace_left_lower_arm.x, origin_ace_left_lower_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_upper_arm, -54.502586f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, 100, Linear.INSTANCE)
                    .end()
                    .startConcurrent()
                        .rotateTo(sprite_ace_right_upper_arm, -45.308937f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_hand_deal, 13.602016f, origin_ace_right_hand_deal.x, origin_ace_right_hand_deal.y, 100, Linear.INSTANCE)
                    .end()
                    .getAction();
    }

    /**
     * The first block winds the arms and turns the deal hand to 46.34; the second turns only the
     * deal hand, to -49.97. Picked when the player is neither steep nor left of the body.
     */
    private UpdatableAction createDealToLeftAction() {
        // Flick the dealing hand toward the left.
        return new UpdatableActionBuilder()
                    .startConcurrent()
                        .hide(sprite_ace_right_hand_pointing)
                        .show(sprite_ace_right_hand_deal)
                        .rotateTo(sprite_ace_left_upper_arm, -48.324955f, origin_ace_left_upper_arm.x, origin_ace_left_upper_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_left_lower_arm, 111.3555f, origin_ace_left_lower_arm.x, origin_ace_left_lower_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_upper_arm, -80.41977f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, 100, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_hand_deal, 46.336853f, origin_ace_right_hand_deal.x, origin_ace_right_hand_deal.y, 100, Linear.INSTANCE)
                    .end()
                    .startConcurrent()
                        .rotateTo(sprite_ace_right_hand_deal, -49.973774f, origin_ace_right_hand_deal.x, origin_ace_right_hand_deal.y, 100, Linear.INSTANCE)
                    .end()
                    .getAction();
    }

    /**
     * All steps share one duration. Position offsets go to 0,0, rotations to 0 and scales to 1 for
     * the four arm sprites and both deal hands. The scales use origin 0,0 rather than the pivots.
     * The pointing hand stays hidden, so the rest pose keeps the dealing hand showing.
     */
    public UpdatableAction createDealWaitingAction(int duration) {
        // Return the arms and hands to their rest pose.
        return new UpdatableActionBuilder()
                    .startConcurrent()
                        .hide(sprite_ace_right_hand_pointing)
                        .show(sprite_ace_right_hand_deal)
                        .moveTo(sprite_ace_left_upper_arm, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                        .moveTo(sprite_ace_right_lower_arm, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                        .moveTo(sprite_ace_right_upper_arm, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                        .moveTo(sprite_ace_left_lower_arm, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                        .moveTo(sprite_ace_left_hand_deal, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                        .moveTo(sprite_ace_right_hand_deal, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                        .rotateTo(sprite_ace_left_upper_arm, 0, origin_ace_left_upper_arm.x, origin_ace_left_upper_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_left_lower_arm, 0, origin_ace_left_lower_arm.x, origin_ace_left_lower_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_upper_arm, 0, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_lower_arm, 0, origin_ace_right_lower_arm.x, origin_ace_right_lower_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_hand_deal, 0, origin_ace_right_hand_deal.x, origin_ace_right_hand_deal.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_left_hand_deal, 0, origin_ace_left_hand_deal.x, origin_ace_left_hand_deal.y, duration, Linear.INSTANCE)
                        .scaleTo(sprite_ace_left_upper_arm, 1, 1, 0, 0, duration, Linear.INSTANCE)
                        .scaleTo(sprite_ace_right_lower_arm, 1, 1, 0, 0, duration, Linear.INSTANCE)
                        .scaleTo(sprite_ace_right_upper_arm, 1, 1, 0, 0, duration, Linear.INSTANCE)
                        .scaleTo(sprite_ace_left_lower_arm, 1, 1, 0, 0, duration, Linear.INSTANCE)
                        .scaleTo(sprite_ace_left_hand_deal, 1, 1, 0, 0, duration, Linear.INSTANCE)
                        .scaleTo(sprite_ace_right_hand_deal, 1, 1, 0, 0, duration, Linear.INSTANCE)
                    .end()
                    .getAction();
    }

    /**
     * Only the two upper arms turn, the left to +48.05 and the right to -49.91. The lower arms and
     * hands get no step, so after a deal they keep the angles the deal left.
     */
    public UpdatableAction createShuffleAction(int duration) {
        return new UpdatableActionBuilder()
                    .startConcurrent()
                        .hide(sprite_ace_right_hand_pointing)
                        .show(sprite_ace_right_hand_deal)
                        .rotateTo(sprite_ace_left_upper_arm, 48.051506f, origin_ace_left_upper_arm.x, origin_ace_left_upper_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_upper_arm, -49.90808f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, duration, Linear.INSTANCE)
                    .end()
                    .getAction();
    }

    /**
     * Lists 22 sprites to reset, which is every part except the body. After the resets, the
     * smiling mouth is shown, and the four eyelids and the other four mouths are hidden. The eyes,
     * irises, eyebrows, arms and hands get no show or hide step.
     */
    public UpdatableAction createResetToDefaultAction() {
        return new UpdatableActionBuilder()
                    .startConcurrent()
                        .reset(sprite_ace_left_eye)
                        .reset(sprite_ace_right_eye)
                        .reset(sprite_ace_right_iris)
                        .reset(sprite_ace_left_iris)
                        .reset(sprite_ace_left_lower_eyelid)
                        .reset(sprite_ace_left_upper_eyelid)
                        .reset(sprite_ace_right_lower_eyelid)
                        .reset(sprite_ace_right_upper_eyelid)
                        .reset(sprite_ace_left_eyebrow)
                        .reset(sprite_ace_right_eyebrow)
                        .reset(sprite_ace_mouth_smiling)
                        .reset(sprite_ace_mouth_straight)
                        .reset(sprite_ace_mouth_frowning)
                        .reset(sprite_ace_mouth_gasping)
                        .reset(sprite_ace_mouth_whistling)
                        .reset(sprite_ace_left_upper_arm)
                        .reset(sprite_ace_right_lower_arm)
                        .reset(sprite_ace_right_upper_arm)
                        .reset(sprite_ace_left_lower_arm)
                        .reset(sprite_ace_left_hand_deal)
                        .reset(sprite_ace_right_hand_deal)
                        .reset(sprite_ace_right_hand_pointing)

                        .show(sprite_ace_mouth_smiling)

                        .hide(sprite_ace_right_lower_eyelid)
                        .hide(sprite_ace_right_upper_eyelid)
                        .hide(sprite_ace_left_lower_eyelid)
                        .hide(sprite_ace_left_upper_eyelid)
                        .hide(sprite_ace_mouth_straight)
                        .hide(sprite_ace_mouth_frowning)
                        .hide(sprite_ace_mouth_gasping)
                        .hide(sprite_ace_mouth_whistling)
                    .end()
                    .getAction();
    }

    /**
     * Picks a flick from where the player sits relative to the body. With the body at (500, 100):
     * a player at (520, 400) gives relativeX 20 and relativeY 300, a ratio of 15, which is above
     * 1.73205, so the centre deal. A player at (200, 300) gives 200/300, about 0.67, and 200 <
     * 500, so the right deal. A player at (800, 250) gives 0.5, and 800 is not less than 500, so
     * the left deal.
     */
    public UpdatableAction createDealCardFlickAction(PointF playerPosition) {
        float spriteXPos = playerPosition.x;
        float spriteYPos = playerPosition.y;
        float dealerXPos = sprite_ace_body.getX();
        float dealerYPos = sprite_ace_body.getY();

        float relativeX = Math.abs(dealerXPos - spriteXPos);
        float relativeY = Math.abs(dealerYPos - spriteYPos);

        // If relativeX is 0 and relativeY is positive, the float division gives Infinity, so a
        // player straight above or below gets the centre deal. If both are 0 the result is NaN,
        // the comparison is false, and the left deal is used.
        if (relativeY / relativeX > TAN_30_60_90) return createDealToCenterAction();
        if (spriteXPos < dealerXPos) return createDealToRightAction();
        return createDealToLeftAction();
    }

    /**
     * Builds a one-shot card animation around a new Sprite that wraps the renderable on each call.
     * The card is placed at the right deal hand and added to the layer. It then spins from 0 to
     * 720, two full turns about its centre, while moving to targetPoint, both with Cubic.OUT
     * easing, and is finally removed from the layer.
     */
    public UpdatableAction createCardSpinAndMoveAction(Layer layer, PointF targetPoint, int duration, Renderable cardBackRenderable) {
        final Sprite cardBackSprite = new Sprite(cardBackRenderable);

        // The position step comes before addItem, so the card already has its start point when it
        // enters the layer. targetPoint is cast to int, which truncates, so an x of 120.9 becomes
        // 120.
        return new UpdatableActionBuilder()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // Read inside the runnable, so the start is where the hand is when the
                        // action reaches this step, after any flick run earlier, not where it was
                        // when the action was built. Only the first two entries of the array are
                        // used.
                        float[] spriteXYZ = sprite_ace_right_hand_deal.getComputedPosition();
                        cardBackSprite.setPosition(spriteXYZ[0], spriteXYZ[1]);
                    }
                })
                .addItem(layer, cardBackSprite)
                .startConcurrent()
                    .rotate(cardBackSprite, 0f, 720f, 0.5f, 0.5f, duration, Cubic.OUT)
                    .moveTo(cardBackSprite, (int)targetPoint.x, (int)targetPoint.y, duration, Cubic.OUT, Cubic.OUT)
                    .end()
                .removeItem(layer, cardBackSprite)
                .getAction();
    }

    /**
     * Moves both irises together to the stored offsets for the direction over duration. A null
     * direction throws NullPointerException at ordinal().
     */
    public UpdatableAction createLookInDirectionAction(Direction direction, int duration) {
        int index = direction.ordinal();
        return new UpdatableActionBuilder()
                    .startConcurrent()
                        .moveTo(sprite_ace_left_iris, leftIrisDirectionDistances[index].x, leftIrisDirectionDistances[index].y, duration, Linear.INSTANCE, Linear.INSTANCE)
                        .moveTo(sprite_ace_right_iris, rightIrisDirectionDistances[index].x, rightIrisDirectionDistances[index].y, duration, Linear.INSTANCE, Linear.INSTANCE)
                    .end()
                    .getAction();
    }

    /**
     * seat must be 0 to 8, as SEAT_TO_DIRECTION has nine entries.
     */
    public UpdatableAction createLookAtSeatAction(int seat, int duration) {
        return createLookInDirectionAction(SEAT_TO_DIRECTION[seat], duration);
    }

    /**
     * Built with the true flag, as every createLooped method is.
     */
    public UpdatableAction createLoopedRollingEyesAction(int duration) {
        UpdatableActionBuilder rollingBuilder = new UpdatableActionBuilder(true);
        // Splits duration evenly over the eight steps using integer division. 1000 gives 125 per
        // direction; 1003 also gives 125, so the extra 3 are dropped; any duration below 8 gives 0
        // per step.
        int oneDirectionTime = duration / EYE_ROLL_SEQUENCE.length;
        for (Direction direction : EYE_ROLL_SEQUENCE) {
            rollingBuilder.addAction(createLookInDirectionAction(direction, oneDirectionTime));
        }
        return rollingBuilder.getAction();
    }

    /**
     * Each look takes the full duration, so one pass lasts twice duration plus a random pause of 0
     * to 500.
     */
    public UpdatableAction createLoopedShiftyEyesAction(int duration) {
        return new UpdatableActionBuilder(true)
                    .addAction(createLookInDirectionAction(Direction.E, duration))
                    .addAction(createLookInDirectionAction(Direction.W, duration))
                    .delayRandom(0, 500)
                    .getAction();
    }

    /**
     * Alternates between two concurrent arm poses, each lasting duration. The hands get no
     * rotateTo, so they keep their angles through the dance.
     */
    public UpdatableAction createLoopedArmDanceAction(int duration) {
        return new UpdatableActionBuilder(true)
                    .startConcurrent()
                        .rotateTo(sprite_ace_left_upper_arm, 54.21469f, origin_ace_left_upper_arm.x, origin_ace_left_upper_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_left_lower_arm, 0, origin_ace_left_lower_arm.x, origin_ace_left_lower_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_upper_arm, 35.403053f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_lower_arm, -46.96356f, origin_ace_right_lower_arm.x, origin_ace_right_lower_arm.y, duration, Linear.INSTANCE)
                    .end()
                    .startConcurrent()
                        .rotateTo(sprite_ace_left_upper_arm, -53.374935f, origin_ace_left_upper_arm.x, origin_ace_left_upper_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_left_lower_arm, 66.075775f, origin_ace_left_lower_arm.x, origin_ace_left_lower_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_upper_arm, -52.966194f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_lower_arm, -6.315335f, origin_ace_right_lower_arm.x, origin_ace_right_lower_arm.y, duration, Linear.INSTANCE)
                    .end()
                    .getAction();
    }

    /**
     * Raises the right arm, then bends the lower arm about 9 more degrees (-103.86 to -112.77) in
     * a second step of the same duration. It then waits a random time from 0 to duration before
     * the next pass. The left arm is not touched.
     */
    public UpdatableAction createLoopedYawnAction(int duration) {
        return new UpdatableActionBuilder(true)
                    .startConcurrent()
                        .rotateTo(sprite_ace_right_upper_arm, -17.852903f, origin_ace_right_upper_arm.x, origin_ace_right_upper_arm.y, duration, Linear.INSTANCE)
                        .rotateTo(sprite_ace_right_lower_arm, -103.855865f, origin_ace_right_lower_arm.x, origin_ace_right_lower_arm.y, duration, Linear.INSTANCE)
                    .end()
                    .startConcurrent()
                        .rotateTo(sprite_ace_right_lower_arm, -112.77241f, origin_ace_right_lower_arm.x, origin_ace_right_lower_arm.y, duration, Linear.INSTANCE)
                    .end()
                    .delayRandom(0, duration)
                    .getAction();
    }

    /**
     * Expression methods share a pattern: open a concurrent block, add the mouth swap from
     * showMouth, then add eyebrow moves and turns so they all run over duration. Here the straight
     * mouth comes with the eyebrows moved down (+9 and +7 in y) and tilted opposite ways.
     */
    public UpdatableAction createSeriousExpressionAction(int duration) {
        UpdatableActionBuilder builder = new UpdatableActionBuilder().startConcurrent();
        showMouth(sprite_ace_mouth_straight, builder);
        return builder
                    .moveTo(sprite_ace_left_eyebrow, gfxParams.getScaledXDistance("ace_left_eyebrow", -2f), gfxParams.getScaledYDistance("ace_left_eyebrow", 9f), duration, Linear.INSTANCE, Linear.INSTANCE)
                    .rotateTo(sprite_ace_left_eyebrow, -27.776205f, origin_ace_left_eyebrow.x, origin_ace_left_eyebrow.y, duration, Linear.INSTANCE)
                    .moveTo(sprite_ace_right_eyebrow, 0, gfxParams.getScaledYDistance("ace_right_eyebrow", 7f), duration, Linear.INSTANCE, Linear.INSTANCE)
                    .rotateTo(sprite_ace_right_eyebrow, 22.784779f, origin_ace_right_eyebrow.x, origin_ace_right_eyebrow.y, duration, Linear.INSTANCE)
                    .end()
                    .getAction();
    }

    /**
     * Unlike the other expressions, this moves the eyebrows back to 0,0 but sets no rotation, so
     * any tilt from an earlier expression stays.
     */
    public UpdatableAction createStaticWhistlingExpressionAction(int duration) {
        UpdatableActionBuilder builder = new UpdatableActionBuilder().startConcurrent();
        showMouth(sprite_ace_mouth_whistling, builder);
        return builder.moveTo(sprite_ace_left_eyebrow, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .moveTo(sprite_ace_right_eyebrow, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .end()
                   .getAction();
    }

    /**
     * The mouth swap goes in before the first concurrent block. The pass then alternates between
     * the mouth at scale 1 with eyebrows at 0,0, and the mouth widened to 1.252102 in x with
     * eyebrows raised 2 units. Each phase takes 100, with random pauses of 50 to 200 and 200 to
     * 1000 between them. trigger is given to finishWhen inside the first block and after each
     * block.
     */
    public UpdatableAction createLoopedWhistlingExpressionAction(ActionTrigger trigger) {
        UpdatableActionBuilder builder = new UpdatableActionBuilder(true);
        showMouth(sprite_ace_mouth_whistling, builder);
        return builder
                    .startConcurrent()
                        .finishWhen(trigger)
                        .scaleTo(sprite_ace_mouth_whistling, 1.0f, 1.0f, origin_ace_mouth_whistling.x, origin_ace_mouth_whistling.y, 100, Linear.INSTANCE)
                        .moveTo(sprite_ace_left_eyebrow, 0, 0, 100, Linear.INSTANCE, Linear.INSTANCE)
                        .moveTo(sprite_ace_right_eyebrow, 0, 0, 100, Linear.INSTANCE, Linear.INSTANCE)
                    .end()
                    .finishWhen(trigger)

                    .delayRandom(50, 200)

                    .startConcurrent()
                        .scaleTo(sprite_ace_mouth_whistling, 1.252102f, 1.0f, origin_ace_mouth_whistling.x, origin_ace_mouth_whistling.y, 100, Linear.INSTANCE)
                        .moveTo(sprite_ace_left_eyebrow, 0, gfxParams.getScaledYDistance("ace_left_eyebrow", -2f), 100, Linear.INSTANCE, Linear.INSTANCE)
                        .moveTo(sprite_ace_right_eyebrow, 0, gfxParams.getScaledYDistance("ace_right_eyebrow", -2f), 100, Linear.INSTANCE, Linear.INSTANCE)
                    .end()
                    .finishWhen(trigger)
                    .delayRandom(200, 1000)
                    .getAction();
    }

    /**
     * The only expression that clears both eyebrow offsets and eyebrow rotations, returning the
     * brows to 0,0 and 0 alongside the smiling mouth.
     */
    public UpdatableAction createHappyExpressionAction(int duration) {
        UpdatableActionBuilder builder = new UpdatableActionBuilder().startConcurrent();
        showMouth(sprite_ace_mouth_smiling, builder);
        return builder.moveTo(sprite_ace_left_eyebrow, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .rotateTo(sprite_ace_left_eyebrow, 0, origin_ace_left_eyebrow.x, origin_ace_left_eyebrow.y, duration, Linear.INSTANCE)
                   .moveTo(sprite_ace_right_eyebrow, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .rotateTo(sprite_ace_right_eyebrow, 0, origin_ace_right_eyebrow.x, origin_ace_right_eyebrow.y, duration, Linear.INSTANCE)
                   .end()
                   .getAction();
    }

    /**
     * Uses the same eyebrow angles as the gasp, 11.38 and -16.91, but clears the eyebrow offsets
     * and shows the frowning mouth.
     */
    public UpdatableAction createFrownExpressionAction(int duration) {
        UpdatableActionBuilder builder = new UpdatableActionBuilder().startConcurrent();
        showMouth(sprite_ace_mouth_frowning, builder);
        return builder.rotateTo(sprite_ace_left_eyebrow, 11.384187f, origin_ace_left_eyebrow.x, origin_ace_left_eyebrow.y, duration, Linear.INSTANCE)
                   .rotateTo(sprite_ace_right_eyebrow, -16.910896f, origin_ace_right_eyebrow.x, origin_ace_right_eyebrow.y, duration, Linear.INSTANCE)
                   .moveTo(sprite_ace_left_eyebrow, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .moveTo(sprite_ace_right_eyebrow, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .end()
                   .getAction();
    }

    /**
     * Shows the same straight mouth as the serious expression, but only tilts the eyebrows (-28.45
     * and 11.80) and clears their offsets instead of moving them down.
     */
    public UpdatableAction createNeutralExpressionAction(int duration) {
        UpdatableActionBuilder builder = new UpdatableActionBuilder().startConcurrent();
        showMouth(sprite_ace_mouth_straight, builder);
        return builder.rotateTo(sprite_ace_left_eyebrow, -28.44524f, origin_ace_left_eyebrow.x, origin_ace_left_eyebrow.y, duration, Linear.INSTANCE)
                   .rotateTo(sprite_ace_right_eyebrow, 11.800911f, origin_ace_right_eyebrow.x, origin_ace_right_eyebrow.y, duration, Linear.INSTANCE)
                   .moveTo(sprite_ace_left_eyebrow, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .moveTo(sprite_ace_right_eyebrow, 0, 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .end()
                   .getAction();
    }

    /**
     * Same eyebrow angles as the frown, but shifts the left eyebrow +2 and the right -2 units in x
     * instead of clearing them, and shows the gasping mouth.
     */
    public UpdatableAction createGaspExpressionAction(int duration) {
        UpdatableActionBuilder builder = new UpdatableActionBuilder().startConcurrent();
        showMouth(sprite_ace_mouth_gasping, builder);
        return builder.rotateTo(sprite_ace_left_eyebrow, 11.384187f, origin_ace_left_eyebrow.x, origin_ace_left_eyebrow.y, duration, Linear.INSTANCE)
                   .rotateTo(sprite_ace_right_eyebrow, -16.910896f, origin_ace_right_eyebrow.x, origin_ace_right_eyebrow.y, duration, Linear.INSTANCE)
                   .moveTo(sprite_ace_left_eyebrow, gfxParams.getScaledXDistance("ace_left_eyebrow", 2f), 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .moveTo(sprite_ace_right_eyebrow, gfxParams.getScaledXDistance("ace_right_eyebrow", -2f), 0, duration, Linear.INSTANCE, Linear.INSTANCE)
                   .end()
                   .getAction();
    }

    /**
     * Close to the serious expression, with steeper tilts (-32.88 and 31.65) and the right eyebrow
     * lowered only 3 units.
     */
    public UpdatableAction createConfusedExpressionAction(int duration) {
        UpdatableActionBuilder builder = new UpdatableActionBuilder().startConcurrent();
        showMouth(sprite_ace_mouth_straight, builder);
        return builder.moveTo(sprite_ace_left_eyebrow, gfxParams.getScaledXDistance("ace_left_eyebrow", -2f), gfxParams.getScaledYDistance("ace_left_eyebrow", 9f), duration, Linear.INSTANCE, Linear.INSTANCE)
                   .rotateTo(sprite_ace_left_eyebrow, -32.880226f, origin_ace_left_eyebrow.x, origin_ace_left_eyebrow.y, duration, Linear.INSTANCE)
                   .moveTo(sprite_ace_right_eyebrow, 0, gfxParams.getScaledYDistance("ace_right_eyebrow", 3f), duration, Linear.INSTANCE, Linear.INSTANCE)
                   .rotateTo(sprite_ace_right_eyebrow, 31.649454f, origin_ace_right_eyebrow.x, origin_ace_right_eyebrow.y, duration, Linear.INSTANCE)
                   .end()
                   .getAction();
    }

    /**
     * Adds one step per mouth to the given builder, hiding every mouth except the one passed.
     * Mouths are compared by reference, so a sprite missing from allMouths leaves all five hidden.
     * The steps go into whatever block the builder has open, so callers that call startConcurrent
     * first get the swap running alongside their eyebrow steps.
     */
    private void showMouth(Sprite mouth, UpdatableActionBuilder builder) {
        for (Sprite currentMouth : allMouths) {
            if (currentMouth != mouth) builder.hide(currentMouth);
            else builder.show(currentMouth);
        }
    }
}
