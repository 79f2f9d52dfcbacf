package com.galmero.gv_native.engine

/**
 * 带稳定错误码 [code] 的导出错误。
 */
class ExportError(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /** 无消息时回退为错误码。 */
    override val message: String get() = super.message ?: code

    companion object {
        /**
         * Builds the set of known codes once, when the companion is first
         * initialized.
         */
        init {
            // 已知错误码
            setOf(
                "PLAN", "ASSET", "DECODE", "ENCODE", "RENDER", "HDR", "RESOURCE",
                "UNSUPPORTED", "CANCELLED", "NO_SPACE", "BUSY", "PERMISSION", "PLAYER", "UNKNOWN",
            )
        }
    }
}
