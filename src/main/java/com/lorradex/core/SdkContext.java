/*
 * Holds one process-wide instance, created eagerly when the class loads, which owns a single
 * PlaceholderLookup that every caller shares.
 */
package com.lorradex.core;

import com.lorradex.template.PlaceholderLookup;

public final class SdkContext {
    private static final SdkContext INSTANCE = new SdkContext();

    private final PlaceholderLookup lookup = new PlaceholderLookup();

    private SdkContext() {
    }

    public static SdkContext getInstance() {
        return INSTANCE;
    }

    public PlaceholderLookup getLookup() {
        return lookup;
    }
}
