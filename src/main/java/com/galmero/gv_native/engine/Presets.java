/*
 * Static tables of allowed names and preset values, built once at class load. They cover
 * aspect-ratio labels mapped to width/height pixel pairs, name sets for transitions, easings and
 * animated properties, an ordered list of clip option keys, and a map from 1, 2 and 3 to doubles.
 * Kotlin's mapOf, setOf and listOf return read-only views that keep the order written here.
 * ratioMap and frameRates are typed Object, so readers must cast, as ratios does.
 */
package com.galmero.gv_native.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Presets {
    public static final Set animatedProps;
    public static final List clipKeys;
    public static final Set easings;
    public static final Object frameRates;
    public static final Object ratioMap;
    public static final Set transitions;
    public static final Set transitionsIn;
    public static final Set transitionsOut;
    public static final Set pushPull;

    static {
        // Each ratio maps to a (width, height) pair whose short side is 1080. For example, 9:16
        // becomes 1080×1920, 16:9 becomes 1920×1080, and 4:3 becomes 1440×1080 since 1440/1080 =
        // 4/3.
        kotlin.Pair[] pairArr = {new kotlin.Pair("9:16", new kotlin.Pair(1080, 1920)), new kotlin.Pair("1:1", new kotlin.Pair(1080, 1080)), new kotlin.Pair("3:4", new kotlin.Pair(1080, 1440)), new kotlin.Pair("16:9", new kotlin.Pair(1920, 1080)), new kotlin.Pair("4:3", new kotlin.Pair(1440, 1080))};
        ratioMap = kotlin.collections.MapsKt.mapOf(pairArr);
        transitions = kotlin.collections.SetsKt.setOf(new String[]{"cut", "fade", "fadeblack", "fadewhite", "slideleft", "slideright", "slideup", "slidedown", "wipeleft", "wiperight", "circleopen", "zoomin"});
        clipKeys = kotlin.collections.CollectionsKt.listOf(new String[]{"look", "fx", "speedMap", "speedRange", "reverse", "orient", "crop", "anim", "cam", "bg", "canvas", "layerAnim", "tracks", "manyLayers"});
        kotlin.Pair[] pairArr2 = {new kotlin.Pair(1, Double.valueOf(13.0d)), new kotlin.Pair(2, Double.valueOf(26.0d)), new kotlin.Pair(3, Double.valueOf(52.0d))};
        frameRates = kotlin.collections.MapsKt.mapOf(pairArr2);
        transitionsIn = kotlin.collections.SetsKt.setOf(new String[]{"fade", "zoom_in", "zoom_out", "slide_l", "slide_r", "slide_u", "slide_d"});
        // This holds the same seven names as transitionsIn in a different order, so contains
        // checks give the same answer on either set and only iteration order differs.
        transitionsOut = kotlin.collections.SetsKt.setOf(new String[]{"fade", "zoom_out", "zoom_in", "slide_r", "slide_l", "slide_d", "slide_u"});
        pushPull = kotlin.collections.SetsKt.setOf(new String[]{"push", "pull", "left", "right"});
        easings = kotlin.collections.SetsKt.setOf(new String[]{"linear", "inCubic", "outCubic", "inOutCubic", "outBack", "inSine", "outSine", "inOutSine", "hold"});
        animatedProps = kotlin.collections.SetsKt.setOf(new String[]{"alpha", "dx", "dy", "scale", "rot", "reveal"});
    }

    /**
     * The cast restores the Map type that the Object declaration hides.
     */
    public static Map ratios() {
        return (Map) ratioMap;
    }
}
