/*
 * Binds a target object and arguments to one of the target's methods. The method is found once by
 * reflection at construction, so running it later is a plain Runnable call.
 */
package com.valvirel.android.kage.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A runnable that calls a method in the supplied target. The method is looked up by name and
 * number of arguments.
 */
public class RunnableMethod implements Runnable {
    private Object target;
    private Method method;
    private Object[] args;

    public RunnableMethod(Object target, String methodName, Object... args) {
        this.target = target;
        this.args = args;

        Method foundMethod = null;
        Class clazz = target.getClass();
        // Searches from the runtime class upward, stopping before Object, and takes the first
        // declared method with a matching name and argument count. Parameter types are not
        // compared, so among overloads with the same number of parameters the pick depends on
        // getDeclaredMethods order.
        while (clazz != Object.class && foundMethod == null) {
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
                    foundMethod = m;
                    break;
                }
            }
            clazz = clazz.getSuperclass();
        }

        if (foundMethod == null) {
            throw new IllegalArgumentException("Cannot find method for name: " + methodName);
        }
        // Lets private and protected methods be invoked too.
        foundMethod.setAccessible(true);
        method = foundMethod;
    }

    @Override
    public void run() {
        try {
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error invoking " + method.getName(), e);
        } catch (InvocationTargetException e) {
            // Unwraps the method's own exception so that the RuntimeException's cause is the real
            // failure.
            throw new RuntimeException("Error invoking " + method.getName(), e.getCause());
        }
    }
}
