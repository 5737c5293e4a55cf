package com.valvirel.android.kage;

/**
 * An Item that is updated by a call without arguments.
 */
public interface Updatable extends Item {
    
    /**
     * Update the item.
     */
    void update();

}
