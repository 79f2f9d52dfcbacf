/*
 * SingleThreadExecutor subtype with its own static AtomicReference slot, null at start and
 * separate from LightExecutor's.
 */
package app.push;

import java.util.concurrent.atomic.AtomicReference;

public final class PrimaryExecutor extends SingleThreadExecutor {
    public static final AtomicReference holder = new AtomicReference();

    public PrimaryExecutor(int code, String message) {
        super(code, message);
    }
}
