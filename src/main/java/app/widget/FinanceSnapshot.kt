/*
 * Holds nullable finance figures; resolveNet prefers net, else income minus expense, else null.
 */
package app.widget

data class FinanceSnapshot(
    val income: Double?,
    val expense: Double?,
    val net: Double?,
    val syncedAtMs: Long?,
) {
    fun resolveNet(): Double? {
        if (net != null) return net
        if (income == null || expense == null) return null
        return income - expense
    }
}
