package com.valvirel.android.kage.updatable.action;

import com.valvirel.android.kage.Item;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.easing.EasingFunction;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.renderable.Layer;
import com.valvirel.android.kage.renderable.TextBoxRenderable;
import com.valvirel.android.kage.sprite.Sprite;

import java.util.LinkedList;
import java.util.List;

/**
 * Fluent builder for nested action trees. `list` is the container being filled now, and every
 * startConcurrent or startSequence call must be closed by end() before getAction().
 */
public class UpdatableActionBuilder {
    /**
     * This is always the innermost open container, and every add goes into it.
     */
    private UpdatableActionList list;

    /**
     * Holds the enclosing containers, innermost first. The head is the parent of `list` and the
     * last element is the root sequence.
     */
    private LinkedList<UpdatableActionList> stack = new LinkedList<UpdatableActionList>();
    /**
     * Stays null when the builder is made without a sprite. Methods that use the builder's sprite
     * then pass null on to their action.
     */
    private Sprite sprite = null;
    /**
     * Once this is set, getAction() no longer unwraps the root, because the removal targets the
     * root list object itself.
     */
    private boolean removeSelfCalled = false;

    public UpdatableActionBuilder(Sprite sprite, boolean looped) {
        list = new UpdatableActionSequence(looped);
        this.sprite = sprite;
    }

    public UpdatableActionBuilder(boolean looped) {
        list = new UpdatableActionSequence(looped);
    }

    public UpdatableActionBuilder() {
        this(false);
    }

    public UpdatableActionBuilder(Sprite sprite) {
        this(sprite, false);
    }

    /**
     * Returns the finished tree and throws while any container is still open. A root holding
     * exactly one action is unwrapped to that action, except after removeSelf or when the root
     * loops. An empty root is returned as it is.
     */
    public UpdatableAction getAction() {
        if (!stack.isEmpty()) {
            throw new RuntimeException("UpdatableActionBuilder stack is not empty");
        }
        final List<UpdatableAction> actions = list.getActions();
        // return action without the list if there's only one action && removeSelf wasn't a part of it
        if (!removeSelfCalled && actions.size() == 1
                && !(list instanceof UpdatableActionSequence && ((UpdatableActionSequence) list).isLooped())) {
            // Unwrapping would drop the looping of a looped root and would leave a removeSelf
            // target that is never run, hence the checks above.
            return actions.get(0);
        } else
        {
            return list;
        }
    }

    /**
     * Null actions are skipped. Others go into the innermost open container.
     */
    public UpdatableActionBuilder addAction(UpdatableAction a) {
        if(a != null) {
            list.add(a);
        }
        return this;
    }

    /**
     * Adds a delay to the current list of actions.
     * @param time Time to wait.
     * @return This builder.
     * @see DelayAction
     */
    public UpdatableActionBuilder delay(int time) {
        addAction(new DelayAction(time));
        return this;
    }

    /**
     * Adds a random delay to the current list of actions.
     * @param fromTime Minimum time to wait.
     * @param toTime Maximum time to wait.
     * @return This builder.
     * @see RandomDelayAction
     */
    public UpdatableActionBuilder delayRandom(int fromTime, int toTime) {
        addAction(new RandomDelayAction(fromTime, toTime));
        return this;
    }

    /**
     * Removes an item from the given layer.
     * @see com.valvirel.android.kage.updatable.action.RemoveItemAction
     */
    public UpdatableActionBuilder removeItem(Layer layer, Item item) {
        addAction(new RemoveItemAction(layer, item));
        return this;
    }

    /**
     * Removes the builder's sprite from the given layer.
     */
    public UpdatableActionBuilder removeSprite(Layer layer) {
        // Uses the builder's sprite, which is null if the constructor got none.
        addAction(new RemoveItemAction(layer, sprite));
        return this;
    }

    /**
     * Always removes the root list, however deep the nesting. With containers open, getLast() is
     * the outermost stack entry, which is the root. This call also stops getAction() from
     * unwrapping.
     */
    public UpdatableActionBuilder removeSelf(Layer layer) {
        removeSelfCalled = true;
        if (stack.isEmpty()) {
            addAction(new RemoveItemAction(layer, list));
        } else {
            addAction(new RemoveItemAction(layer, stack.getLast()));
        }
        return this;
    }

    /**
     * Adds an item to the given layer.
     * @see com.valvirel.android.kage.updatable.action.AddItemAction
     */
    public UpdatableActionBuilder addItem(Layer layer, Item updatableItem) {
        addAction(new AddItemAction(layer, updatableItem));
        return this;
    }

