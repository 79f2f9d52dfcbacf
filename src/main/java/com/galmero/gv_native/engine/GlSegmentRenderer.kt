/*
 * Draws one output frame. Each segment bound to the frame is painted into its own w×h canvas. The
 * canvases are then merged by a transition or copied onto a composite canvas, image layers are
 * blended over it, and a last pass flips the result into the caller's framebuffer. drawSegment
 * takes pictures from photo() or video(), reshapes them with oriented() and places them with
 * motion(). Decoders, pending decoder futures, textures, canvases and programs all live in the
 * shared TextureCache, so later renderers on the same cache reuse them. warmUp must run before a
 * video segment is drawn, because decoder() only collects what warmUp scheduled.
 */
package com.galmero.gv_native.engine

import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import androidx.media3.common.VideoFrameProcessingException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutionException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 逐帧合成器：取该帧绑定的各段画面，经 ShaderPrograms 各道处理、按 Presets 做转场、
 * 按 KeyframeInterpolator / LayerState / Motion 叠图层，画进 [fbo]。
 */
class GlSegmentRenderer(val source: FrameSource, val cache: TextureCache, val ownsTextures: Boolean) {
    private val plan = source.plan
    /**
     * All four shared canvases, every composite viewport and the pixel coordinates given to
     * drawRect and the reveal pass use this scaled size.
     */
    private val w = plan.scaledWidth
    private val h = plan.scaledHeight
    /**
     * Frames turn into milliseconds as frame * 1000 / fps; at 30 fps, frame 45 is 1500 ms.
     */
    private val fps = plan.output.fps
    /**
     * index supplies the per-frame bindings and each segment's start, end, length and overlap in
     * frames.
     */
    private val index = source.frameMap
    /**
     * 两段画面各一张、合成一张、模糊周转一张。引擎内的纹理都以第 0 行为画面顶行（位图上传、OES 一道都如此），
     * 合成好后经 flipY 一道翻成 GL 的自下而上画进 fbo。
     */
    private var targets: Array<ExportTarget>?
        @Suppress("UNCHECKED_CAST") get() = cache.surfaces["targets"] as Array<ExportTarget>?
        set(value) { if (value == null) cache.surfaces.remove("targets") else cache.surfaces["targets"] = value }
    /** 视频与裁切转向各段的中间纹理；画布都存在 [cache] 里，同一播放器换计划后的渲染器接着用。 */
    @Suppress("UNCHECKED_CAST")
    private val videoTargets = cache.surfaces.getOrPut("videoTargets") { HashMap<Int, ExportTarget>() } as HashMap<Int, ExportTarget>

    init {
        // 共用缓存里的解码器与照片纹理按段号存：计划的段变了（布局键不同）就作废。
        val key = LayerUtils.cacheKey(plan)
        // Every renderer on this cache shares the key stored under "plan", so only the first
        // renderer after a layout change tears down; later ones find it equal and keep everything.
        if (cache.surfaces["plan"] != key) {
            // Decoders and photo textures are keyed by segment number, and the same number can
            // name a different segment under another layout, so they cannot be reused.
            cache.decoders.values.forEach { VideoSegmentSource.stopAndRelease(it) }
            cache.decoders.clear()
            // Futures still in flight are not waited on; each is handed back to the shared
            // executor wrapped in an ActionRunnable.
            cache.pendingDecoders.values.forEach { TextureCache.executor.execute(app.cache.callback.ActionRunnable(it, 27)) }
            cache.pendingDecoders.clear()
            // Only photo: entries go, each subtracting width * height * 4 from the byte total;
            // lut: and layer: textures are keyed by file path and stay valid across layouts.
            cache.texCache.keys.filter { it.startsWith("photo:") }.forEach { k ->
                cache.texCache.remove(k)?.let { GLES20.glDeleteTextures(1, intArrayOf(it.texId), 0); cache.texCacheBytes -= it.width.toLong() * it.height * 4 }
            }
            cache.surfaces["plan"] = key
        }
    }

    /**
     * The ShaderPrograms are built once per cache and stored there, so every later renderer on it
     * reuses the same instance.
     */
    private fun programs(): ShaderPrograms = cache.programs ?: ShaderPrograms().also { cache.programs = it }

