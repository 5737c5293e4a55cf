package com.zendedex.fsm;

import java.util.concurrent.Callable;

/** A simple implementation of a {@link Callable} function which does not return a value.
 * <p>
 * The application only needs to implement a method which returns no value and is allowed to throw an exception.
 *
 */
public abstract class VoidCallable implements Callable<Void> {

    @Override
    public final Void call() throws Exception {
        doCall();
        return null;
    }
    
    /** Override this method with your own code to run when this callable is fired.
     * 
     */
    public abstract void doCall() throws Exception;
    
}
