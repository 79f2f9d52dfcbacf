/*
 * Hands a prepared list of item maps to a Flutter MethodChannel result when run, either as a
 * success payload or, in mode 0, possibly as a PERMISSION error; the secondary constructor only
 * swaps argument order and fixes mode 0.
 */
package com.galmero.gv_native

import io.flutter.plugin.common.MethodChannel

// ─────────────────────────────────────────────────────────────────────────────
// MethodChannel 结果投递的 Runnable，按 kind 决定交回的内容：
// kind=0 时剥离各条的 "code" 字段后交回；若有 "code"="PERMISSION" 且全部是缺失项，则报权限错误。
// ─────────────────────────────────────────────────────────────────────────────

class ChannelResultRunnable(
  private val result: MethodChannel.Result,
  private val items: List<Map<String, Any?>>,
  private val kind: Int        // 0=剥离 code 后交回(可能报 PERMISSION)  其他=原样交回
) : Runnable {
  // kind 取 0
  constructor(items: List<Map<String, Any?>>, result: MethodChannel.Result) : this(result, items, 0)
  override fun run() {
    when (kind) {
      0 -> {
        // An empty list never errors, since any() is then false.
        if (items.any { it["code"] == "PERMISSION" } && items.all { it["kind"] == "missing" }) {
          result.error("PERMISSION", "没有读相册的权限", null)
          return
        }
        // 返回列表,code 字段已剥离
        result.success(items.map { it.toMutableMap().apply { remove("code") }.toMap() })
      }
      1 -> result.success(items)
      else -> result.success(items)
    }
  }
}
