/*
 * Gives each thread its own java.util.Random, created on that thread's first getImpl call.
 */
package app.random;

/** One java.util.Random per thread, for platforms whose ThreadLocalRandom is not to be used. */
public final class RandomSource extends PlatformRandom {
    /**
     * No locking is needed, since each thread only touches its own instance.
     */
    private final ThreadLocal<java.util.Random> perThread = ThreadLocal.withInitial(java.util.Random::new);

    @Override
    public java.util.Random getImpl() {
        return perThread.get();
    }
}
