package com.valvirel.android.kage.updatable.action;

import java.util.List;

/**
 * The sequence runs contained actions one by one and
 * moves on to the next one upon the previous
 * action's completion.
 */
public class UpdatableActionSequence extends UpdatableActionList {
    private boolean looped = false;
    private int currentIdx;

    public UpdatableActionSequence() {
    }

    public UpdatableActionSequence(boolean looped) {
        setLooped(looped);
    }

    public boolean isLooped() {
        return looped;
    }

    public void setLooped(boolean looped) {
        this.looped = looped;
    }

    @Override
    public void reset() {
        super.reset();
        currentIdx = 0;
    }

    private UpdatableAction getCurrentAction() {
        List<UpdatableAction> actions = getActions();
        if (currentIdx < actions.size()) {
            return actions.get(currentIdx);
        }
        return null;
    }

    /**
     * A finished child is reset and the next one is updated in the same call, so no update is
     * spent idle between children. At the end, a looped sequence wraps to the first child and
     * updates it at once.
     */
    @Override
    public void updateAction() {
        UpdatableAction currentAction = getCurrentAction();

        // An empty sequence, or one already run past its end, returns here. An empty sequence
        // therefore never reports finished.
        if (currentAction == null) {
            return;
        }

        if (currentAction.isFinished()) {
            // reset current action and go to next
            currentAction.reset();
            currentIdx++;
            currentAction = getCurrentAction();
        }

        if (currentAction == null) {
            // if no more actions, restart or finish
            if (isLooped()) {
                currentIdx = 0;
                currentAction = getCurrentAction();
            } else {
                setFinished(true);
            }
        }

        if (currentAction != null) {
            currentAction.update();
        }
    }
}
