/*
 * Advances each particle's age and turns it into an energy value through an easing function,
 * marking the particle dead once its lifetime is used up.
 */
package com.valvirel.android.kage.particles.actions;

import com.valvirel.android.kage.easing.energy.EnergyEasingFunction;
import com.valvirel.android.kage.easing.energy.LinearEnergy;
import com.valvirel.android.kage.particles.emitters.Emitter;
import com.valvirel.android.kage.particles.particles.Particle;

public class Age extends ActionBase {
    public Age(EnergyEasingFunction easing) {
        super();
        // A null easing falls back to linear energy, so update can always call ease.
        if (easing == null) {
            this._easing = LinearEnergy.INSTANCE;
        } else {
            this._easing = easing;
        }
    }

    public EnergyEasingFunction getEasing() {
        return this._easing;
    }

    public void setEasing(EnergyEasingFunction easing) {
        this._easing = easing;
    }

    public void update(Emitter emitter, Particle particle, long time) {
        // For example, age 400 plus time 100 against lifetime 500 gives 500, which reaches the
        // lifetime, so energy becomes 0 and the particle dies. Below the lifetime, energy is the
        // easing of age over lifetime.
        long age = particle.age + time;
        particle.setAge(age);
        if (age >= particle.lifetime) {
            particle.setEnergy(0.0f);
            particle.setDead(true);
        } else {
            particle.setEnergy(this._easing.ease(age, particle.lifetime));
        }
    }

    private EnergyEasingFunction _easing;
}
