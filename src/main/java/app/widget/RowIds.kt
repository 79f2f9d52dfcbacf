package app.widget

/** 行级 view id 集合 —— line 可为 null。*/
internal data class RowIds(
    val container: Int,
    val line: Int?,
    val avatar: Int,
    val name: Int,
    val subtitle: Int,
    val spark: Int,
    val weight: Int,
)
