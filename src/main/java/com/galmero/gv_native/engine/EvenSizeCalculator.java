package com.galmero.gv_native.engine;

import kotlin.Pair;

public abstract class EvenSizeCalculator {
    // Scales the size down so the shorter side is at most shortSide, rounding both sides to even values
    public static Pair<Integer, Integer> fitEvenDimensions(int width, int height, int shortSide) {
        double scale = Math.min(1.0d, (double) shortSide / Math.min(width, height));
        if (scale >= 1.0d) {
            return new Pair<>(width - (width % 2), height - (height % 2));
        }
        // Example: 1920x1080 with shortSide 720 scales by 2/3 to 1280x720. Neither side drops
        // below 2.
        return new Pair<>(Math.max(2, ((int) (((width * scale) / 2) + 0.5d)) * 2), Math.max(2, ((int) (((height * scale) / 2) + 0.5d)) * 2));
    }
}
