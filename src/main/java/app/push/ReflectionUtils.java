/*
 * Finds a method by name and runtime arguments, searching the given class and then its
 * superclasses, and invokes it on a target or statically. A method matches on argument count and
 * on each non-null argument being an instance of its parameter type, with primitive parameters
 * boxed first. The first declared match wins, so among overloads the choice follows
 * getDeclaredMethods order.
 */
package app.push;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Calls a method or reads a static field by name, matching boxed arguments to primitive parameters. */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    private static Method find(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        // Subclass declarations are checked before superclass ones, so an override is found ahead
        // of the method it overrides.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    // Makes private and protected methods invokable as well.
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> param = params[i];
            if (args[i] == null) {
                // A null cannot unbox into a primitive parameter, so such a method is rejected
                // here rather than failing in invoke.
                if (param.isPrimitive()) {
                    return false;
                }
            } else if (!box(param).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        // Char is the only primitive left after the seven checks above.
        return Character.class;
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        // The runtime class of target is searched, so target must not be null.
        return find(target.getClass(), name, args).invoke(target, args);
    }

    public static Object invokeStatic(String className, String name, Object[] args) throws Exception {
        // invoke ignores the null target only for static methods; a matched instance method throws
        // instead.
        return find(Class.forName(className), name, args).invoke(null, args);
    }

    /** Null when the class has no such field. */
    public static Object getStaticField(Class<?> type, String name) {
        try {
            // getDeclaredField looks only at this class, not its superclasses.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
