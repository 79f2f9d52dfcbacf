/*
 * Caches a reflected Method in a static field, null until assigned.
 */
package app.identifier;

import java.lang.reflect.Method;

/** ActivityThread.currentApplication, looked up once. */
public final class CurrentApplication {
    public static Method method;

    private CurrentApplication() {
    }
}
