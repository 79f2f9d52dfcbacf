/*
 * checkCancelled blocks in TaskScheduler until the job is active, throwing if cancelled; report
 * forwards fractions to cb.
 */
package com.galmero.gv_native.engine

/** 编码进度回调与取消检查 */
class ProgressNotifier(val task: ScheduledJob, val cb: (Double) -> Unit) {
    fun checkCancelled() {
        TaskScheduler.awaitSlot(task)
    }

    fun report(frac: Double) {
        cb(frac)
    }
}
