package com.valvirel.android.kage.particles.activities;

import com.valvirel.android.kage.particles.emitters.Emitter;

/**
 * Something that needs one call per emitter update, given to an UpdateOnFrame activity.
 */
public interface FrameUpdatable {
    void frameUpdate(Emitter emitter, long time);
}
