/*
 * Immutable triple of ints for one timed row, compared and hashed by all three values, so equal
 * rows match in sets and maps.
 */
package app.widget;

/** One timed row: container, title and time. */
public final class TimedRow {
    public final int container, title, time;
    public TimedRow(int container, int title, int time) {
        this.container = container; this.title = title; this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimedRow)) return false;
        TimedRow other = (TimedRow) o;
        return container == other.container && title == other.title && time == other.time;
    }

    @Override
    public int hashCode() {
        // Field order matters: (1, 2, 3) gives 1026, while (1, 3, 2) gives (31+3)*31+2 = 1056.
        int result = Integer.hashCode(container);
        result = result * 31 + Integer.hashCode(title);
        result = result * 31 + Integer.hashCode(time);
        return result;
    }

    @Override
    public String toString() {
        return "Row(container=" + container + ", title=" + title + ", time=" + time + ')';
    }
}
