package com.valvirel.android.kage.listeners;

import android.view.MotionEvent;

import com.valvirel.android.kage.Item;

/**
 * Any Item that implements this interface will have its {@link #onMotion(MotionEvent)} method called on a UI event.
 * 
 */
public interface MotionEventListener extends Item {

    /**
     * CircularMenu passes the event to a GestureDetector and returns its result.
     */
    public boolean onMotion(MotionEvent event);

}
