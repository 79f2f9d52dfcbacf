/*
 * Supplies the platform's random source: each call returns the calling thread's ThreadLocalRandom.
 */
package platform;

import java.util.concurrent.ThreadLocalRandom;

import app.random.PlatformRandom;

/** The platform's ThreadLocalRandom. */
public final class DefaultPlatformRandom extends PlatformRandom {
    @Override
    public java.util.Random getImpl() {
        return ThreadLocalRandom.current();
    }
}
