/*
 * Media3 GL shader stage that draws each output frame from a swappable FrameSource instead of from
 * the input texture. drawFrame reads the holder's current source, rebuilds its GlSegmentRenderer
 * when the source changes, maps the presentation time to a frame index and renders into whichever
 * framebuffer was bound on entry. For sources with useCache set it also records frame cost into
 * shared FrameStats under their lock, measures seek-to-display lag and logs frames per second once
 * per one-second window. release frees the renderer after the base class.
 */
package com.galmero.gv_native.engine;

import kotlin.Pair;

import callbacks.Callback;

import android.opengl.GLES20;
import android.util.Log;

import androidx.annotation.OptIn;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.effect.BaseGlShaderProgram;

import java.util.ArrayList;

@OptIn(markerClass = {UnstableApi.class})
public final class GvFrameProgram extends BaseGlShaderProgram {

    // Read on every frame; replacing its value swaps the source from the next drawFrame on.
    public final FrameSourceHolder frameSource;
    public final int[] boundFramebuffer;

    // Source the current renderer was built for, compared by identity with the holder's value.
    public FrameSource currentInput;
    public GlSegmentRenderer renderer;

    /** 当前统计窗口内已画的帧数 */
    public int frameCount;

    // Window start in System.nanoTime units; zero means no window has started.
    public long fpsWindowStartNs;

    /** 当前统计窗口内画帧用时总和（纳秒） */
    public long frameCostSumNs;

    public GvFrameProgram(FrameSourceHolder holder) {
        // No high-precision color components and a texture pool of one.
        super(false, 1);
        this.frameSource = holder;
        this.currentInput = holder.value;
        this.boundFramebuffer = new int[1];
    }

    @Override
    public final Size configure(int inputWidth, int inputHeight) {
        // The input size is ignored; the plan of the source held at configure time fixes the
        // output size.
        return new Size(currentInput.plan.getScaledWidth(), currentInput.plan.getScaledHeight());
    }

    @Override
    public final void drawFrame(int inputTexId, long presentationTimeUs) throws VideoFrameProcessingException {
        // 记下当前绑定的帧缓冲，渲染器画到这里
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, boundFramebuffer, 0);

        FrameSource fresh = frameSource.value;
        if (fresh != currentInput) {
            // 旧输入自带 textureCache 时不归这里管，只丢弃渲染器；否则先释放渲染器
            if (currentInput.textureCache == null) {
                GlSegmentRenderer old = renderer;
                if (old != null) old.releaseAll();
            }
            // Dropped either way, so the next draw builds a renderer for the new source.
            renderer = null;
            currentInput = fresh;
        }
        FrameSource input = currentInput;

        int frameIndex = input.frameIndexAt(presentationTimeUs);

        // Timing starts before the try, so a frame that also creates the renderer counts that
        // cost.
        long t0Ns = System.nanoTime();
        try {
            if (renderer == null) {
                TextureCache sharedState = input.textureCache;
                // The renderer owns the cache only when it is created here; a source-supplied
                // cache is passed with ownTex false.
                boolean ownTex = (sharedState == null);
                TextureCache cache = (sharedState != null) ? sharedState : new TextureCache();
                renderer = new GlSegmentRenderer(input, cache, ownTex);
            }
            renderer.renderTimed(frameIndex, boundFramebuffer[0]);
        } catch (ExportError e) {
            throw new VideoFrameProcessingException(e, presentationTimeUs);
        } catch (VideoFrameProcessingException e) {
            throw e;
        } catch (Exception e) {
            throw new VideoFrameProcessingException(
                    new ExportError("RENDER", "第 " + frameIndex + " 帧画不出来:" + e.getMessage(), e),
                    presentationTimeUs);
        }
        Callback callback = input.onFrameDrawn;
        if (callback != null) {
            callback.invoke(frameIndex);
        }

