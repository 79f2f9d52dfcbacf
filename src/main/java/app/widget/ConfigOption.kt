/*
 * Immutable choice shown on a widget's configuration screen, with optional description.
 */
package app.widget

/**
 * 组件配置界面中的一个可选项（值 + 标题 + 可选说明）。
 */
data class ConfigOption(
        val value: String,
        val title: String,
        val description: String?
) {
    override fun toString(): String {
        return "Option(value=" + value + ", title=" + title + ", desc=" + description + ")"
    }
}
