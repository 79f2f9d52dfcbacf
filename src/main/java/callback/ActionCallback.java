/*
 * Gives Java code a no-argument Kotlin function type, returning Object, to implement.
 */
package callback;

import kotlin.jvm.functions.Function0;

/** A deferred action (a Function0); its result is Unit.INSTANCE when there is none. */
public interface ActionCallback extends Function0<Object> {
    Object invoke();
}
