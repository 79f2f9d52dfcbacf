/*
 * Immutable record of a widget id and its width and height in dp; equality needs all three to
 * match, so the same id at a new size counts as a different slot.
 */
package app.widget;

/** One placed widget slot with its size in dp. */
public final class WidgetSlot {
    public final int appWidgetId;
    public final int widthDp;
    public final int heightDp;
    public WidgetSlot(int appWidgetId, int widthDp, int heightDp) {
        this.appWidgetId = appWidgetId;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WidgetSlot)) return false;
        WidgetSlot other = (WidgetSlot) o;
        if (appWidgetId != other.appWidgetId) return false;
        if (widthDp != other.widthDp) return false;
        return heightDp == other.heightDp;
    }

    @Override
    public int hashCode() {
        // E.g. id 5 at 200 by 100 dp: (5*31+200)*31+100 = 11105.
        int result = Integer.hashCode(appWidgetId);
        result = result * 31 + Integer.hashCode(widthDp);
        result = result * 31 + Integer.hashCode(heightDp);
        return result;
    }

    @Override
    public String toString() {
        return "Slot(appWidgetId=" + appWidgetId + ", widthDp=" + widthDp + ", heightDp=" + heightDp + ')';
    }
}
