/*
 * Turns a job's (value, error) completion into one of two outcomes chosen by kind. Kind 0 posts a
 * job.done or job.error event, keyed by the job id, to a JobPlugin. Any other kind forwards the
 * String result and error to a callback at most once, guarded by a BooleanRef.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.findExportError
import kotlin.jvm.internal.Ref

internal class JobResultHandler(
    /** 0 = 把任务结果作为 job.done / job.error 事件发给 [JobPlugin]；其他 = 一次性回调（target 是触发标记，payload 是回调）。 */
    val kind: Int,
    private val target: Any,
    private val payload: Any,
) : (Any?, Throwable?) -> Unit {
    override fun invoke(value: Any?, error: Throwable?) {
        when (kind) {
                0 -> {
                    val result = value as Map<*, *>?
                    val plugin = target as JobPlugin
                    val jobId = payload as String
                    // A null error means success; the result map, possibly null, goes out
                    // unchanged.
                    if (error == null) {
                        plugin.postEvent(
                            mapOf(
                                "type" to "job.done",
                                "id" to jobId,
                                "result" to result,
                            ),
                        )
                    } else {
                        // When findExportError yields nothing, the code becomes UNKNOWN. The
                        // message falls back to the error's own message and then to a fixed text.
                        val code = findExportError(error)
                        plugin.postEvent(
                            mapOf(
                                "type" to "job.error",
                                "id" to jobId,
                                "code" to (code?.code ?: "UNKNOWN"),
                                "message" to (code?.message ?: error.message ?: "任务失败"),
                            ),
                        )
                    }
                }
                else -> {
                    val s = value as String?
                    val fired = target as Ref.BooleanRef
                    // If several handlers share one BooleanRef, only the first invoke among them
                    // reaches its callback; later calls do nothing.
                    if (!fired.element) {
                        fired.element = true
                        (payload as (String?, Throwable?) -> Unit).invoke(s, error)
                    }
                }
            }
    }
}
