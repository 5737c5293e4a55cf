package com.valvirel.android.kage;

/**
 * All items that can ultimately be added to a container will implement this.
 *
 */
public interface Item {}
