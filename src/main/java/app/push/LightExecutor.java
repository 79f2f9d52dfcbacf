/*
 * SingleThreadExecutor subtype with a static AtomicReference slot, null at start, that every
 * instance shares.
 */
package app.push;

import java.util.concurrent.atomic.AtomicReference;

public final class LightExecutor extends SingleThreadExecutor {
    public static final AtomicReference holder = new AtomicReference();

    public LightExecutor(int code, String message) {
        super(code, message);
    }
}
