/*
 * Audio helpers: a 1024-point Hann window table and a correlation score between two stretches of
 * interleaved stereo samples.
 */
package com.galmero.gv_native.engine;

public abstract class WindowCorrelation {
    public static final double[] hannWindow;

    static {
        // Periodic form: dividing by 1024 rather than 1023 puts index 0 at 0 and index 512 at 1.
        double[] window = new double[1024];
        for (int i = 0; i < 1024; i++) {
            window[i] = 0.5d - (Math.cos((i * 6.283185307179586d) / 1024) * 0.5d);
        }
        hannWindow = window;
    }

    // Samples are interleaved stereo; each frame is averaged to mono, every second frame is used
    public static final double normalizedCorrelation(int offset, int frameCount, int referenceOffset, float[] samples) {
        double dot = 0.0d;
        double energy = 0.0d;
        // Uses 256 mono points, taken at steps 0, 2, ..., 510 from each offset; frames outside [0,
        // frameCount) count as silence.
        for (int step = 0; step < 512; step += 2) {
            int referenceFrame = referenceOffset + step;
            double reference;
            if (referenceFrame < 0 || referenceFrame >= frameCount) {
                reference = 0.0d;
            } else {
                int index = referenceFrame * 2;
                reference = (samples[index] + samples[index + 1]) / 2.0d;
            }
            int candidateFrame = offset + step;
            double candidate;
            if (candidateFrame >= 0 && candidateFrame < frameCount) {
                int index = candidateFrame * 2;
                candidate = (samples[index] + samples[index + 1]) / 2.0d;
            } else {
                candidate = 0.0d;
            }
            dot += candidate * reference;
            energy += reference * reference;
        }
        // Returns -1 for a near-silent reference. Otherwise the dot product is divided by the
        // reference's norm only, so the score still grows with the candidate's loudness.
        if (energy <= 1.0E-12d) {
            return -1.0d;
        }
        return dot / Math.sqrt(energy);
    }
}
