/*
 * Adapts a java.util.Random to kotlin.random.Random; subclasses only supply getImpl, which is
 * called on every draw.
 */
package app.random;

import kotlin.random.Random;

/** A Kotlin Random drawing from the java.util.Random that the platform gives. */
public abstract class PlatformRandom extends Random {
    public abstract java.util.Random getImpl();

    /**
     * Example: bitCount 8 shifts by 24 and masks with -1; bitCount 0 shifts by 32, which Java
     * reduces to 0, then masks with 0.
     */
    @Override
    public int nextBits(int bitCount) {
        // The top bitCount bits of one int; zero bits give 0.
        return (getImpl().nextInt() >>> (32 - bitCount)) & (-bitCount >> 31);
    }

    @Override
    public int nextInt() {
        return getImpl().nextInt();
    }

    @Override
    public long nextLong() {
        return getImpl().nextLong();
    }

    @Override
    public double nextDouble() {
        return getImpl().nextDouble();
    }
}
