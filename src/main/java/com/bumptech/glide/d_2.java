package com.bumptech.glide;

import java.lang.reflect.Method;

/** ActivityThread.currentApplication, looked up once. */
public final class d_2 {
    public static Method a;

    private d_2() {
    }
}
