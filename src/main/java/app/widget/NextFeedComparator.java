/*
 * Orders FeedingCat values by getMsUntilNext, measured from one fixed timeMillis, smallest first.
 */
package app.widget;

import java.util.Comparator;

/**
 * Feeding cats are ordered soonest next feeding first. Both kinds compare identically.
 */
public final class NextFeedComparator implements Comparator<FeedingCat> {
        public final int kind;
        /**
         * Reference instant passed to every getMsUntilNext call; it is set once, in the
         * constructor.
         */
        public final long timeMillis;
        public NextFeedComparator(long timeMillis, int kind) {
            this.kind = kind;
            this.timeMillis = timeMillis;
        }
        @Override public int compare(FeedingCat a, FeedingCat b) {
            switch (kind) {
                case 0: {
                    // Both cats are measured from the same timeMillis, so the order does not
                    // depend on when compare runs.
                    return Long.compare(a.getMsUntilNext(timeMillis),
                            b.getMsUntilNext(timeMillis));
                }
                default: {
                    // Example: 300000 and 1200000 ms remaining give a negative result, so the cat
                    // due in five minutes comes first.
                    return Long.compare(a.getMsUntilNext(timeMillis),
                            b.getMsUntilNext(timeMillis));
                }
            }
        }
    }
