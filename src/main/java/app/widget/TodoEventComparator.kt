/*
 * Each key is consulted only when all earlier keys tie; a missing resolvedTimestampMs counts as
 * Long.MAX_VALUE, and id settles any remaining tie.
 */
package app.widget

/**
 * Todo order: overdue first, then the nearest day, then the event time (untimed last), then id.
 */
class TodoEventComparator : Comparator<TodoEvent> {
    override fun compare(a: TodoEvent, b: TodoEvent): Int {
        if (a.isOverdue != b.isOverdue) return if (a.isOverdue) -1 else 1
        if (a.daysUntil != b.daysUntil) return a.daysUntil.compareTo(b.daysUntil)
        val ta = a.resolvedTimestampMs ?: Long.MAX_VALUE
        val tb = b.resolvedTimestampMs ?: Long.MAX_VALUE
        if (ta != tb) return ta.compareTo(tb)
        return a.id.compareTo(b.id)
    }
}
