/*
 * Runs a particle system: it holds a particle array, three behaviour lists (initializers,
 * activities, actions) and a counter that decides how many particles to create. start() sorts the
 * behaviours by priority, initializes the activities and creates the counter's first batch of
 * particles. Each update() measures the time since the last update, creates the counter's new
 * particles, runs the activities, applies every action to every particle, then compacts out dead
 * particles and hands them back to the factory. A single dirty flag is set by setters, behaviour
 * changes, particle changes and array rebuilds, and is cleared only by draw(). An x-sorted copy of
 * the particles is built on demand and dropped whenever the array is replaced.
 */
package com.valvirel.android.kage.particles.emitters;

import android.graphics.Rect;

import com.valvirel.android.kage.DrawOptimizable;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.Updatable;
import com.valvirel.android.kage.particles.actions.Action;
import com.valvirel.android.kage.particles.activities.Activity;
import com.valvirel.android.kage.particles.behaviours.BehaviourPriorityComparator;
import com.valvirel.android.kage.particles.counters.Counter;
import com.valvirel.android.kage.particles.counters.ZeroCounter;
import com.valvirel.android.kage.particles.initializers.Initializer;
import com.valvirel.android.kage.particles.particles.Particle;
import com.valvirel.android.kage.particles.particles.ParticleFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * <p>
 * Title: Emitter
 * </p>
 * <p>
 * Description: The multi-particle class. Contains the initializers, actions and particles.
 * </p>
 *
 * @see Particle
 */
public final class Emitter implements Renderable, Updatable {
    /**
     * Gates update(): set by start() and resume(), cleared by pause() and stop(); draw() ignores
     * it.
     */
    private boolean _running = false;

    /**
     * Zero means no update has run since the last prepareForRendering(), so the next update()
     * measures zero elapsed time instead of time since some earlier point.
     */
    private long lastUpdateTime = 0;

    /**
     * Emitter position and rotation are copied onto each new particle by initParticle() before any
     * initializer runs.
     */
    private float _x = 0;

    private float _y = 0;

    private float _rotation = 0;

    /**
     * Live particles. The array is never resized in place; each size change builds a new array, so
     * references from getParticles() go stale after an update that adds or removes particles.
     */
    private Particle[] _particles;

    /**
     * Null until getSpaceSortedX() builds it; every method that replaces _particles sets it back
     * to null so a stale order is never returned.
     */
    private Particle[] spaceSortedX;

