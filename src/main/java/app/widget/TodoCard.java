package app.widget;

/** One event card of the large todo layout. */
public final class TodoCard {
    /**
     * Public final fields, set once by the constructor and never changed afterwards.
     */
    public final int container, label, row, tile, icon, title, subtitle, status, date;
    /**
     * There are nine int parameters in field order. A swapped pair compiles silently and binds the
     * wrong field.
     */
    public TodoCard(int container, int label, int row, int tile, int icon,
                    int title, int subtitle, int status, int date) {
        this.container = container; this.label = label; this.row = row;
        this.tile = tile; this.icon = icon; this.title = title;
        this.subtitle = subtitle; this.status = status; this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut before the field-by-field comparison.
        if (this == o) return true;
        // instanceof also rejects null, and the class is final, so no subclass can make equality
        // one-sided.
        if (!(o instanceof TodoCard)) return false;
        TodoCard other = (TodoCard) o;
        // Two cards are equal only when all nine fields match.
        return container == other.container && label == other.label && row == other.row
                && tile == other.tile && icon == other.icon && title == other.title
                && subtitle == other.subtitle && status == other.status && date == other.date;
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with multiplier 31. A new field must be added to
        // equals, hashCode and toString together.
        int result = Integer.hashCode(container);
        // Integer.hashCode(x) is x itself, and the fold wraps silently on overflow, which hashing
        // tolerates: with every field 1, the sum of 31^8 down to 1 already exceeds the int range.
        result = result * 31 + Integer.hashCode(label);
        result = result * 31 + Integer.hashCode(row);
        result = result * 31 + Integer.hashCode(tile);
        result = result * 31 + Integer.hashCode(icon);
        result = result * 31 + Integer.hashCode(title);
        result = result * 31 + Integer.hashCode(subtitle);
        result = result * 31 + Integer.hashCode(status);
        result = result * 31 + Integer.hashCode(date);
        return result;
    }

    @Override
    public String toString() {
        // Intended for logs; the fields print in declaration order.
        return "TodoCard(container=" + container + ", label=" + label + ", row=" + row + ", tile=" + tile
                + ", icon=" + icon + ", title=" + title + ", subtitle=" + subtitle + ", status=" + status
                + ", date=" + date + ')';
    }
}
