package com.zendedex.fsm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** A simple implementation of {@link Callable}<Object> which reflects a method to fire off
 * whenever it is called.
 * <p>
 * The target and the referenced method is determined when the target is set.
 */
public class Function implements Callable<Object> {
    
    private Object target;
    private String methodName;
    private Object[] args;
    private Method method;
    
    /** Create a function for a method with given name and arguments.
     * <p>
     * The method will be determined by looking at a given target object and looking up by name method through the target method hierarchy.
     */
    public Function(String methodName, Object... args) {
        this.methodName = methodName;
        this.args = args;
    }

    /** Create a function for a method with given name and arguments and bind it to the given target right away. */
    public static Function createTF(Object target, String methodName, Object... args) {
        Function function = new Function(methodName, args);
        function.setTargetIfNotSet(target);
        return function;
    }
    
    /** Set the target on which the function will later be called.
     * <p>
     * Does nothing if a target has already been set; otherwise the method is looked up on the new target.
     */
    public void setTargetIfNotSet(Object target) {
        if (this.target == null) {
            this.target = target;
            prepare();
        }
    }

    /**
     * Matches by name and parameter count only, and the first match wins. Subclass declarations
     * are searched before superclass ones, and the search stops before Object.
     */
    private void prepare() {
        Class<?> currentClass = target.getClass();
        Method found = null;
        while (currentClass != Object.class && found == null) {
            Method[] methods = currentClass.getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
                    found = m;
                    break;
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        if (found == null) {
            throw new IllegalArgumentException("Cannot find method for name: " + methodName + " on " + target.getClass());
        }
        // Lets private and protected methods of the target be invoked.
        found.setAccessible(true);
        method = found;
    }

    @Override
    public Object call() throws Exception {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error invoking " + method.getName(), e);
        } catch (InvocationTargetException e) {
            // Rethrows the invoked method's own exception as the cause, so callers see it instead
            // of the reflection wrapper.
            throw new RuntimeException("Error invoking " + method.getName(), e.getCause());
        }
    }
}
