/*
 * Wraps a HashMap as a Kotlin predicate that answers whether a Long time is a key; kind is stored
 * but changes nothing.
 */
package com.galmero.gv_native.engine;

import java.util.HashMap;

import kotlin.jvm.functions.Function1;

public final class KeyPresenceCheck implements Function1<Long, Boolean> {
    public final int kind;
    public final HashMap keys;

    /**
     * The map is kept by reference, so later changes to it show in later checks.
     */
    public KeyPresenceCheck(int kind, HashMap map) {
        this.kind = kind;
        this.keys = map;
    }

    @Override
    public final Boolean invoke(Long key) {
        // Both kinds only test whether the time is a key.
        switch (this.kind) {
            case 0:
                return this.keys.containsKey(key);
            default:
                return this.keys.containsKey(key);
        }
    }
}
