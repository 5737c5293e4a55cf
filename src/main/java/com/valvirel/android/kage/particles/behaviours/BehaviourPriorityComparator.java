package com.valvirel.android.kage.particles.behaviours;

import java.util.Comparator;

/**
 * Orders behaviours by descending priority, so a behaviour with priority 10 runs before one with
 * 0, and one with -10 runs after it. Equal priorities keep their order (the sort is stable).
 */
public class BehaviourPriorityComparator implements Comparator<Behaviour> {
    public static final BehaviourPriorityComparator INSTANCE = new BehaviourPriorityComparator();

    @Override
    public int compare(Behaviour b1, Behaviour b2) {
        return Integer.compare(b2.getPriority(), b1.getPriority());
    }
}
