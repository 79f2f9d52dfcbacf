// Stand-in for the Xiaomi push SDK's ping kind registry (not served by any registry).
package com.xiaomi.push.service;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class W0 {
    private static final W0 INSTANCE = new W0();

    /** The ping kinds whose counts are reported. */
    public final CopyOnWriteArrayList<Integer> a = new CopyOnWriteArrayList<>();

    public static W0 b(Context context) {
        return INSTANCE;
    }
}
