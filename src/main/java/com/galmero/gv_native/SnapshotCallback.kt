package com.galmero.gv_native

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import androidx.camera.core.processing.TaskRunnable
import app.render.FrameDrawnListener
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref

/** player.snapshot: reads the next drawn frame's pixels into a file and replies its path, once. */
class SnapshotCallback(
    private val player: PreviewPlayer,
    private val done: Ref.BooleanRef,
    private val timeout: Runnable,
    private val replyTo: ResultCallback,
) : FrameDrawnListener {
    /** 在 GL 线程上、帧缓冲还绑着时读出像素；压成 JPEG 写文件放到 seekExecutor，回复回主线程（只一次）。 */
    override fun onFrameDrawn(frameIndex: Int, width: Int, height: Int) {
        val buf = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        PreviewPlayer.seekExecutor.execute {
            try {
                val raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(buf.rewind()) }
                // GL 的行自下而上，翻成图片的自上而下。
                val image = Bitmap.createBitmap(raw, 0, 0, width, height, Matrix().apply { preScale(1f, -1f) }, false)
                val file = File(player.context.cacheDir, "gv_snap_${player.textureId}_$frameIndex.jpg")
                FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                raw.recycle()
                image.recycle()
                player.mainHandler.post {
                    player.mainHandler.removeCallbacks(timeout)
                    if (!done.element) {
                        done.element = true
                        replyTo(file.path, null)
                    }
                }
            } catch (e: Throwable) {
                player.mainHandler.post {
                    player.mainHandler.removeCallbacks(timeout)
                    TaskRunnable(done, replyTo, e, 16).run()
                }
            }
        }
    }
}
