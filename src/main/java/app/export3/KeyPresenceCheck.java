package app.export3;

import java.util.HashMap;

import functions.Callback;

public final class KeyPresenceCheck implements Callback {
    public final int kind;
    public final HashMap keys;

    public KeyPresenceCheck(int kind, HashMap map) {
        this.kind = kind;
        this.keys = map;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Long. Both kinds only test whether it is a key.
        Long key = (Long) obj;
        switch (this.kind) {
            case 0:
                return this.keys.containsKey(key);
            default:
                return this.keys.containsKey(key);
        }
    }
}