    @Throws(ExportError::class, VideoFrameProcessingException::class)
    fun renderTimed(frame: Int, fbo: Int) {
        val p = programs()
        // The four canvases are reused while their size matches. Checking t[0] is enough because
        // all four are always created together at w×h. On a size change the old ones are released
        // and the new array is stored back into the cache.
        val t = targets?.takeIf { it[0].width == w && it[0].height == h }
            ?: Array(4) { ExportTarget(w, h, GLES20.GL_LINEAR) }.also { targets?.forEach(ExportTarget::release); targets = it }
        // Each binding is (segment, local frame), with the local frame counting from that
        // segment's own start.
        val bindings = index.bindingsAt(frame)
        // warmUp runs before any drawing, so every bound video segment already has a ready or
        // pending decoder when video() asks for it.
        warmUp(frame)
        // The VAO is bound once; every pass below draws the same four-vertex triangle strip.
        GLES30.glBindVertexArray(p.vao)
        // The k-th binding paints into t[k]: during a transition the outgoing segment ends in t[0]
        // and the incoming one in t[1].
        bindings.forEachIndexed { k, (seg, local) -> drawSegment(seg, local, t, k, p) }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t[2].framebuffer)
        GLES20.glViewport(0, 0, w, h)
        // Two bindings mean an overlap, blended by transition(); one binding is copied over black;
        // a frame with no binding stays black.
        if (bindings.size >= 2) {
            transition(bindings[1].first, frame, t[0], t[1], p)
        } else {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            if (bindings.isNotEmpty()) drawRect(p, t[0].textureId, 0.0, 0.0, w.toDouble(), h.toDouble(), 1.0)
        }
        GLES20.glEnable(GLES20.GL_BLEND)
        // ONE, ONE_MINUS_SRC_ALPHA is the over operator for premultiplied colour, used for every
        // layer below.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Plan overlays and the badge are timed on the whole timeline (ms), while each segment's
        // own layers run on that segment's local time.
        val ms = frame * 1000.0 / fps
        for ((seg, local) in bindings) {
            // Sorting by z draws higher z later, so it lands on top; during a transition the
            // layers of both segments are drawn, the outgoing segment's first.
            plan.segments[seg].layers.filterIsInstance<GvLayerSpec>().sortedBy { it.z }.forEach { drawLayer(it, local * 1000.0 / fps, p) }
        }
        // Overlays come after all segment layers and the badge after the overlays, so the badge
        // always ends topmost.
        plan.overlays.sortedBy { it.z }.forEach { drawLayer(it, ms, p) }
        plan.badge?.let { drawLayer(it, ms, p) }
        // Blending is switched off so the flip pass replaces the caller's framebuffer contents
        // instead of blending into them.
        GLES20.glDisable(GLES20.GL_BLEND)
        val flip = (p.flipYPass as Lazy<*>).value as GlProgram
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        flip.use()
        flip.bindTexture(0, t[2].textureId, GLES20.GL_TEXTURE_2D, "uTex")
        GLES20.glUniform1i(flip.uniformLocation("uH"), h)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The callback is cleared before it is called, so each assigned callback is told about
        // exactly one drawn frame.
        source.renderer?.let { source.renderer = null; it.onFrameDrawn(frame, w, h) }
    }

    /** 段 [segment] 离第 [position] 帧的距离（帧），解码器按它排序。 */
    fun distanceToSegment(segment: Int, position: Int): Int = when {
        // Worked example with startFrames 100 and endFrames 160 (end exclusive): position 90 gives
        // 10, position 160 gives 1, position 130 gives 0.
        position < index.startFrames[segment] -> index.startFrames[segment] - position
        position >= index.endFrames[segment] -> position - index.endFrames[segment] + 1
        else -> 0
    }

    /**
     * 共用的缓存（预览）只在播放器挂起（stopped）或放掉（released）时清：它的 GL 上下文跟着没了，
     * 解码器也要让出来；否则画布、纹理与解码器留给同一播放器的下一个渲染器。
     */
    fun releaseAll() {
        // A renderer that owns its textures always frees them; one on a shared cache returns here
        // unless that cache is stopped or released.
        if (!ownsTextures && !cache.stopped && !cache.released) return
        targets?.forEach { it.release() }
        targets = null
        videoTargets.values.forEach { it.release() }
        videoTargets.clear()
        // Entries with texture id 0 are skipped, since 0 is never a texture name in GL.
        cache.texCache.values.forEach { if (it.texId != 0) GLES20.glDeleteTextures(1, intArrayOf(it.texId), 0) }
        cache.programs?.let { p ->
            p.items.forEach { GLES20.glDeleteProgram((it as GlProgram).programId) }
            GLES30.glDeleteVertexArrays(1, intArrayOf(p.vao), 0)
        }
        cache.release()
    }

    /** 一秒内要出场的视频段先在 TextureCache.executor 上建解码器；离得最远的超出 3 个就放掉。 */
    private fun warmUp(frame: Int) {
        for (seg in plan.segments.indices) {
            val spec = plan.segments[seg]
            // Only video segments with a path and a distance of at most fps frames, one second
            // either way, get a decoder built.
            if (spec.kind != "video" || spec.path == null || distanceToSegment(seg, frame) > fps) continue
            // A segment that already has a ready or pending decoder is skipped, so each decoder is
            // built once rather than on every frame.
            if (cache.decoders.containsKey(seg) || cache.pendingDecoders.containsKey(seg)) continue
            // A reversed segment decodes the reversed file listed for its id; a proxy is looked up
            // only when there is no reversed file.
            val rev = if (spec.reverse) plan.reversed[spec.id] else null
            val path = rev?.path ?: spec.path
            val proxy = if (rev == null) plan.findProxy(spec) else null
            // last is the segment's final local frame index, for example 89 for a 90-frame
            // segment.
            val last = index.lengthFrames[seg] - 1
            // A frozen segment only ever shows local frame 0, so it gets PlainClipBuilder instead
            // of FullClipBuilder.
            val builder: () -> Any = if (spec.freeze) {
                PlainClipBuilder(path, spec.inMs, spec, fps, seg, true, proxy)::invoke
            } else {
                FullClipBuilder(path, spec.inMs, spec, fps, last, seg, true, proxy, rev)::invoke
            }
            // The build runs on the shared executor; decoder() later takes the future out of
            // pendingDecoders and waits for it.
            cache.pendingDecoders[seg] = TextureCache.executor.submit(TimedLoadTask(builder, System.nanoTime(), FrameClock()))
        }
        // Ready and pending decoders are ranked against this frame by SegmentDistanceComparator,
        // built on this renderer.
        val live = (cache.decoders.keys + cache.pendingDecoders.keys).map { it as Int }.sortedWith(SegmentDistanceComparator(this, frame))
        // Everything past the nearest three is dropped: pending futures are handed off, ready
        // decoders are stopped, and that segment's video canvas is released. Segments bound to
        // this frame have distance 0, so they sort to the front.
        for (seg in live.drop(3)) {
            cache.pendingDecoders.remove(seg)?.let { TextureCache.executor.execute(app.cache.callback.ActionRunnable(it, 27)) }
            cache.decoders.remove(seg)?.let { VideoSegmentSource.stopAndRelease(it) }
            videoTargets.remove(seg)?.release()
        }
    }

    private fun decoder(seg: Int): VideoSegmentSource {
        cache.decoders[seg]?.let { return it }
        // A ready decoder wins. Otherwise the pending future is taken out, so it is consumed once.
        // With neither, the segment fails with a RENDER error.
        val future = cache.pendingDecoders.remove(seg) ?: throw ExportError("RENDER", "[seg $seg] 第 ${seg + 1} 段没有解码器")
        val src = try {
            // get() blocks the render thread until the builder finishes.
            future.get() as VideoSegmentSource
        } catch (e: ExecutionException) {
            // Unwrapping rethrows what the builder itself threw, such as an ExportError, instead
            // of the ExecutionException around it.
            throw e.cause ?: e
        }
        // Stored as ready so the next frame skips the future entirely.
        cache.decoders[seg] = src
        return src
    }

    /**
     * 一段画面：底色（卡片色或背景色），再按 fit/缩放/平移与出入场、相机动作画上图片或视频帧；
     * contain 且没给背景色时，先铺一层放大并模糊（bg.blur）的同一画面；有 LUT 时最后整段过一道 LUT。
     */
    private fun drawSegment(seg: Int, local: Int, t: Array<ExportTarget>, k: Int, p: ShaderPrograms) {
        val spec = plan.segments[seg]
        // Cards clear to their own colour; other kinds clear to the background colour, or black
        // when none is set. This colour is what shows around a contain-fitted picture.
        val color = if (spec.kind == "card") spec.cardRGB else spec.bg.color ?: Triple(0f, 0f, 0f)
        // In preview photo() can return null while the bitmap is still loading, so the frame shows
        // only the colour; a frozen video always asks for local frame 0.
        val picture: TextureEntry? = when (spec.kind) {
            "photo" -> photo(seg)
            "video" -> video(seg, if (spec.freeze) 0 else local, p)
            else -> null
        }
        val lut = spec.look?.lut?.let(::lut3d)
        // With a LUT the segment is first drawn into t[2], then the LUT pass writes it to t[k].
        // Borrowing t[2] works because composition into t[2] starts only after every segment is
        // drawn.
        val canvas = if (lut != null) t[2] else t[k]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, canvas.framebuffer)
        GLES20.glViewport(0, 0, w, h)
        GLES20.glClearColor(color.first, color.second, color.third, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (picture != null) {
            var pw = picture.width.toDouble()
            var ph = picture.height.toDouble()
            spec.crop?.let { pw *= it.w; ph *= it.h }
            // pw×ph becomes the size oriented() will output: a 1920×1080 picture cropped to w 0.5
            // is 960×1080, and a 90° orient swaps it to 1080×960.
            if (spec.orient != null && spec.orient.rot % 180 != 0) pw = ph.also { ph = pw }
            val tex = oriented(spec, picture, p)
            // cover is the smallest scale that fills the canvas: 1920×1080 into 1080×1920 gives
            // max(0.5625, 1.778) = 1.778.
            val cover = max(w / pw, h / ph)
            // The blurred fill uses the cover size, centred, so it always covers the canvas. It is
            // blurred in place with t[3] as scratch, at sigma blur * 4 pixels.
            if (spec.frame.fit == "contain" && spec.bg.color == null && spec.bg.blur > 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, canvas.framebuffer)
                drawRect(p, tex, (w - pw * cover) / 2, (h - ph * cover) / 2, pw * cover, ph * cover, 1.0)
                blur(canvas, t[3], spec.bg.blur * 4f, p)
            }
            // contain takes the smaller ratio so the whole picture fits, 0.5625 in the example
            // above; every other fit value uses cover.
            val fit = if (spec.frame.fit == "contain") min(w / pw, h / ph) else cover
            val motion = motion(spec, local * 1000.0 / fps)
            // The drawn size multiplies fit, the frame zoom and the animated motion scale.
            val dw = pw * fit * spec.frame.zoom * motion.scale
            val dh = ph * fit * spec.frame.zoom * motion.scale
            // Rebinding and resetting the viewport are needed because oriented() and blur() leave
            // other framebuffers bound and oriented() leaves its own viewport.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, canvas.framebuffer)
            GLES20.glViewport(0, 0, w, h)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            // frame.x and frame.y place the picture within the spare room: 0.5 centres, 0 aligns
            // left or top, 1 aligns right or bottom. With a 1080-wide canvas and a 1440-wide
            // picture, x 0.5 gives (1080 - 1440) * 0.5 = -180. motion.tx and ty shift by whole
            // canvas widths and heights.
            drawRect(p, tex, (w - dw) * spec.frame.x + motion.tx * w, (h - dh) * spec.frame.y + motion.ty * h, dw, dh, motion.alpha)
            GLES20.glDisable(GLES20.GL_BLEND)
        }
        if (lut != null) {
            val prog = (p.lutPass as Lazy<*>).value as GlProgram
            // The LUT pass reads the staged picture in t[2] and writes the graded result into the
            // segment's own canvas t[k], with the 3D LUT on texture unit 1.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t[k].framebuffer)
            prog.use()
            prog.bindTexture(0, canvas.textureId, GLES20.GL_TEXTURE_2D, "uTex")
            prog.bindTexture(1, lut, GLES30.GL_TEXTURE_3D, "uLut")
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }
    }

    /** 两道高斯模糊（横经 [scratch]、竖回 [target]），sigma 以像素计。 */
    private fun blur(target: ExportTarget, scratch: ExportTarget, sigma: Float, p: ShaderPrograms) {
        val prog = p.blurProgram()
        prog.use()
        GLES20.glUniform1f(prog.uniformLocation("uSigma"), sigma)
        // Radius is three sigma clamped to 1..64: sigma 20 gives 60, and sigma 32 gives 96, cut to
        // 64.
        GLES20.glUniform1i(prog.uniformLocation("uRadius"), (sigma * 3).toInt().coerceIn(1, 64))
        // uClamp keeps samples inside the w×h canvas.
        GLES30.glUniform4i(prog.uniformLocation("uClamp"), 0, 0, w, h)
        // uDir is (1, 0) on the first pass and (0, 1) on the second; afterwards scratch holds
        // throwaway data.
        for ((from, to, dir) in listOf(Triple(target, scratch, 0), Triple(scratch, target, 1))) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, to.framebuffer)
            prog.bindTexture(0, from.textureId, GLES20.GL_TEXTURE_2D, "uTex")
            GLES20.glUniform2i(prog.uniformLocation("uDir"), 1 - dir, dir)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }
    }

    /** .cube 文件（LUT_3D_SIZE 33，红变化最快）读成 3D 纹理，按路径缓存；格数不对报 ASSET。 */
    private fun lut3d(path: String): Int {
        // A cached LUT returns before the file is read.
        cache.texCache["lut:$path"]?.let { return it.texId }
        // Blank lines and # comment lines are dropped before parsing.
        val rows = File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // A missing or non-integer LUT_3D_SIZE yields null and fails the size check below.
        val size = rows.firstOrNull { it.startsWith("LUT_3D_SIZE") }?.substringAfter("LUT_3D_SIZE")?.trim()?.toIntOrNull()
        // Data rows are those starting with a digit, '-' or '.', so keyword lines such as
        // LUT_3D_SIZE or TITLE are left out; each row splits on whitespace into floats.
        val values = rows.filter { it[0].isDigit() || it[0] == '-' || it[0] == '.' }.flatMap { row -> row.split(Regex("\\s+")).map { it.toFloat() } }
        // Only 33 entries per axis are accepted, which is 33 * 33 * 33 * 3 = 107811 floats.
        if (size != 33 || values.size != 33 * 33 * 33 * 3) throw ExportError("ASSET", "LUT 不是 33 格的 .cube:${File(path).name}")
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, ids[0])
        // Nearest filtering returns single grid texels with no hardware blending between them.
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        // The GL bindings read from a direct, native-order buffer; position(0) rewinds it after
        // put so the upload starts at the first float.
        val data = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(values.toFloatArray()).position(0)
        // glTexImage3D lays data out x fastest, then y, then z, so red indexes the first axis,
        // green the second and blue the third.
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGB32F, 33, 33, 33, 0, GLES20.GL_RGB, GLES20.GL_FLOAT, data)
        // The entry is cached under lut:path, which init never removes, so the file is read once
        // per cache.
        cache.cacheTexture("lut:$path", TextureEntry(ids[0], 33, 33 * 33))
        return ids[0]
    }

    /** 裁切与转向（orient/crop）走 cropRotate 一道，没有就原样。 */
    private fun oriented(spec: GvSegmentSpec, picture: TextureEntry, p: ShaderPrograms): Int {
        val crop = spec.crop
        val orient = spec.orient
        // Without crop or orient the picture texture is used as it is, with no extra pass.
        if (crop == null && orient == null) return picture.texId
        val cw = picture.width * (crop?.w ?: 1.0)
        val ch = picture.height * (crop?.h ?: 1.0)
        val rot = orient?.rot ?: 0
        // Example: a 1920×1080 texture cropped to w 0.5 gives cw 960 and ch 1080; rot 90 makes the
        // output 1080×960. Sizes never drop below 1.
        val ow = (if (rot % 180 != 0) ch else cw).toInt().coerceAtLeast(1)
        val oh = (if (rot % 180 != 0) cw else ch).toInt().coerceAtLeast(1)
        // The key is -1 - spec.index, so index 0 uses -1 and index 2 uses -3, apart from the video
        // canvases keyed by segment number. A target of the wrong size is replaced and the old one
        // released.
        val out = videoTargets[-1 - spec.index]?.takeIf { it.width == ow && it.height == oh }
            ?: ExportTarget(ow, oh, GLES20.GL_LINEAR).also { videoTargets.put(-1 - spec.index, it)?.release() }
        val prog = p.cropRotateProgram()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.framebuffer)
        GLES20.glViewport(0, 0, ow, oh)
        prog.use()
        prog.bindTexture(0, picture.texId, GLES20.GL_TEXTURE_2D, "uTex")
        GLES20.glUniform2i(prog.uniformLocation("uSrcSize"), picture.width, picture.height)
        // The crop origin is given in source pixels: x 0.25 of a 1920-wide picture starts at
        // column 480.
        GLES20.glUniform4f(prog.uniformLocation("uCrop"), (picture.width * (crop?.x ?: 0.0)).toFloat(),
            (picture.height * (crop?.y ?: 0.0)).toFloat(), cw.toFloat(), ch.toFloat())
        GLES20.glUniform1i(prog.uniformLocation("uRot"), rot)
        GLES20.glUniform1i(prog.uniformLocation("uFlip"), if (orient?.flip == true) 1 else 0)
        GLES20.glUniform2f(prog.uniformLocation("uOut"), ow.toFloat(), oh.toFloat())
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The returned texture is ow×oh, matching the pw×ph that drawSegment computed.
        return out.textureId
    }

    /** 照片：PhotoLoader 解出的位图传成纹理（同时最多留 3 张，离得远的先放）。 */
    private fun photo(seg: Int): TextureEntry? {
        val key = "photo:$seg"
        // A texture already uploaded for this segment is reused until init or releaseAll drops it.
        cache.texCache[key]?.let { return it }
        val loader = source.photoLoader
        synchronized(loader.lock) {
            // At most three bitmaps count against the loader, cached plus pending. When this
            // segment has none and the limit is reached, the cached bitmap farthest from this
            // segment's start is recycled. Pending requests are never evicted here.
            if (!loader.cache.containsKey(seg) && loader.cache.size + loader.pending.size >= 3) {
                loader.cache.keys.map { it as Int }.maxByOrNull { distanceToSegment(it, index.startFrames[seg]) }
                    ?.let { (loader.cache.remove(it) as android.graphics.Bitmap).recycle() }
            }
        }
        loader.requestPhoto(seg)
        // 导出要每一帧都对，等照片解完；预览先空着。
        var bitmap = synchronized(loader.lock) { loader.cache[seg] } as android.graphics.Bitmap?
        while (bitmap == null && !source.useCache && synchronized(loader.lock) { loader.pending.contains(seg) }) {
            Thread.sleep(5)
            bitmap = synchronized(loader.lock) { loader.cache[seg] } as android.graphics.Bitmap?
        }
        // Null means preview with the bitmap not ready yet, or a request that ended without one;
        // the segment then shows only its colour.
        bitmap ?: return null
        // 传成纹理后位图不再留着，腾出 PhotoLoader 的名额。
        synchronized(loader.lock) { loader.cache.remove(seg) }
        // The bitmap is uploaded, recycled, and the texture cached under photo:seg, so the loader
        // is asked again only after that entry is dropped.
        return TextureEntry(MediaUtils.uploadTexture(bitmap, GLES20.GL_LINEAR), bitmap.width, bitmap.height)
            .also { bitmap.recycle(); cache.cacheTexture(key, it) }
    }

    /** 视频：解到该帧，OES（HDR 先转 SDR）按转向画进这一段的纹理。 */
    private fun video(seg: Int, local: Int, p: ShaderPrograms): TextureEntry {
        val src = decoder(seg)
        src.advanceToFrame(local, if (source.useCache) 40_000_000L else 0L, true)
        val oes = src.attachTexture()
        val rot = src.rotation
        // A 90° or 270° rotation swaps the coded width and height: 1920×1080 becomes 1080×1920.
        val ow = if (rot % 180 != 0) src.height else src.width
        val oh = if (rot % 180 != 0) src.width else src.height
        // The canvas for this segment is kept across frames and replaced only when its size
        // changes.
        val out = videoTargets[seg]?.takeIf { it.width == ow && it.height == oh }
            ?: ExportTarget(ow, oh, GLES20.GL_LINEAR).also { videoTargets.put(seg, it)?.release() }
        // A nonzero colorMode selects the HDR-to-SDR program and also sets its transfer, peak
        // luminance and gamut uniforms below.
        val prog = ((if (src.colorMode != 0) p.hdrToSdrPass else p.oesRotatePass) as Lazy<*>).value as GlProgram
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.framebuffer)
        GLES20.glViewport(0, 0, ow, oh)
        prog.use()
        prog.bindTexture(0, oes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, "uTex")
        prog.setTexMatrix(src.texMatrix)
        GLES20.glUniform2f(prog.uniformLocation("uCoded"), src.width.toFloat(), src.height.toFloat())
        GLES20.glUniform1i(prog.uniformLocation("uRot"), rot)
        if (src.colorMode != 0) {
            GLES20.glUniform1i(prog.uniformLocation("uTransfer"), src.colorMode)
            GLES20.glUniform1f(prog.uniformLocation("uPeak"), src.maxLuminance)
            // Without a gamut matrix the identity is used, leaving primaries unchanged.
            prog.setUniformMatrix3("uGamut", src.colorMatrix ?: floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f))
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The returned size is the rotated one, so drawSegment measures the upright picture.
        return TextureEntry(out.textureId, ow, oh)
    }

    /** 出入场（fade / zoom / slide）与相机动作（push / pull / left / right）在段内 [ms] 时的画面动作。 */
    private fun motion(spec: GvSegmentSpec, ms: Double): Motion {
        var scale = 1.0
        var tx = 0.0
        var ty = 0.0
        var alpha = 1.0
        // Each named effect folds one progress value q into the running values: zoom_in at q 0.5
        // multiplies scale by 0.9, and slide_l at q 0.25 adds 0.75 canvas widths.
        fun apply(type: String, q: Double) {
            when (type) {
                "fade" -> alpha *= q
                "zoom_in" -> scale *= 0.8 + 0.2 * q
                "zoom_out" -> scale *= 1.2 - 0.2 * q
                "slide_l" -> tx += 1 - q
                "slide_r" -> tx -= 1 - q
                "slide_u" -> ty += 1 - q
                "slide_d" -> ty -= 1 - q
            }
        }
        // The in effect runs over its first dur ms, with q rising from 0 to 1; with dur 500, q is
        // 0.5 at 250 ms.
        spec.anim?.inAnim?.let { if (it.dur > 0 && ms < it.dur) apply(it.type, ms / it.dur) }
        // The out effect runs over the last dur ms, with q falling to 0: a 3000 ms segment with a
        // 500 ms fade has q 0.5 at 2750 ms, so alpha 0.5. In a short segment both effects can
        // apply and they stack.
        spec.anim?.outAnim?.let { if (it.dur > 0 && ms > spec.dur - it.dur) apply(it.type, (spec.dur - ms) / it.dur) }
        spec.anim?.cam?.let {
            // Camera motion spans the whole segment: push with k 0.1 grows scale from 1 to 1.1,
            // and left moves tx from 0 to -0.1.
            val q = (ms / spec.dur).coerceIn(0.0, 1.0)
            when (it.type) {
                "push" -> scale *= 1 + it.k * q
                "pull" -> scale *= 1 + it.k * (1 - q)
                "left" -> tx -= it.k * q
                "right" -> tx += it.k * q
            }
        }
        return Motion(scale, tx, ty, alpha)
    }

    /** 转场：Presets.transitions 各名对到 FRAGMENT_TRANSITION 的 uType 0–7，进度按重叠帧算。 */
    private fun transition(incoming: Int, frame: Int, a: ExportTarget, b: ExportTarget, p: ShaderPrograms) {
        // span is the overlap in frames before the incoming segment, at least 1 so that a zero
        // overlap cannot divide by zero.
        val span = max(1, index.overlaps[incoming - 1])
        // The half-frame offset samples each frame's midpoint: with span 15, the first overlap
        // frame gives 0.5 / 15 ≈ 0.033 and the fifteenth gives 14.5 / 15 ≈ 0.967.
        val q = ((frame - index.startFrames[incoming] + 0.5) / span).coerceIn(0.0, 1.0)
        // Transition i sits between segments i and i + 1, hence incoming - 1.
        val type = plan.transitions[incoming - 1].type
        val prog = (p.transitionPass as Lazy<*>).value as GlProgram
        prog.use()
        prog.bindTexture(0, a.textureId, GLES20.GL_TEXTURE_2D, "uA")
        prog.bindTexture(1, b.textureId, GLES20.GL_TEXTURE_2D, "uB")
        GLES20.glUniform2i(prog.uniformLocation("uSize"), w, h)
        // Names not listed below, such as cut, keep uType 0 and z 0.
        var uType = 0
        // For the wipes and slides z is a pixel offset: at q 0.25 on a 1080-wide canvas, wipeleft
        // gives 810, slideleft -810 and slideright 810. circleopen's radius uZr is half the
        // diagonal, about 1101 for 1080×1920.
        var z = 0
        when (type) {
            "fadeblack", "fadewhite" -> {
                uType = 1
                val c = if (type == "fadewhite") 1f else 0f
                GLES20.glUniform3f(prog.uniformLocation("uBgCol"), c, c, c)
                // Each weight triple sums to 1. The first weight falls from 1 to 0 over the first
                // half while the third rises; then the second rises while the third falls. At q
                // 0.25 the triple is (0.5, 0, 0.5).
                if (q < 0.5) GLES20.glUniform3f(prog.uniformLocation("uW"), (1 - 2 * q).toFloat(), 0f, (2 * q).toFloat())
                else GLES20.glUniform3f(prog.uniformLocation("uW"), 0f, (2 * q - 1).toFloat(), (2 - 2 * q).toFloat())
            }
            "wipeleft" -> { uType = 2; z = (w * (1 - q)).toInt() }
            "wiperight" -> { uType = 3; z = (w * q).toInt() }
            "slideleft" -> { uType = 4; z = -(w * (1 - q)).toInt() }
            "slideright" -> { uType = 4; z = (w * (1 - q)).toInt() }
            "slideup" -> { uType = 5; z = -(h * (1 - q)).toInt() }
            "slidedown" -> { uType = 5; z = (h * (1 - q)).toInt() }
            "circleopen" -> { uType = 6; GLES20.glUniform1f(prog.uniformLocation("uZr"), (sqrt((w * w + h * h).toDouble()) / 2).toFloat()) }
            "zoomin" -> {
                uType = 7
                // As q goes from 0 to 1, uZf shrinks from 1 to 0.5 and uS from 1 to 0.
                GLES20.glUniform1f(prog.uniformLocation("uZf"), (1 - 0.5 * q).toFloat())
                GLES20.glUniform1f(prog.uniformLocation("uS"), (1 - q).toFloat())
            }
        }
        GLES20.glUniform1i(prog.uniformLocation("uType"), uType)
        // uP is the remaining progress, 1 - q.
        GLES20.glUniform1f(prog.uniformLocation("uP"), (1 - q).toFloat())
        GLES20.glUniform1i(prog.uniformLocation("uZ"), z)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /** 一张纹理画到 (x, y, w, h)（像素，第 0 行为顶）。 */
    private fun drawRect(p: ShaderPrograms, tex: Int, x: Double, y: Double, dw: Double, dh: Double, alpha: Double) {
        val prog = (p.rectAlphaPass as Lazy<*>).value as GlProgram
        prog.use()
        prog.bindTexture(0, tex, GLES20.GL_TEXTURE_2D, "uTex")
        GLES20.glUniform4f(prog.uniformLocation("uRect"), x.toFloat(), y.toFloat(), dw.toFloat(), dh.toFloat())
        GLES20.glUniform2f(prog.uniformLocation("uSize"), w.toFloat(), h.toFloat())
        // alpha multiplies the whole picture; drawSegment passes motion.alpha here.
        GLES20.glUniform1f(prog.uniformLocation("uAlpha"), alpha.toFloat())
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * 图层：在 [start, end) 内按淡入淡出、move/enter 位置与关键帧（alpha/dx/dy/scale/rot/reveal，
     * 循环段内按 loop 的轨道）画出；x/y/w/h 为画面比例，左上为原点；reveal 按 lines 逐行揭开。
     */
    private fun drawLayer(layer: GvLayerSpec, ms: Double, p: ShaderPrograms) {
        // player.hidden 藏起的图层（按 id）不画。
        if (ms < layer.start || ms >= layer.end || source.hiddenLayerIds.contains(layer.id)) return
        // Layer textures are decoded on the first visible frame and cached by path, so layers that
        // share a file share one texture. A file that cannot be decoded makes the layer skip
        // drawing.
        val tex = cache.texCache["layer:${layer.path}"] ?: run {
            val bitmap = MediaUtils.decodeBitmap(layer.path, BitmapFactory.Options()) ?: return
            TextureEntry(MediaUtils.uploadTexture(bitmap, GLES20.GL_LINEAR), bitmap.width, bitmap.height)
                .also { bitmap.recycle(); cache.cacheTexture("layer:${layer.path}", it) }
        }
        // t is the time since the layer started; keyframes are sampled on it, not on the timeline
        // ms.
        val t = ms - layer.start
        val loop = layer.anim?.loop
        // Inside the loop window [from, to) with a positive period, the loop's tracks replace the
        // main ones.
        @Suppress("UNCHECKED_CAST")
        val tracks: Map<String, List<EaseKey>> = if (loop != null && loop.period > 0 && t >= loop.from && t < loop.to) {
            loop.tracks as Map<String, List<EaseKey>>
        } else {
            layer.anim?.tracks ?: emptyMap()
        }
        // Inside the window the key time wraps by the period: with from 1000, period 800 and t
        // 2900, it is (2900 - 1000) % 800 = 300.
        val keyT = if (loop != null && loop.period > 0 && t >= loop.from && t < loop.to) (t - loop.from) % loop.period else t
        val state = LayerState(
            KeyframeInterpolator.sampleTrack(tracks, "alpha", keyT), KeyframeInterpolator.sampleTrack(tracks, "dx", keyT),
            KeyframeInterpolator.sampleTrack(tracks, "dy", keyT), KeyframeInterpolator.sampleTrack(tracks, "scale", keyT),
            KeyframeInterpolator.sampleTrack(tracks, "rot", keyT), KeyframeInterpolator.sampleTrack(tracks, "reveal", keyT),
        )
        var alpha = state.alpha
        // fadeIn ramps alpha linearly: with fadeIn 400, t 100 gives 0.25.
        if (layer.fadeIn > 0) alpha *= min(1.0, t / layer.fadeIn)
        // fadeOut is skipped for an open-ended layer, whose end stays at Int.MAX_VALUE; end 5000
        // with fadeOut 500 gives 0.5 at 4750.
        if (layer.fadeOut > 0 && layer.end != Int.MAX_VALUE) alpha *= min(1.0, (layer.end - ms) / layer.fadeOut)
        // A fully transparent layer issues no draw.
        if (alpha <= 0) return
        // Position is taken from the timeline ms passed in, not from t.
        val (lx, ly) = layer.positionAt(ms)
        val bw = layer.w * w
        val bh = layer.h * h
        // The box is in pixels: x 0.1 plus dx 0.05 on a 1080-wide canvas puts the left edge at
        // 162.
        val bx = (lx + state.dx) * w
        val by = (ly + state.dy) * h
        val prog = p.revealProgram()
        prog.use()
        prog.bindTexture(0, tex.texId, GLES20.GL_TEXTURE_2D, "uTex")
        GLES20.glUniform4f(prog.uniformLocation("uBox"), bx.toFloat(), by.toFloat(), bw.toFloat(), bh.toFloat())
        GLES20.glUniform1f(prog.uniformLocation("uScale"), state.scale.toFloat())
        // Keyframe rot is in degrees; the shader gets radians.
        GLES20.glUniform1f(prog.uniformLocation("uRot"), Math.toRadians(state.rot).toFloat())
        GLES20.glUniform2f(prog.uniformLocation("uSize"), w.toFloat(), h.toFloat())
        GLES20.glUniform1f(prog.uniformLocation("uAlpha"), alpha.toFloat())
        val lines = layer.reveal?.lines?.map { (it as Number).toDouble() } ?: emptyList()
        // Reveal is on when the main tracks animate reveal, or when a loop exists and the tracks
        // in use do; otherwise uRevealN -1 turns it off.
        val hasReveal = layer.anim?.tracks?.containsKey("reveal") == true || loop != null && tracks.containsKey("reveal")
        if (!hasReveal) {
            GLES20.glUniform1i(prog.uniformLocation("uRevealN"), -1)
        } else {
            // 行界为 0–1 的纵向比例（自上而下，同纹理行序）；没有行就整张从左往右揭。
            val bounds = if (lines.size >= 2) lines else listOf(0.0, 1.0)
            // At most 8 bands are sent, matching the 8 vec4 slots (32 floats) of uReveal; extra
            // lines are ignored.
            val n = min(8, bounds.size - 1)
            val rects = FloatArray(32)
            for (i in 0 until n) {
                // Bands reveal one after another: with 3 bands and reveal 0.5, reveal * n is 1.5,
                // so band 0 is full, band 1 is half shown and band 2 is hidden.
                val lp = (state.reveal * n - i).coerceIn(0.0, 1.0)
                // Each band rect is (left 0, top, progress, bottom), all as fractions of the layer
                // box.
                rects[i * 4] = 0f; rects[i * 4 + 1] = bounds[i].toFloat(); rects[i * 4 + 2] = lp.toFloat(); rects[i * 4 + 3] = bounds[i + 1].toFloat()
            }
            GLES20.glUniform1i(prog.uniformLocation("uRevealN"), n)
            GLES20.glUniform4fv(prog.uniformLocation("uReveal"), 8, rects, 0)
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }
}
