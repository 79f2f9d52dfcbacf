/*
 * Runs one of two callbacks chosen by kind. For kind 0 it takes the barcodes ML Kit found in a
 * camera frame and, in no-duplicates mode, drops a repeat result. It keeps only barcodes inside
 * the session's scan window, then either reports them directly or first turns the YUV frame into a
 * PNG: it converts the frame to an RGBA bitmap through the session's shared RenderScript
 * converter, whose reused buffer and allocations are guarded by locking on the converter, and
 * rotates it. For kind 1 it posts job progress events, at most one per 100 ms unless progress has
 * reached 1.0.
 */
package app.barcode

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.os.SystemClock
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.Type

import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.common.Barcode


import app.barcode.options.DetectionMode
import app.buffer.ByteBuffers
import com.galmero.gv_native.JobPlugin

import java.io.ByteArrayOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Behaviour is picked by kind: 0 handles a barcode frame, 1 throttles job progress; any other
 * value does nothing. What owner, subject and extra must hold depends on kind, and a mismatch
 * throws ClassCastException.
 */
class BarcodeFrameHandler(
	val owner: Any?,
	val subject: Any?,
	val extra: Any?,
	val kind: Int,
) : (Any?) -> Unit {
	override fun invoke(value: Any?) {
		when (kind) {
			0 -> {
				val entry = owner as ScanSession
				val imageProxy = subject as ImageProxy
				val image = extra as Image
				
				@Suppress("UNCHECKED_CAST")
				val barcodes = value as List<Barcode>
				
				// Values are sorted so the same codes in any order count as a repeat. An empty
				// result never replaces lastScanned, so a frame with no readable values does not
				// reset the check.
				if (entry.scanMode == DetectionMode.NO_DUPLICATES) {
					val sortedValues = barcodes.mapNotNull { it.rawValue }.sorted()
					if (sortedValues == entry.lastScanned) {
						return
					}
					if (sortedValues.isNotEmpty()) {
						entry.lastScanned = sortedValues
					}
				}
				
				// only collect barcodes in roi
				val kept = barcodes.map { barcode ->
					val roi = entry.scanWindow
					// collect barcode without roi
					if (roi == null) {
						return@map BarcodeUtils.toMap(barcode)
					}
					// A barcode without a bounding box cannot be tested against the window, so it
					// is dropped.
					val bounds = barcode.boundingBox ?: return@map null
					val ok = try {
						// The window holds fractions: x values are scaled by the proxy height and
						// y values by its width. For example, roi[0] = 0.1 with height 480 gives
						// left 48.
						val left = (roi[0] * imageProxy.height).roundToInt()
						val top = (roi[1] * imageProxy.width).roundToInt()
						val right = (roi[2] * imageProxy.height).roundToInt()
						val bottom = (roi[3] * imageProxy.width).roundToInt()
						val rect = Rect(left, top, right, bottom)
						rect.contains(bounds)
					} catch (e: IllegalArgumentException) {
						false
					}
					if (ok) {
						BarcodeUtils.toMap(barcode)
					} else {
						null
					}
				}.filterNotNull()
				
				// Nothing is reported when no barcode survives filtering.
				if (kept.isNotEmpty()) {
					
					// callback without images
					if (!entry.returnImage) {
						entry.callback(kept, null, null, null)
						return
					}
					
					// convert the YUV image to an RGB bitmap
					val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
					val converter = entry.converter
					// The converter's buffer, allocations and script are shared between frames, so
					// the whole fill-and-convert sequence holds its lock.
					synchronized(converter) {
						val width = image.width
						val height = image.height
						val yPlane = image.planes[0]
						val yBuffer = yPlane.buffer
						val yRowStride = yPlane.rowStride
						val yPixelStride = yPlane.pixelStride
						val chromaWidth = width / 2
						var chromaHeight = height / 2
						val uPlane = image.planes[1]
						val uBuffer = uPlane.buffer
						val uRowStride = uPlane.rowStride
						val uPixelStride = uPlane.pixelStride
						val vPlane = image.planes[2]
						var vBuffer = vPlane.buffer
						val vRowStride = vPlane.rowStride
						val vPixelStride = vPlane.pixelStride
						require(yPixelStride == 1) {
							"Pixel stride for Y plane must be 1 but got $yPixelStride instead."
						}
						require(uPixelStride == vPixelStride && uRowStride == vRowStride) {
							"U and V planes must have the same pixel and row strides but got pixel=$uPixelStride row=$uRowStride for U and pixel=$vPixelStride and row=$vRowStride for V"
						}
						require(uPixelStride == 1 || uPixelStride == 2) {
							"Supported pixel strides for U and V planes are 1 and 2"
						}
						// A chroma pixel stride of 1 means separate U and V planes; a stride of 2
						// means interleaved chroma, which is handled as NV21.
						val yuvFormat = if (uPixelStride == 1) ImageFormat.YUV_420_888 else ImageFormat.NV21
						// A 4:2:0 frame is full-size luma plus two quarter-size chroma planes. For
						// example, 640x480 needs 307200 + 153600 = 460800 bytes.
						val requiredSize = image.height * image.width * 3 / 2
						val current = converter.yuvBuffer
						// The previous buffer is reused only when it is large enough, writable and
						// direct; otherwise a new direct buffer is allocated.
						val yuvBuffer = if (current == null || current.capacity() < requiredSize || current.isReadOnly || !current.isDirect) {
							ByteBuffer.allocateDirect(requiredSize)
						} else {
							current
						}
						(yuvBuffer as Buffer).rewind()
						val ySize = width * height
						val chromaSize = chromaWidth * chromaHeight
						
						// copy the Y plane row by row when it is padded
						if (yRowStride > width) {
							require(yPixelStride == 1) { "use removePaddingCompact with pixelStride == 1" }
							(yuvBuffer as Buffer).position(0)
							for (row in 0 until height) {
								// Each row copies only width bytes, which skips the padding
								// between width and the row stride.
								yuvBuffer.put(ByteBuffers.subBuffer(yBuffer, row * yRowStride, width))
							}
						} else {
							(yuvBuffer as Buffer).position(0)
							yuvBuffer.put(yBuffer)
						}
						
						if (yuvFormat == ImageFormat.YUV_420_888) {
							// planar chroma: U plane followed by V plane
							if (uRowStride > chromaWidth) {
								require(uPixelStride == 1) { "use removePaddingCompact with pixelStride == 1" }
								(yuvBuffer as Buffer).position(ySize)
								for (row in 0 until chromaHeight) {
									yuvBuffer.put(ByteBuffers.subBuffer(uBuffer, row * uRowStride, chromaWidth))
								}
								val vStart = ySize + chromaSize
								require(vPixelStride == 1) { "use removePaddingCompact with pixelStride == 1" }
								(yuvBuffer as Buffer).position(vStart)
								for (row in 0 until chromaHeight) {
									yuvBuffer.put(ByteBuffers.subBuffer(vBuffer, row * vRowStride, chromaWidth))
								}
							} else {
								(yuvBuffer as Buffer).position(ySize)
								// Unpadded planes are copied whole, with U at ySize and V directly
								// after it.
								yuvBuffer.put(uBuffer)
								(yuvBuffer as Buffer).position(ySize + chromaSize)
								yuvBuffer.put(vBuffer)
							}
						} else {
							// interleaved chroma (NV21): V plane data followed by the last U byte
							val chromaRowWidth = chromaWidth * 2
							// With unpadded rows, the V buffer is copied whole, trimmed to
							// chromaHeight * rowStride - 1 bytes. The last byte of the U buffer is
							// then written into the final slot of the output.
							if (uRowStride <= chromaRowWidth) {
								(yuvBuffer as Buffer).position(ySize)
								val vLength = chromaHeight * vRowStride - 1
								if (vBuffer.capacity() > vLength) {
									vBuffer = ByteBuffers.subBuffer(vBuffer, 0, vLength)
								}
								yuvBuffer.put(vBuffer)
								val lastU = uBuffer.get(uBuffer.capacity() - 1)
								yuvBuffer.put(yuvBuffer.capacity() - 1, lastU)
							} else {
								require(uPixelStride == 2) { "use removePaddingNotCompact pixelStride == 2" }
								(yuvBuffer as Buffer).position(ySize)
								// With padded rows, all but the last chroma row are copied from
								// the V buffer in chromaRowWidth-byte slices. The last row is read
								// from the U buffer starting one byte before that row's offset.
								chromaHeight--
								for (row in 0 until chromaHeight) {
									yuvBuffer.put(ByteBuffers.subBuffer(vBuffer, row * uRowStride, chromaRowWidth))
								}
								yuvBuffer.put(ByteBuffers.subBuffer(uBuffer, chromaHeight * uRowStride - 1, chromaRowWidth))
							}
						}
						(yuvBuffer as Buffer).rewind()
						converter.yuvBuffer = yuvBuffer
						
						val input = converter.inputAllocation
						// Allocations are rebuilt only when the width, height, YUV format or
						// buffer size changes; otherwise the previous ones are reused.
						val reallocate = if (input != null && input.type.x == image.width) {
							if (input.type.y == image.height) {
								input.type.yuv != yuvFormat || converter.yuvBits!!.size != yuvBuffer.capacity()
							} else {
								true
							}
						} else {
							true
						}
						if (reallocate) {
							val renderScript = converter.renderScript
							val yuvType = Type.Builder(renderScript, Element.U8(renderScript)).setX(image.width)
								.setY(image.height).setYuvFormat(yuvFormat)
							converter.inputAllocation = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT)
							converter.yuvBits = ByteArray(yuvBuffer.capacity())
							val rgbaType = Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(image.width)
								.setY(image.height)
							converter.outputAllocation = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT)
						}
						// The buffer was rewound above, so get fills yuvBits from offset 0, and
						// that array is what copyFrom receives.
						yuvBuffer.get(converter.yuvBits!!)
						converter.inputAllocation!!.copyFrom(converter.yuvBits!!)
						converter.script.setInput(converter.inputAllocation!!)
						converter.script.forEach(converter.outputAllocation!!)
						converter.outputAllocation!!.copyTo(bitmap)
					}
					
					// rotate by the camera sensor orientation
					val rotation = entry.camera?.cameraInfo?.sensorRotationDegrees?.toFloat() ?: 90F
					val matrix = Matrix().also {
						it.postRotate(rotation)
					}
					val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
					
					// png bytes
					val stream = ByteArrayOutputStream()
					val format = Bitmap.CompressFormat.PNG
					val quality = 100
					// PNG is lossless, so the quality value has no effect on the output.
					rotated.compress(format, quality, stream)
					val bytes = stream.toByteArray()
					val width = rotated.width
					val height = rotated.height
					// Width and height are read before recycle, because the bitmap cannot be used
					// afterwards.
					rotated.recycle()
					
					entry.callback(kept, bytes, width, height)
				}
			}
			
			1 -> {
				val progress = value as Double
				val now = SystemClock.elapsedRealtime()
				// owner holds the time of the last emit and persists across calls, which is what
				// lets the throttle work between frames.
				val lastEmit = owner as Ref.LongRef
				// throttle progress events unless the job is complete
				if (now - lastEmit.element >= 100L || progress >= 1.0) {
					lastEmit.element = now
					// p is clamped to 0..1, so a reported 1.2 is sent as 1.0.
					val event = mapOf(
						"type" to "job.progress",
						"id" to (extra as String),
						"p" to progress.coerceIn(0.0, 1.0),
					)
					(subject as JobPlugin).postEvent(event)
				}
			}
			
		}
	}
}
