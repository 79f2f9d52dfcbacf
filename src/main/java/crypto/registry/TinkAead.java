/*
 * Reaches into Tink's com.google.crypto.tink.aead package by class name: field reads a static
 * field and create calls a no-argument constructor, both bypassing access checks. Any reflective
 * failure becomes an IllegalStateException naming the class, and the field if there is one.
 */
package crypto.registry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The served Tink's own AEAD objects (key managers, wrapper, serializers), so that registering them
 * here and through Tink's AeadConfig (as security-crypto does) gives the same objects.
 */
final class TinkAead {
    private static final String PACKAGE = "com.google.crypto.tink.aead.";

    private TinkAead() {
    }

    static Object field(String className, String name) {
        try {
            Field field = Class.forName(PACKAGE + className).getDeclaredField(name);
            field.setAccessible(true);
            // Passing null works only for static fields; an instance field would throw
            // NullPointerException.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + name, e);
        }
    }

    static Object create(String className) {
        try {
            Constructor<?> constructor = Class.forName(PACKAGE + className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
