package app.push;

import java.util.concurrent.atomic.AtomicReference;

public final class SecondaryMessage extends MessageSlot {
    public static final AtomicReference holder = new AtomicReference();

    public SecondaryMessage(int code, String message) {
        super(code, message);
    }
}
