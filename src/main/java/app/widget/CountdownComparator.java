/*
 * Sorts BreedingPlan items by countdownDay ascending; equal days compare as 0, so a stable sort
 * keeps them in their original order.
 */
package app.widget;

import java.util.Comparator;

/** Ascending order by countdown day. */
public final class CountdownComparator implements Comparator<BreedingPlan> {
        public final int kind;
        public CountdownComparator(int kind) { this.kind = kind; }
        /**
         * Every kind orders identically, so kind has no effect. Long.compare avoids the overflow
         * that subtracting two longs could cause.
         */
        @Override public int compare(BreedingPlan a, BreedingPlan b) {
            switch (kind) {
                // Example: days 3 and -1 give a positive result, so the plan at -1 sorts first.
                case 0: return Long.compare(a.countdownDay, b.countdownDay);
                case 1: return Long.compare(a.countdownDay, b.countdownDay);
                default: return Long.compare(a.countdownDay, b.countdownDay);
            }
        }
    }
