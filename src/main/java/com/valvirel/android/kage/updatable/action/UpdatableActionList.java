/*
 * Keeps an ordered list of child actions for composite actions; add appends and allows chaining,
 * and reset resets this action, then each child in insertion order.
 */
package com.valvirel.android.kage.updatable.action;

import java.util.ArrayList;
import java.util.List;

public abstract class UpdatableActionList extends UpdatableAction {
    private List<UpdatableAction> actions = new ArrayList<UpdatableAction>();

    public UpdatableActionList add(UpdatableAction a) {
        actions.add(a);
        return this;
    }

    /**
     * Returns the live backing list, so changes made by callers alter the children.
     */
    public List<UpdatableAction> getActions() {
        return actions;
    }

    @Override
    public void reset() {
        super.reset();
        for (final UpdatableAction a : actions) {
            a.reset();
        }
    }
}