    /**
     * The new container is added to the current list before that list is pushed, so it becomes a
     * child of the enclosing list. Swapping these steps would add the container to itself.
     */
    public UpdatableActionBuilder startConcurrent() {
        ConcurrentUpdatableActions concurrentActions = new ConcurrentUpdatableActions();
        addAction(concurrentActions);
        stack.addFirst(list);
        list = concurrentActions;
        return this;
    }

    /**
     * Same order as startConcurrent: attach to the parent first, then push the parent and descend.
     * The looped flag applies only to this nested sequence.
     */
    public UpdatableActionBuilder startSequence(boolean looped) {
        UpdatableActionSequence as = new UpdatableActionSequence(looped);
        addAction(as);
        stack.addFirst(list);
        list = as;
        return this;
    }

    /**
     * Returns to the enclosing container. An end() without a matching start throws
     * NoSuchElementException from the empty stack.
     */
    public UpdatableActionBuilder end() {
        list = stack.removeFirst();
        return this;
    }

    /**
     * Defines a condition to terminate the execution of the action.
     * @param trigger ActionTrigger which is called upon each update. Once trip is set, the action stops.
     * @param actionToStop UpdatableAction to stop.
     * @return This builder.
     * @see FinishOnTriggerAction
     */
    public UpdatableActionBuilder finishWhen(ActionTrigger trigger, UpdatableAction actionToStop) {
        addAction(new FinishOnTriggerAction(actionToStop, trigger));
        return this;
    }

    /**
     * Defines a condition to terminate the execution of the current list of actions. Calling this method is
     * analogical to calling <code>finishWhen(trigger, currentList)</code>.
     * @param trigger ActionTrigger which is called upon each update. Once trip is set, the action stops.
     * @return This builder.
     * @see ActionTrigger
     * @see FinishOnTriggerAction
     */
    public UpdatableActionBuilder finishWhen(ActionTrigger trigger) {
        // Binds to whichever list is current when this is called. The trigger action is added to
        // that same list.
        finishWhen(trigger, this.list);
        return this;
    }

    /**
     * Adds a trigger.
     * @param trigger Trigger to be tripped within the action.
     * @return This builder.
     * @see TripTriggerAction
     */
    public UpdatableActionBuilder trigger(ActionTrigger trigger) {
        addAction(new TripTriggerAction(trigger));
        return this;
    }

    /**
     * Runs any piece of code.
     * @param runnable Piece of code (in a form of Runnable) to be run upon this action's update.
     * @return This builder.
     * @see ExecuteAction
     */
    public UpdatableActionBuilder execute(Runnable runnable) {
        if(runnable != null) {
            addAction(new ExecuteAction(runnable));
        }
        return this;
    }

    /**
     * Plays a sound (to be inserted into a sequence).
     * @param sound Sound to play.
     * @return This builder.
     * @see PlaySoundAction
     */
    public UpdatableActionBuilder play(Sound sound) {
        if(sound != null) {
            addAction(new PlaySoundAction(sound));
        }
        return this;
    }

    /**
     * Moves a sprite to a new position.
     * @param x Target x coordinate.
     * @param y Target y coordinate.
     * @param duration Duration of the move.
     * @return This builder.
     * @see MoveAction
     */
    public UpdatableActionBuilder moveTo(final float x, final float y, final int duration) {
        // Both axes default to linear easing, and the move targets the builder's sprite.
        return moveTo(x, y, duration, Linear.INSTANCE, Linear.INSTANCE);
    }

    /**
     * Moves a sprite to a new position.
     * @param x Target x coordinate.
     * @param y Target y coordinate.
     * @param duration Duration of the move.
     * @param xFunc X easing function.
     * @param yFunc Y easing function.
     * @return This builder.
     * @see MoveAction
     */
    public UpdatableActionBuilder moveTo(final float x, final float y, final int duration,
                                         final EasingFunction xFunc, final EasingFunction yFunc) {
        return moveTo(sprite, x, y, duration, xFunc, yFunc);
    }

    /**
     * Moves a sprite to a new position.
     * @param sprite Sprite to move
     * @param x Target x coordinate.
     * @param y Target y coordinate.
     * @param duration Duration of the move.
     * @param xFunc X easing function.
     * @param yFunc Y easing function.
     * @return This builder.
     * @see MoveAction
     */
    public UpdatableActionBuilder moveTo(final Sprite sprite, final float x, final float y, final int duration,
                                         final EasingFunction xFunc, final EasingFunction yFunc) {
        addAction(MoveAction.createMoveToAction(sprite, x, y, duration, xFunc, yFunc));
        return this;
    }

    public UpdatableActionBuilder move(final Sprite sprite, final float fromX, final float fromY, final float toX,
            final float toY, final int duration,
            final EasingFunction xFunc, final EasingFunction yFunc) {
        addAction(MoveAction.createMoveAction(sprite, fromX, fromY, toX, toY, duration, xFunc, yFunc));
        return this;
    }

