package app.push;

import java.util.concurrent.atomic.AtomicReference;

public final class PrimaryMessage extends MessageSlot {
    public static final AtomicReference holder = new AtomicReference();

    public PrimaryMessage(int code, String message) {
        super(code, message);
    }
}
