package com.valvirel.android.kage.listeners;

import android.view.KeyEvent;

import com.valvirel.android.kage.Item;

/**
 * Any Item that implements this interface will have its {@link #onKeyEvent(int, KeyEvent)} method called on a
 * UI event.
 * 
 */
public interface KeyEventListener extends Item {
    /**
     * Called with the Android key code and the event that carried it.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event);
}