    /**
     * Moves a sprite by a relative offset.
     * @param x X offset.
     * @param y Y offset.
     * @param duration Duration of the move.
     * @param xFunc X easing function.
     * @param yFunc Y easing function.
     * @return This builder.
     * @see MoveAction
     */
    public UpdatableActionBuilder moveToRelative(final float x, final float y, final int duration,
                                                 final EasingFunction xFunc, final EasingFunction yFunc) {
        // Moves the builder's sprite by an offset rather than to an absolute point.
        addAction(MoveAction.createRelativeMoveToAction(sprite, x, y, duration, xFunc, yFunc));
        return this;
    }

    /**
     * Changes alpha (transparency) of a sprite.
     * @param startAlpha Starting alpha value.
     * @param endAlpha Target alpha value.
     * @param duration Duration of alpha change.
     * @return This builder.
     * @see AlphaAction
     */
    public UpdatableActionBuilder alpha(final float startAlpha, final float endAlpha, final int duration) {
        return alpha(startAlpha, endAlpha, duration, Linear.INSTANCE);
    }

    /**
     * Fades out a sprite.
     * @param duration Duration of fade out.
     * @return This builder.
     * @see AlphaAction
     */
    public UpdatableActionBuilder fadeOut(final int duration) {
        // Full fade from alpha 1 to 0 with linear easing. fadeIn is the reverse.
        return alpha(1f, 0f, duration);
    }

    /**
     * Fades in a sprite.
     * @param duration Duration of fade in.
     * @return This builder.
     * @see AlphaAction
     */
    public UpdatableActionBuilder fadeIn(final int duration) {
        return alpha(0f, 1f, duration);
    }

    /**
     * Changes alpha (transparency) of a sprite.
     * @param startAlpha Starting alpha value.
     * @param endAlpha Target alpha value.
     * @param duration Duration of alpha change.
     * @param func Easing function.
     * @return This builder.
     * @see AlphaAction
     */
    public UpdatableActionBuilder alpha(final float startAlpha, final float endAlpha,
                                        final int duration, final EasingFunction func) {
        // Targets the builder's sprite, which is null if none was given.
        alpha(sprite, startAlpha, endAlpha, duration, func);
        return this;
    }

    /**
     * Changes alpha (transparency) of a sprite.
     * @param startAlpha Starting alpha value.
     * @param endAlpha Target alpha value.
     * @param duration Duration of alpha change.
     * @param func Easing function.
     * @return This builder.
     * @see AlphaAction
     */
    public UpdatableActionBuilder alpha(final Sprite sprite, final float startAlpha,
                                        final float endAlpha, final int duration, final EasingFunction func) {
        addAction(new AlphaAction(sprite, startAlpha, endAlpha, duration, func));
        return this;
    }

    public UpdatableActionBuilder alphaTo(final Sprite s, final float alpha, final int duration,
                                          final EasingFunction func) {
        addAction(AlphaAction.createAlphaToAction(s, alpha, duration, func));
        return this;
    }

    /**
     * Changes rotation angle for sprite.
     * @param startAngle Starting angle to rotate from.
     * @param endAngle Ending angle to rotate to.
     * @param pivotX X coordinate of rotation pivot point.
     * @param pivotY Y coordinated of rotation pivot point.
     * @param duration Duration of the action.
     * @return This builder.
     * @see RotateAction
     */
    public UpdatableActionBuilder rotate(final float startAngle, final float endAngle,
                                         final float pivotX, final float pivotY, final int duration) {
        return rotate(startAngle, endAngle, pivotX, pivotY, duration, Linear.INSTANCE);
    }

    /**
     * Changes rotation angle for sprite.
     * @param startAngle Starting angle to rotate from.
     * @param endAngle Ending angle to rotate to.
     * @param pivotX X coordinate of rotation pivot point.
     * @param pivotY Y coordinated of rotation pivot point.
     * @param duration Duration of the action.
     * @param func Easing function.
     * @return This builder.
     * @see RotateAction
     */
    public UpdatableActionBuilder rotate(final float startAngle, final float endAngle,
                                         final float pivotX, final float pivotY, final int duration,
                                         final EasingFunction func) {
        // Targets the builder's sprite.
        rotate(sprite, startAngle, endAngle, pivotX, pivotY, duration, func);
        return this;
    }

    /**
     * Changes rotation angle for sprite.
     * @param startAngle Starting angle to rotate from.
     * @param endAngle Ending angle to rotate to.
     * @param pivotX X coordinate of rotation pivot point.
     * @param pivotY Y coordinated of rotation pivot point.
     * @param duration Duration of the action.
     * @param func Easing function.
     * @return This builder.
     * @see RotateAction
     */
    public UpdatableActionBuilder rotate(final Sprite sprite, final float startAngle, final float endAngle,
                                         final float pivotX, final float pivotY, final int duration,
                                         final EasingFunction func) {
        addAction(new RotateAction(sprite, startAngle, endAngle, pivotX, pivotY, duration, func));
        return this;
    }

