/*
 * Keeps one shared CounterStats, created once when this class first initializes.
 */
package app.push;

import stats.CounterStats;

/** Counts of the modem keep-alive callback results. */
public final class KaStatsReporter {
    public static final CounterStats stats = new CounterStats();

    private KaStatsReporter() {
    }
}
