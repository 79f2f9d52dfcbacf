package app.widget

/**
 * 即将到来事项中一行所用的各视图 id
 */
data class UpRow(
    val container: Int,
    val line: Int?,
    val tile: Int,
    val icon: Int,
    val seal: Int,
    val title: Int,
    val days: Int,
    val date: Int
)