    public UpdatableActionBuilder rotateTo(final Sprite sprite, final float angle,
                                           final float pivotX, final float pivotY, final int duration,
                                           final EasingFunction func) {
        addAction(new RotateAction(sprite, angle, pivotX, pivotY, duration, func));
        return this;
    }

    /**
     * Scales a sprite.
     * @param startScale Initial scale.
     * @param endScale Final scale.
     * @param pivotX X position of scale pivot.
     * @param pivotY Y position of scale pivot.
     * @param duration Duration of the action.
     * @return This builder.
     * @see ScaleAction
     */
    public UpdatableActionBuilder scale(final float startScale, final float endScale,
                                        final float pivotX, final float pivotY, final int duration) {
        // One value drives both axes: scale(1, 2, ...) grows x and y from 1 to 2 together, with
        // linear easing.
        return scale(startScale, startScale, endScale, endScale, pivotX, pivotY, duration, Linear.INSTANCE);
    }

    /**
     * Scales a sprite.
     * @param startScaleX Initial x scale.
     * @param startScaleY Initial y scale.
     * @param endScaleX Final x scale.
     * @param endScaleY Final y scale.
     * @param pivotX X position of scale pivot.
     * @param pivotY Y position of scale pivot.
     * @param duration Duration of the action.
     * @param func Easing function.
     * @return This builder.
     * @see ScaleAction
     */
    public UpdatableActionBuilder scale(final float startScaleX, final float startScaleY,
                                        final float endScaleX, final float endScaleY,
                                        final float pivotX, final float pivotY, final int duration,
                                        final EasingFunction func) {
        scale(sprite, startScaleX, startScaleY, endScaleX, endScaleY, pivotX, pivotY, duration, func);
        return this;
    }

    /**
     * Scales a sprite.
     * @param startScaleX Initial x scale.
     * @param startScaleY Initial y scale.
     * @param endScaleX Final x scale.
     * @param endScaleY Final y scale.
     * @param pivotX X position of scale pivot.
     * @param pivotY Y position of scale pivot.
     * @param duration Duration of the action.
     * @param func Easing function.
     * @return This builder.
     * @see ScaleAction
     */
    public UpdatableActionBuilder scale(final Sprite sprite, final float startScaleX, final float startScaleY,
                                        final float endScaleX, final float endScaleY,
                                        final float pivotX, final float pivotY, final int duration,
                                        final EasingFunction func) {
        addAction(new ScaleAction(sprite, startScaleX, startScaleY, endScaleX, endScaleY, pivotX, pivotY, duration, func));
        return this;
    }

    public UpdatableActionBuilder scaleTo(final Sprite sprite, final float scaleX, final float scaleY,
                                          final float pivotX, final float pivotY, final int duration,
                                          final EasingFunction func) {
        addAction(ScaleAction.createScaleToAction(sprite, scaleX, scaleY, pivotX, pivotY, duration, func));
        return this;
    }

    public UpdatableActionBuilder show(final Sprite sprite) {
        addAction(new SetSpriteVisibilityAction(sprite, true));
        return this;
    }

    public UpdatableActionBuilder hide(final Sprite sprite) {
        addAction(new SetSpriteVisibilityAction(sprite, false));
        return this;
    }

    public UpdatableActionBuilder reset(final Sprite sprite) {
        addAction(new ResetSpriteAction(sprite));
        return this;
    }

    public UpdatableActionBuilder animate(final int from, final int to,
                                          final int frameLength, final boolean looped) {
        // Frames run on the builder's sprite. The other overload leaves the frame length to
        // TileAnimationAction.
        addAction(new TileAnimationAction(sprite, from, to, frameLength, looped));
        return this;
    }

    public UpdatableActionBuilder animate(final int from, final int to, final boolean looped) {
        addAction(new TileAnimationAction(sprite, from, to, looped));
        return this;
    }

    public UpdatableActionBuilder setTileIndex(final int tileIndex) {
        addAction(new SetTileAction(sprite, tileIndex));
        return this;
    }

    public UpdatableActionBuilder setRenderable(final Renderable renderable) {
        // Delegates with the builder's sprite.
        return setRenderable(sprite, renderable);
    }

    public UpdatableActionBuilder setRenderable(final Sprite sprite, final Renderable renderable) {
        addAction(new SetRenderableAction(sprite, renderable));
        return this;
    }

    public UpdatableActionBuilder tickerText(final TextBoxRenderable renderable, final String text, final int delayBetweenChars) {
        addAction(new TickerTextBoxAction(renderable, text, delayBetweenChars));
        return this;
    }
}
