// Stand-in for the Xiaomi push SDK's version holder (not served by any registry).
package com.xiaomi.push.service;

public final class T_2 {
    private static final int SDK_VERSION = 50_012;

    private T_2() {}

    /** The push SDK's version code. */
    public static int P() {
        return SDK_VERSION;
    }
}
