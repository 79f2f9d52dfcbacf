/*
 * An immutable holder for one medium-layout row, compared by value so it can serve as a map key or
 * a set member.
 */
package app.widget;

/** One row of the medium todo layout: container, tile, icon, title, status and date. */
public final class TodoRow {
    /**
     * All six fields are ints compared by value, so two rows holding the same ints are equal and
     * hash alike wherever they were built.
     */
    public final int container, tile, icon, title, status, date;
    /**
     * Arguments must follow the field order; with six int parameters, a swapped pair still
     * compiles.
     */
    public TodoRow(int container, int tile, int icon, int title, int status, int date) {
        this.container = container; this.tile = tile; this.icon = icon;
        this.title = title; this.status = status; this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut first; instanceof below also rejects null.
        if (this == o) return true;
        if (!(o instanceof TodoRow)) return false;
        TodoRow other = (TodoRow) o;
        return container == other.container && tile == other.tile && icon == other.icon
                && title == other.title && status == other.status && date == other.date;
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with multiplier 31. Any field added here must
        // also go into equals and toString.
        int result = Integer.hashCode(container);
        // Example: container 1 with every other field 0 gives 31^5 = 28629151; every field 1 gives
        // 29583456.
        result = result * 31 + Integer.hashCode(tile);
        result = result * 31 + Integer.hashCode(icon);
        result = result * 31 + Integer.hashCode(title);
        result = result * 31 + Integer.hashCode(status);
        result = result * 31 + Integer.hashCode(date);
        return result;
    }

    @Override
    public String toString() {
        // The printed prefix is Row( and the fields follow in declaration order.
        return "Row(container=" + container + ", tile=" + tile + ", icon=" + icon + ", title=" + title
                + ", status=" + status + ", date=" + date + ')';
    }
}
