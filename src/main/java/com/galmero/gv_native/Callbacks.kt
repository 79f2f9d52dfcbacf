/*
 * Names the function types that carry events, preview outcomes and recorder events, and the clock
 * a recorder polls for alignment.
 */
package com.galmero.gv_native

/** 发给 Dart 的事件（gv_native/events）。 */
typealias EventSink = (Map<String, Any?>) -> Unit

/** 预览请求的结果：状态或错误，只交付一次。 */
typealias PreviewCallback = (String?, Throwable?) -> Unit

/** 录音的事件出口。 */
typealias RecorderListener = (Map<String, Any?>) -> Unit

/** 录音对齐用的时钟：关联的预览此刻播到的毫秒数，取不到时为 null。 */
fun interface RecordClock {
    fun sourceTimeNow(): Double?
}
