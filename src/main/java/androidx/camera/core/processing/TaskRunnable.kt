/*
 * Runs one of six jobs chosen by kind, using three untyped arguments whose meaning depends on that
 * kind. The jobs are: an Alipay payment, a batch media-info lookup, finishing an audio recording,
 * two one-shot export error callbacks, and a channel error reply. The payment, lookup and
 * recording jobs hand their outcome to a handler as a posted runnable rather than replying
 * directly. The export jobs share a BooleanRef with their caller, so only the first job to see it
 * unset reports an error.
 */
package androidx.camera.core.processing

import app.plugins.AlipayPlugin
import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.FrameSource
import app.plugins.FailureResult
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import com.galmero.gv_native.AudioRecorder
import com.galmero.gv_native.ChannelResultRunnable
import com.galmero.gv_native.GvNativePlugin
import com.galmero.gv_native.JobPlugin
import com.galmero.gv_native.ResultCallback
import reply.ResultPost

class TaskRunnable : Runnable
{
	// Chooses the branch in run(); arg1 to arg3 are cast there to the types that branch expects,
	// so a mismatched argument fails with ClassCastException.
	@JvmField val kind: Int
	@JvmField val arg1: Any?
	@JvmField val arg2: Any?
	@JvmField val arg3: Any?

	// AlipayPlugin: 在后台线程发起支付
	constructor(activity: Activity, orderInfo: String, plugin: AlipayPlugin, result: MethodChannel.Result) {
		// The plugin parameter is not stored; the handler comes from AlipayPlugin.mainHandler.
		kind = 13; arg1=activity; arg2=orderInfo; arg3=result
	}

	// kind is stored as given. Values 13 to 18 have their own branch; any other value does nothing.
	constructor(arg1: Any?, arg2: Any?, arg3: Any?, kind: Int) {
		this.kind = kind; this.arg1=arg1; this.arg2=arg2; this.arg3=arg3
	}


	override fun run()
	{
		when(kind) {
			13-> { // 支付宝支付
				val activity = arg1 as Activity
				val orderInfo = arg2 as String
				val result = arg3 as MethodChannel.Result
				// Both success and failure are posted here, so the Result is answered by the
				// handler's thread, not inside run().
				val mainHandler = AlipayPlugin.mainHandler
				try
				{
					val payTask = PayTask(activity)
					val payResult = payTask.payV2(orderInfo, true)

					println("📊 [AlipayPlugin] 收到支付宝返回结果")
					println("   Result: $payResult")
					// The raw pay result is logged first, then converted by parseResult before it
					// is posted.
					val resultMap = AlipayPlugin.parseResult(payResult)
					mainHandler.post(ResultPost(result, resultMap))
				}
				catch (e: Exception)
				{
					println("❌ [AlipayPlugin] 支付异常: ${e.message}")
					e.printStackTrace()
					mainHandler.post(FailureResult(result, e))
				}
			}
			14-> {
				// 后台线程
				@Suppress("UNCHECKED_CAST")
				val ids = arg1 as List<String>
				val jobPlugin = arg2 as JobPlugin
				// Gives one entry per id, in input order. For example, ["12","abc"] calls
				// queryMediaInfo("12", 12) and gives {id=abc, kind=missing}.
				val results = ids.map { id ->
					val mediaId = id.toLongOrNull()
					if (mediaId == null) {
						mapOf("id" to id, "kind" to "missing")
					} else {
						try {
							jobPlugin.queryMediaInfo(id, mediaId)
						} catch (e: SecurityException) {
							mapOf("id" to id, "kind" to "missing", "code" to "PERMISSION")
						}
					}
				}
				// 上主线程回结果
				jobPlugin.handler.post(ChannelResultRunnable(results, arg3 as MethodChannel.Result))
			}
			15-> {
				// 后台线程
				val recorder = arg1 as AudioRecorder
				val plugin = arg2 as GvNativePlugin
				val mainHandler = plugin.mainHandler
				val result = arg3 as MethodChannel.Result
				try	{
					mainHandler.post(ResultPost(result, recorder.finish()))
				}
				catch(e: Throwable) {
					// replyError runs inside the posted lambda, so the error also reaches the
					// Result on the handler's thread.
					mainHandler.post { GvNativePlugin.replyError(result, e) }
				}
			}
			16-> {
				val flag = arg1 as Ref.BooleanRef
				// Setting the shared flag before invoking means later jobs holding the same flag
				// skip the callback.
				if (!flag.element) {
					flag.element = true
					(arg2 as ResultCallback).invoke(null, ExportError("RENDER", "截帧写不进文件:${(arg3 as Throwable).message}", null))
				}
			}
			17-> {
				val done = arg1 as Ref.BooleanRef
				val session = arg2 as FrameSource
				val replyTo = arg3 as ResultCallback
				if (!done.element) { done.element = true
					// The renderer is cleared before the callback, so the session no longer holds
					// it when the error is reported.
					session.renderer = null
					replyTo.invoke(null, ExportError("RENDER", "截不到这一帧", null))
				}
			}
			18-> {
				(arg1 as MethodChannel.Result?)?.error(arg2 as String, arg3 as String?, null)
			}
		}
	}
}
