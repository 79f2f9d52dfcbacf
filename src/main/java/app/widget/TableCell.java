/*
 * Immutable triple of ints for one table cell, compared and hashed by all three values, so equal
 * triples are interchangeable as set members or map keys.
 */
package app.widget;

/** One table cell: container, label and value. */
public final class TableCell {
    public final int container, label, value;
    public TableCell(int container, int label, int value) {
        this.container = container; this.label = label; this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TableCell)) return false;
        TableCell other = (TableCell) o;
        return container == other.container && label == other.label && value == other.value;
    }

    @Override
    public int hashCode() {
        // A 31-based fold in the order container, label, value, e.g. (1, 2, 3) gives (1*31+2)*31+3
        // = 1026.
        int result = Integer.hashCode(container);
        result = result * 31 + Integer.hashCode(label);
        result = result * 31 + Integer.hashCode(value);
        return result;
    }

    @Override
    public String toString() {
        return "Cell(container=" + container + ", label=" + label + ", value=" + value + ')';
    }
}
