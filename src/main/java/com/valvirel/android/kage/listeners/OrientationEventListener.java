package com.valvirel.android.kage.listeners;

import com.valvirel.android.kage.Item;

/**
 * Any Item that implements this interface will have its {@link #onOrientationChange(float[])} method called
 * whenever the orientation of the device changes.
 * 
 */
public interface OrientationEventListener extends Item {

    /**
     * Called each time the device orientation changes, with the sensor values.
     */
    public void onOrientationChange(float[] values);

}
