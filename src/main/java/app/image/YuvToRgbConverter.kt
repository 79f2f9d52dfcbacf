/*
 * Holds RenderScript state for YUV-to-RGBA conversion; the context and intrinsic are built in the
 * constructor, while buffers and allocations start null for a caller to size and reuse per frame.
 */
package app.image

import android.content.Context
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import java.nio.ByteBuffer

/** YUV → RGBA through RenderScript's intrinsic; the buffers and allocations are kept for the next frame. */
class YuvToRgbConverter(context: Context) {
    val renderScript: RenderScript = RenderScript.create(context)
    val script: ScriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript))
    var yuvBuffer: ByteBuffer? = null
    var yuvBits: ByteArray? = null
    var inputAllocation: Allocation? = null
    var outputAllocation: Allocation? = null
}
