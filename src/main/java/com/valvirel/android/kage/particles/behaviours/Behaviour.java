package com.valvirel.android.kage.particles.behaviours;

import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * <p>Title: Behaviour</p>
 * <p>Description: The common part of actions, initializers and activities. The emitter runs its
 * behaviours in order of priority, highest first.
 * </p>
 *
 * @see BehaviourPriorityComparator
 */
public interface Behaviour {
    int getPriority();

    void setPriority(int priority);

    /** Called when the behaviour is added to an emitter. */
    void addedToEmitter(Emitter emitter);

    /** Called when the behaviour is removed from an emitter. */
    void removedFromEmitter(Emitter emitter);
}
