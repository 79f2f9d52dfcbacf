/*
 * Compares two objects against a reference date fixed at construction; the kind decides whether
 * both are cast to UpcomingItem or to WeightCat, and passing the other type throws
 * ClassCastException.
 */
package app.widget;

import java.util.Comparator;

/**
 * Kind 0 orders schedule items: overdue first, then by day distance, then id.
 * Other kinds order weight entries: alerts first, then by alert drop, then name.
 */
public final class ScheduleComparator implements Comparator {
        public final int kind;
        public final long dateMillis;

        public ScheduleComparator(long dateMillis, int kind) {
            this.kind = kind;
            this.dateMillis = dateMillis;
        }

        @Override public int compare(Object o, Object o1) {
            switch (kind) {
                case 0: {
                    UpcomingItem a = (UpcomingItem) o;
                    UpcomingItem b = (UpcomingItem) o1;
                    int da = WidgetData.daysBetween(dateMillis, a.dateMs);
                    int db = WidgetData.daysBetween(dateMillis, b.dateMs);
                    // An item is overdue when its day distance from the reference date is
                    // negative, e.g. da = -2 and db = 5 puts a first.
                    boolean ao = da < 0, bo = db < 0;
                    if (ao != bo) return ao ? -1 : 1;   // overdue first
                    // Plain difference, e.g. 3 and 7 give -4 so the nearer date leads; for two
                    // overdue items -5 and -1 also give -4, so the longer-overdue one sorts first.
                    if (da != db) return da - db;
                    return a.id.compareTo(b.id);        // tie-break by id
                }
                default: {
                    WeightCat a = (WeightCat) o;
                    WeightCat b = (WeightCat) o1;
                    // Rank: urgent alert 0, other alert 1, no alert and not weighed on the date 2,
                    // weighed on the date 3, so cats already weighed sort last.
                    int ra = a.alert != null
                            ? (a.alert.isUrgent() ? 0 : 1)
                            : (a.isWeighedOn(dateMillis) ? 3 : 2);
                    int rb = b.alert != null
                            ? (b.alert.isUrgent() ? 0 : 1)
                            : (b.isWeighedOn(dateMillis) ? 3 : 2);
                    if (ra != rb) return ra - rb;
                    if (a.getAlertDropGrams() == b.getAlertDropGrams())
                        return a.name.compareTo(b.name);
                    // The larger drop sorts first; equal drops fall back to name order.
                    return a.getAlertDropGrams() > b.getAlertDropGrams() ? -1 : 1;
                }
            }
        }
    }