    // Orders particles by ascending x
    private Comparator<Particle> spaceSortX = new Comparator<Particle>() {
        @Override
        public int compare(Particle p1, Particle p2) {
            // -1 when p1.x < p2.x, so the order is ascending x. NaN positions compare as equal.
            float p1x = p1.x;
            float p2x = p2.x;

            if (p1x < p2x) {
                return -1;
            } else if (p1x > p2x) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Actions, activities and initializers run in list order, which is priority order only after
     * start() has sorted them; anything added later runs at the end until the next start().
     */
    private ArrayList<Action> _actions;

    private ArrayList<Initializer> _initializers;

    private ArrayList<Activity> _activities;

    /**
     * Run from update() on every call in which the emitter had no particles and the counter
     * reports completion, so it can fire more than once.
     */
    private Runnable emitterDoneListener = null;

    /**
     * Defaults to ZeroCounter so a new emitter has a counter before setCounter() is called.
     */
    private Counter _counter;

    private ParticleFactory _particleFactory;

    private boolean isDirty = false;

    /**
     * The empty array and lists let update() and draw() run with no null checks before anything is
     * added.
     */
    public Emitter() {
        _particles = new Particle[0];
        _actions = new ArrayList<Action>();
        _initializers = new ArrayList<Initializer>();
        _activities = new ArrayList<Activity>();
        _counter = new ZeroCounter();
        _particleFactory = getDefaultParticleFactory();
        isDirty = true;
    }

    public static ParticleFactory getDefaultParticleFactory() {
        return new ParticleFactory();
    }

    public float getX() {
        return _x;
    }

    public void setX(float x) {
        // OR-ing keeps the flag set when an earlier change has not yet been drawn; setting the
        // same value does not mark the emitter dirty.
        isDirty |= _x != x;
        _x = x;
    }

    public float getY() {
        return _y;
    }

    public void setY(float y) {
        isDirty |= _y != y;
        _y = y;
    }

    public float getRotation() {
        return _rotation;
    }

    public void setRotation(float rotation) {
        isDirty |= _rotation != rotation;
        _rotation = rotation;
    }

    /**
     * Resetting lastUpdateTime makes the first update after start() use zero elapsed time.
     */
    private void prepareForRendering() {
        Collections.sort(_actions, BehaviourPriorityComparator.INSTANCE);
        Collections.sort(_activities, BehaviourPriorityComparator.INSTANCE);
        Collections.sort(_initializers, BehaviourPriorityComparator.INSTANCE);
        lastUpdateTime = 0;
        isDirty = true;
    }

    /**
     * Returns the live list, so outside edits skip addedToEmitter() and do not mark the emitter
     * dirty.
     */
    public List<?> getInitializers() {
        return _initializers;
    }

    /**
     * No duplicate check: adding the same initializer twice makes it run twice on each new
     * particle.
     */
    public void addInitializer(Initializer initializer) {
        _initializers.add(initializer);
        initializer.addedToEmitter(this);
        isDirty = true;
    }

    /**
     * The behaviour is notified and the flag set only if it was actually in the list.
     */
    public void removeInitializer(Initializer initializer) {
        if (_initializers.remove(initializer)) {
            initializer.removedFromEmitter(this);
            isDirty = true;
        }
    }

    public boolean hasInitializer(Initializer initializer) {
        return _initializers.contains(initializer);
    }

    public List<Action> getActions() {
        return _actions;
    }

    public void addAction(Action action) {
        _actions.add(action);
        action.addedToEmitter(this);
        isDirty = true;
    }

    public void removeAction(Action action) {
        if (_actions.remove(action)) {
            action.removedFromEmitter(this);
            isDirty = true;
        }
    }

    public boolean hasAction(Action action) {
        return _actions.contains(action);
    }

    public List<Activity> getActivities() {
        return _activities;
    }

    public void addActivity(Activity activity) {
        _activities.add(activity);
        activity.addedToEmitter(this);
        isDirty = true;
    }

    public void removeActivity(Activity activity) {
        if (_activities.remove(activity)) {
            activity.removedFromEmitter(this);
            isDirty = true;
        }
    }

    public boolean hasActivity(Activity activity) {
        return _activities.contains(activity);
    }

    public Counter getCounter() {
        return this._counter;
    }

    /**
     * When already running, the new counter's startEmitter() is called for its side effects but
     * the count it returns is not used, so only start() creates an initial batch.
     */
    public void setCounter(Counter myCounter) {
        this._counter = myCounter;
        isDirty = true;
        if (isRunning()) {
            _counter.startEmitter(this);
        }
    }

    public boolean isRunning() {
        return this._running;
    }

    public ParticleFactory getParticleFactory() {
        return this._particleFactory;
    }

    public void setParticleFactory(ParticleFactory particleFactory) {
        this._particleFactory = particleFactory;
        isDirty = true;
    }

    public Particle[] getParticles() {
        return this._particles;
    }

    /**
     * Grows the array by count and initializes only the new slots. Example: 3 particles and count
     * 2 give an array of 5 where indices 3 and 4 are fresh. A count of 0 still copies the array
     * and drops the sorted copy but leaves the dirty flag as it was.
     */
    private void createParticles(int count) {
        dirty(count != 0);

        Particle[] oldParticles = this._particles;

        int numOldParticles = oldParticles.length;
        int numNewParticles = numOldParticles + count;

        Particle[] _newParticles = new Particle[numNewParticles];
        if (numOldParticles > 0) {
            System.arraycopy(oldParticles, 0, _newParticles, 0, numOldParticles);
        }

        this._particles = _newParticles;

        for (int i = numOldParticles; i < numNewParticles; ++i) {
            ArrayList<Initializer> myInitializers = _initializers;
            Particle p = _particleFactory.createParticle();
            _particles[i] = p;
            // Position and rotation are set before the initializers so relative initializers start
            // from the emitter's values, while absolute ones overwrite them.
            this.initParticle(p);
            int s = myInitializers.size();
            for (int j = 0; j < s; j++) {
                myInitializers.get(j).initialize(this, p);
            }
        }

        spaceSortedX = null;
    }

    private final void initParticle(Particle p) {
        p.setXY(_x, _y);
        p.setRotation(_rotation);
    }

    /**
     * Returns all particles to the factory in one call; the running state is left unchanged.
     */
    public void killAllParticles() {

        _particleFactory.disposeParticles(this._particles);
        this._particles = new Particle[0];
        spaceSortedX = null;
        isDirty = true;
    }

    /**
     * Sorts the behaviours by priority, calls the <code>initialize()</code> method of all of the
     * Activities and creates the particles requested by the counter.
     */
    public void start() {
        // Sorting comes first so activities and initializers run in priority order; activities are
        // initialized before the counter's first particles exist.
        prepareForRendering();
        this._running = true;

        ArrayList<Activity> activities = _activities;
        int as = activities.size();
        for (int i = 0; i < as; i++) {
            Activity a = activities.get(i);
            a.initialize(this);
        }

        int particlesToCreate = _counter.startEmitter(this);
        createParticles(particlesToCreate);
    }

    public void setEmitterDoneListener(Runnable emitterDoneListener) {
        this.emitterDoneListener = emitterDoneListener;
    }

    /**
     * Creates new particles, calls the <code>update()</code> method of all of the Activities,
     * applies the actions to all particles and removes the dead ones.
     */
    @Override
    public void update() {
        if (!this._running)
            return;

        // Elapsed time is the difference between game slice start times. Example: the last update
        // at 1000 and now at 1016 give timePassed 16; the first update after start() gives 0.
        long now = GameController.getSliceStartTime();
        if (lastUpdateTime == 0) {
            lastUpdateTime = now;
        }
        long timePassed = now - lastUpdateTime;
        lastUpdateTime = now;

        // New particles are created before activities and actions run, so they are acted on in the
        // same update.
        int numNewParticles = _counter.updateEmitter(this, timePassed);
        createParticles(numNewParticles);

        ArrayList<Activity> activities = _activities;
        int numActivities = activities.size();

        for (int i = 0; i < numActivities; i++) {
            Activity a = activities.get(i);
            a.update(this, timePassed);
        }

        // Taken after creation, so the count includes this update's new particles.
        int numParticles = _particles.length;
        boolean particlesPresent = numParticles > 0;

        if (particlesPresent) {
            int numActions = _actions.size();
            // Action-major order: each action is applied to every particle before the next action
            // runs, so a later action sees the earlier action's result.
            for (int i = 0; i < numActions; i++) {
                Action a = _actions.get(i);
                for (int j = 0; j < numParticles; j++) {
                    Particle p = _particles[j];
                    a.update(this, p, timePassed);
                }
            }

            // Dead particles are counted but never mark the emitter dirty in this pass; a dirty
            // live particle does.
            int numDead = 0;
            for (int i = 0; i < numParticles; i++) {
                Particle p = _particles[i];
                if (p.isDead) {
                    numDead++;
                } else if (p.isDirty) {
                    isDirty = true;
                }
            }
            // Compacts while keeping order. Example: 5 particles with indices 1 and 3 dead give a
            // new array of 3 holding the old 0, 2 and 4, and the two dead ones go back to the
            // factory.
            if (numDead > 0) {
                Particle[] newParticles = new Particle[numParticles - numDead];

                int x = 0;
                for (int i = 0; i < numParticles; i++) {
                    Particle p = _particles[i];
                    if (p.isDead) {
                        _particleFactory.disposeParticle(p);
                    } else {
                        newParticles[x] = p;
                        x++;
                    }
                }
                this._particles = newParticles;
                spaceSortedX = null;
                isDirty = true;
            }
        }

        // particlesPresent reflects the count before dead removal, so the listener fires on the
        // update after the last particle is removed, not on the same one.
        if (!particlesPresent && this._counter.getComplete()) {
            if (this.emitterDoneListener != null) {
                this.emitterDoneListener.run();
            }
        }
    }

    /**
     * Stops updating the emitter.
     */
    public void pause() {
        // Particles are kept; since lastUpdateTime is not reset, the first update after resume()
        // gets elapsed time that includes the paused span.
        this._running = false;
    }

    /**
     * Lets the emitter update again.
     */
    public void resume() {
        this._running = true;
    }

    /**
     * Clears the particles but keeps the behaviours and counter, so start() can run the same setup
     * again.
     */
    public void stop() {
        this._running = false;
        this.killAllParticles();
    }

    /**
     * Returns true if there were changes in the layout since the last
     * time it was signaled.
     *
     * @return boolean true if changes in layout were found
     */
    @Override
    public boolean needsRedraw() {
        return isDirty;
    }

    /**
     * Sorts a copy so _particles keeps its creation order, and gives each particle its index in x
     * order as its sort id.
     */
    protected void sortParticles() {
        int s = _particles.length;
        spaceSortedX = new Particle[s];
        System.arraycopy(_particles, 0, spaceSortedX, 0, s);
        Arrays.sort(spaceSortedX, spaceSortX);

        for (int i = 0; i < s; i++) {
            spaceSortedX[i].setSortID(i);
        }
    }

    public Particle[] getSpaceSortedX() {
        if (spaceSortedX == null) {
            sortParticles();
        }
        return spaceSortedX;
    }

    /**
     * Draws all particles of the emitter.
     *
     * @param gl the GL interface
     */
    @Override
    public void draw(GL10 gl) {
        // Cleared first, so a change made while drawing is seen as dirty again on the next check.
        isDirty = false;
        gl.glPushMatrix();

        // The DrawOptimizable whose draw context is currently set up; consecutive particles with
        // the same image reuse it, and it is torn down only when the image changes or the loop
        // ends.
        DrawOptimizable previousRenderable = null;

        Particle[] particles = this._particles;
        int numParticles = particles.length;
        // The i == 0 test below forces a colour set for the first particle, whatever prevColor
        // holds.
        int prevColor = 0;

        for (int i = 0; i < numParticles; i++) {
            Particle p = particles[i];
            Renderable renderable = p.image;
            if (renderable != null) {
                // Change image if it has changed:
                if (renderable != previousRenderable) {
                    // Tear-down old / previous image first:
                    if (previousRenderable != null) {
                        previousRenderable.tearDownDrawContext(gl);
                        previousRenderable = null;
                    }

                    // Initialise new image:
                    if (renderable instanceof DrawOptimizable) {
                        previousRenderable = (DrawOptimizable) renderable;
                        previousRenderable.setupDrawContext(gl);
                    }
                }

                // Position particle:
                if (p.needsMatrixRecalc) {
                    p.recalculateMatrix();
                }

                // Replaces the current matrix with the particle's own matrix; the push and pop
                // around the loop restore the caller's matrix.
                gl.glLoadMatrixf(p.computedMatrix, 0);

                // Change colour only if it has changed:
                if (p.color != prevColor || i == 0) {
                    gl.glColor4f(p.red, p.green, p.blue, p.alpha);
                    prevColor = p.color;
                }

                renderable.draw(gl);
            }
        }

        if (previousRenderable != null) {
            previousRenderable.tearDownDrawContext(gl);
        }
        gl.glPopMatrix();
        // Leaves the GL colour as opaque white so later drawing does not inherit the last
        // particle's tint.
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    }


    @Override
    public void draw(GL10 gl, int tileIndex) {
        // The emitter is not tiled, so any tile index draws all particles.
        draw(gl);
    }

    @Override
    public Rect getBounds() {
        return new Rect();
    }

    @Override
    public boolean isTiled() {
        return false;
    }

    @Override
    public int getNumTiles() {
        return 1;
    }

    @Override
    public int getTileWidth() {
        return 0;
    }

    @Override
    public int getTileHeight() {
        return 0;
    }

    @Override
    public void dirty(boolean dirty) {
        // Only raises the flag; passing false never clears it.
        isDirty |= dirty;
    }

    @Override
    public void setBounds(int x, int y, int maxX, int maxY) {

    }
}