        // Stats, seek lag and FPS logging apply only to sources with useCache set.
        if (input.useCache) {
            long t1Ns = System.nanoTime();
            frameCount += 1;
            frameCostSumNs += t1Ns - t0Ns;
            FrameStats stats = input.stats;
            boolean realRender = input.released;
            if (stats != null) {
                synchronized(stats.lock) {
                    stats.frameCostsNs.add((t1Ns - t0Ns));
                    stats.frameCount = stats.frameCount + 1;
                    if (realRender) {
                        int lastIndex = stats.lastIndex;
                        // Example: lastIndex 10 and frameIndex 14 give missed 3; gaps of 29 or
                        // more are not counted, and a negative lastIndex skips counting.
                        if (lastIndex >= 0 && frameIndex > (lastIndex + 1)) {
                            int missed = frameIndex - lastIndex - 1;
                            if (missed < 29) {
                                stats.droppedCount = stats.droppedCount + missed;
                            }
                        }
                    }
                    // Updated on every frame, backward or not, so the next gap is measured from
                    // here.
                    stats.lastIndex = frameIndex;
                }
            }
            if (frameIndex == input.lastIndex && input.lastSeekNanos > 0) {
                long lagNs = t1Ns - input.lastSeekNanos;
                if (stats != null) {
                    ArrayList<Pair<Integer, Integer>> bindings = input.frameMap.bindingsAt(frameIndex);
                    // A frame counts as proxied when any segment bound to it is a moving video
                    // with a proxy; the first match ends the scan.
                    boolean proxied = false;
                    if (!bindings.isEmpty()) {
                        for (Pair<Integer, Integer> binding : bindings) {
                            int segmentIndex = binding.getFirst();
                            GvSegmentSpec spec = input.plan.segments.get(segmentIndex);
                            if (spec.isMovingVideo() && input.plan.findProxy(spec) != null) {
                                proxied = true;
                                break;
                            }
                        }
                    }
                    // Lag in milliseconds goes to proxySeekLatenciesMs when a moving segment has a
                    // proxy, otherwise to seekLatenciesMs.
                    synchronized(stats.lock) {
                        ((proxied) ? stats.proxySeekLatenciesMs : stats.seekLatenciesMs).add(lagNs / 1000000);
                    }
                }
                // Times are truncated to whole milliseconds, e.g. 45,900,000 ns logs as 45ms.
                Log.i("GvFrame",
                        "拖动出帧 n=" + frameIndex + " 用时 " + (lagNs / 1000000)
                                + "ms" + "(画这一帧 " + (t1Ns - t0Ns) / 1000000 + "ms" + ")");
                // The seek target is on screen: the player hears it on the main thread.
                kotlin.jvm.functions.Function1 onReady = input.getOnReady();
                // A new main-looper Handler is made for each report, and onReady always receives
                // true.
                if (onReady != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> onReady.invoke(true));
                // Clearing the seek time makes this report fire once per seek.
                input.lastSeekNanos = 0;
            }
            // The first measured frame opens the window.
            if (fpsWindowStartNs == 0) fpsWindowStartNs = t1Ns;
            long span = t1Ns - fpsWindowStartNs;
            if (span >= 1_000_000_000L) {
                // Example: 61 frames over 1,016,000,000 ns give 60 fps by integer division;
                // frameCount is at least 1 here, so the average never divides by zero.
                long fps = frameCount * 1_000_000_000L / span;
                long avgUs = (frameCostSumNs / frameCount) / 1000;
                Log.i("GvFrame", "预览出帧 " + fps + " 帧/秒," + "平均每帧 " + avgUs + "us");
                // The next window starts at this frame's end, with counters reset.
                fpsWindowStartNs = t1Ns;
                frameCount = 0;
                frameCostSumNs = 0;
            }
        }
    }

    @Override
    public final void release() throws VideoFrameProcessingException {
        super.release();
        GlSegmentRenderer r = renderer;
        // Nulling afterwards makes a second release free nothing more.
        if (r != null) {
            r.releaseAll();
        }
        renderer = null;
    }
}
