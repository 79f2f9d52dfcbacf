/*
 * Hands out run slots to registered jobs under one monitor. Callers change tasks or flags while
 * holding lock, then call updateRunning, which re-marks which jobs are active and wakes every
 * thread in awaitSlot. Waiters recheck on each wake-up or every 500 ms, returning once active and
 * throwing once cancelled.
 */
package com.galmero.gv_native.engine

object TaskScheduler {
    val lock = java.lang.Object()

    val tasks = LinkedHashMap<String, ScheduledJob>()

    val running = LinkedHashSet<ScheduledJob>()

    /** 同时处理的数量 */
    @Volatile
    var maxParallel = 2
    /** 正在导出的那条的 id：有值时后台任务不分配运行资格。 */
    var exportingId: String? = null

    /** 关心导出起止的对象（预览实例），由 [lock] 保护。 */
    val listeners = LinkedHashSet<ExportListener>()

    var enabled = true
    var submitCount = 0L

    /** 按并发上限、优先级（priority 0..2，小者先，同 submitJob 合并时取小）给未结束、未取消的任务分配运行资格并唤醒等待者；调用方须持有 [lock] */
    fun updateRunning() {
        // No slots are granted while exportingId is set or
        // scheduling is disabled.
        val granting = exportingId == null && enabled
        val desire = tasks.values
            .filter { !it.finished && !it.cancelled }
            .sortedWith(compareBy({ it.priority }, { !it.active }, { it.submitOrder }))
        val limit = if (granting) maxParallel.coerceAtLeast(1) else 0
        // Jobs past the limit lose active even while running, so they block at their next
        // awaitSlot.
        desire.forEachIndexed { i, e ->
            e.active = i < limit
        }
        lock.notifyAll()
    }

    /** 阻塞到任务获得运行资格为止；任务已取消则抛错 */
    fun awaitSlot(task: ScheduledJob) {
        synchronized(lock) {
            while (!task.cancelled) {
                if (task.active) return
                lock.wait(500L)
            }
            throw ExportError("CANCELLED", "任务取消了", null)
        }
    }
}
