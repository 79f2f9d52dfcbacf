/*
 * Holds a shared fallback handler that accepts any argument array and returns null; the class
 * cannot be instantiated.
 */
package com.lorradex.handler;

import android.util.SparseArray;

import java.util.function.Function;

public final class Handlers {
    // Stands in for a missing event handler: the event is dropped.
    public static final Function<SparseArray<Object>, Object> FALLBACK = args -> null;

    private Handlers() {
    }
}
