/*
 * Measures and normalizes loudness for interleaved stereo float audio, and also provides small
 * numeric helpers: a quantized fade gain, an index-distance slope and a fixed-point color matrix
 * built through packPosition. normalizeLoudness filters each channel in two stages and sums energy
 * per 100 ms block. It gates 400 ms windows to get an integrated loudness and a static correction
 * toward -14 dB. It then smooths per-block gains through a 30-slot ring and Gaussian kernel,
 * interpolates them per frame, and finally applies a lookahead peak limiter, all in place on the
 * samples.
 */
package com.galmero.gv_native.engine

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToLong

/** 淡入系数：起点之前为 0，区间内按 1/65535 量化，区间之后（或无时长）为 1。 */
internal fun fadeGain(frame: Int, start: Long, duration: Long): Double {
    // A non-positive duration skips the ramp, so the gain is 1.0 from frame zero.
    if (duration > 0L) {
        val position = frame.toLong()
        if (position < start) return 0.0
        if (position <= start + duration) {
            // Integer division truncates the ramp. For example, start 100, duration 200 and frame
            // 200 give 100*65535/200 = 32767, which is about 0.49999.
            return ((position - start) * 65535 / duration).coerceIn(0L, 65535L) / 65535.0
        }
    }
    return 1.0
}

/**
 * On a prefix-sum array this is the mean of the original values in [from, to); an empty or
 * reversed range yields 0.
 */
internal fun slope(targets: DoubleArray, from: Int, to: Int): Double = if (to <= from) 0.0 else (targets[to] - targets[from]) / (to - from)

/** 由定点化后的两组参数构造 3×5 的 YUV→RGB 颜色矩阵。 */
internal fun yuvToRgbMatrix(saturation: Double, flags: Int): ColorMatrix {
    // Flag bit 2 selects the red primary (1.0 or 1.04) and flag bit 1 selects its range (0.0 or
    // -0.07).
    var red = packPosition(if ((flags and 2) != 0) 1.0 else 1.04, if ((flags and 1) != 0) 0.0 else -0.07)
    val green = packPosition(saturation, 0.0)
    val redPrimary = red.first
    val greenPrimary = green.first
    val R = (red.second + 16 * (redPrimary - 1)) * 1.1643835616438356
    val B = green.second + 128 * greenPrimary - 128
    // These terms scale with redPrimary - greenPrimary, so when the two primaries are equal the
    // 3×3 part reduces to greenPrimary times identity.
    val nR = 0.2126 * (redPrimary - greenPrimary)
    val nG = 0.7152 * (redPrimary - greenPrimary)
    val nB = 0.0722 * (redPrimary - greenPrimary)
    // The fourth column is always zero, and the fifth holds an offset scaled by 1/255.
    return ColorMatrix(
        doubleArrayOf(nR + greenPrimary, nG, nB, 0.0, (R + 1.792741 * B) / 255),
        doubleArrayOf(nR, nG + greenPrimary, nB, 0.0, (R - 0.746158 * B) / 255),
        doubleArrayOf(nR, nG, nB + greenPrimary, 0.0, (R + 2.112402 * B) / 255)
    )
}

/** 把 (start, range) 量化为定点值，返回 (start / 4096, range + 舍入偏移)。 */
internal fun packPosition(start: Double, range: Double): Pair<Double, Double> {
    // The value passes through Float and is then truncated to 1/4096 steps, so 1.04 becomes 4259
    // and 1.0 becomes exactly 0x1000.
    val startSigned16 = (start.toFloat().toDouble() * 256 * 16).toInt()
    // Worked example: range 0.0 with start 1.0 gives 100*511/200 = 255, then 255 - 128 - 128 = -1.
    val rangeSigned = (range.toFloat() * 100.0 + 100.0).toInt() * 0x1FF / 200 - 0x80 - startSigned16 / 0x20
    // The -0.5 offset is dropped only when start quantizes to exactly 4096.
    val rangeOffset = if (startSigned16 == 0x1000) 0.0 else -0.5
    return startSigned16 / 4_096.0 to rangeSigned + rangeOffset
}

/** 四舍五入后的 frames × frameDuration / 1000。 */
internal fun framesToMillis(frames: Int, frameDuration: Int): Long =
    (1000L + frames.toLong() * frameDuration * 2) / 2000L

/**
 * The 1e-12 floor makes silence read -120.691 dB instead of -infinity.
 */
internal fun toDecibels(s: Double): Double = -0.691 + 10 * log10(max(s, 1.0e-12))

/**
 * 测量门限积分响度（K 加权，-70 / -10 门限），按块平滑增益把响度拉向 -14，
 * 再把峰值限制在 -1.5 dB 以内。样本原地修改，返回测得响度与校正量（dB）。
 */
internal fun normalizeLoudness(samples: FloatArray): LoudnessResult {
    // The rate is fixed at 44100 whatever the input, so a block is 4410 frames; samples alternate
    // left and right.
    val rate = 44_100.0
    val frameCount = samples.size / 2
    val blockSize = (0.1 * rate).toInt()
    // Frames after the last full block get no energy, but they still count toward peak.
    val blocks = if (blockSize > 0) frameCount / blockSize else 0
    val energy = DoubleArray(blocks)
    var peak = 0.0
    // Each channel gets its own pair of stages; the first element of each pair is applied before
    // the second.
    val kWeighting = Array(2) {
        val shelf = Math.tan(5284.078578647628 / rate)
        val vh = Math.pow(10.0, 3.999843853973347 / 20)
        val vb = Math.pow(vh, 0.4996667741545416)
        val a0 = 1 + shelf / 0.7071752369554196 + shelf * shelf
        val head = BiquadStage(
            (vh + vb * shelf / 0.7071752369554196 + shelf * shelf) / a0,
            2 * (shelf * shelf - vh) / a0,
            (vh - vb * shelf / 0.7071752369554196 + shelf * shelf) / a0,
            2 * (shelf * shelf - 1) / a0,
            (1 - shelf / 0.7071752369554196 + shelf * shelf) / a0
        )
        val residual = Math.tan(119.8061151453059 / rate)
        val a0r = 1 + residual / 0.5003270373238773 + residual * residual
        head to BiquadStage(1.0, -2.0, 1.0, 2 * (residual * residual - 1) / a0r, (1 - residual / 0.5003270373238773 + residual * residual) / a0r)
    }
    repeat(blockSize * blocks) { frame ->
        var blockSum = 0.0
        repeat(2) { channelIndex ->
            val sample = samples[frame * 2 + channelIndex].toDouble()
            if (abs(sample) > peak) peak = abs(sample)
            val filtered = kWeighting[channelIndex].second.process(kWeighting[channelIndex].first.process(sample))
            blockSum += filtered * filtered
        }
        energy[frame / blockSize] += blockSum
    }
    for (frame in blockSize * blocks * 2 until samples.size) {
        peak = max(peak, abs(samples[frame].toDouble()))
    }
    // Windows span four consecutive blocks and step by one block, so fewer than four blocks leaves
    // the measurement at -infinity.
    val gatingWindows = blocks - 3
    val gated = if (gatingWindows <= 0) {
        Double.NEGATIVE_INFINITY
    } else {
        // Dividing by blockSize*4 gives mean energy per frame, summed over both channels.
        val shortWindows = DoubleArray(gatingWindows) { (energy[it] + energy[it + 1] + energy[it + 2] + energy[it + 3]) / (blockSize * 4.0) }
        val absolutePassed = shortWindows.filter { toDecibels(it) > -70 }
        val relativeGate = if (absolutePassed.isEmpty()) Double.NEGATIVE_INFINITY else toDecibels(absolutePassed.sum() / absolutePassed.size) - 10
        val relativePassed = absolutePassed.filter { toDecibels(it) > relativeGate }
        if (relativePassed.isEmpty()) Double.NEGATIVE_INFINITY else toDecibels(relativePassed.sum() / relativePassed.size)
    }
    // The correction is rounded to 0.1 dB and clamped to ±20. For example, gated -23.37 gives
    // 93.7, which rounds to 94, so 9.4 dB.
    val correction = if (gated.isInfinite() || gated.isNaN() || gated < -60) 0.0 else (((-14 - gated) * 10).roundToLong() / 10.0).coerceIn(-20.0, 20.0)
    val gain = Math.pow(10.0, correction / 20)
    // With no full block, samples are left untouched.
    if (blocks == 0) return LoudnessResult(gated, correction)

    val normalizedEnergy = DoubleArray(blocks) { energy[it] * gain * gain / blockSize }
    // Thirty zero blocks of padding let lookahead windows near the end read silence instead of
    // running past the array.
    val momentaryEnergy = DoubleArray(blocks + 30).also { normalizedEnergy.copyInto(it, 0) }
    val prefix = DoubleArray(blocks + 31)
    momentaryEnergy.forEachIndexed { index, value -> prefix[index + 1] = prefix[index] + value }
    val initialLoudness = toDecibels(slope(prefix, 0, 30))
    var goodEnough = initialLoudness > -70
    var smoothedGain = if (initialLoudness <= -70) 1.0 else Math.pow(10.0, (-14 - initialLoudness) / 20)
    val targetGainRing = DoubleArray(30) { smoothedGain }
    // These Gaussian weights peak at tap 10; tap 0 weighs exp(-100/24.5) ≈ 0.017.
    val kernel = DoubleArray(21) { exp(-((it - 10) * (it - 10)) / 24.5) }
    val gainKernelSum = kernel.sum()
    val blockGain = DoubleArray(blocks)
    val gainedEnergy = DoubleArray(blocks)
    val gateMath = ArrayList<Double>()
    var gateSum = 0.0
    var gateCount = 0
    // This pre-seeds the gate list with the windows ending at blocks 3..29.
    for (index in 3 until 30) {
        val energyAtMoment = slope(prefix, index - 3, index + 1)
        gateMath.add(energyAtMoment)
        if (toDecibels(energyAtMoment) > -70) {
            gateSum += energyAtMoment
            gateCount++
        }
    }

    var slot = 0
    for (index in 0 until blocks) {
        var targetGain = 0.0
        // Here (slot+10+j+50)%30 equals (slot+j)%30, so slot 0 reads ring slots 0..20, starting
        // from the oldest entry, which is overwritten below.
        for (j in 0 until 21) targetGain += kernel[j] * targetGainRing[(slot + 10 + j + 50) % 30]
        targetGain /= gainKernelSum
        blockGain[index] = targetGain
        gainedEnergy[index] = normalizedEnergy[index] * targetGain * targetGain
        // The momentary loudness looks ahead over the 30 blocks after this one.
        val momentBlockLoudness = toDecibels(slope(prefix, maxOf(0, index + 1), index + 31))
        if (index + 30 >= 3) {
            // Each pass appends the four-block window ending 30 blocks ahead, keeping the gate
            // list in step with the lookahead.
            val block = slope(prefix, index + 27, index + 31)
            gateMath.add(block)
            if (toDecibels(block) > -70) {
                gateSum += block
                gateCount++
            }
        }
        val relativeGate: Double
        // The gated loudness is recomputed over every collected window on each block, so cost
        // grows with length.
        val computedGate = if (gateCount > 0) {
            relativeGate = toDecibels(gateSum / gateCount) - 10
            var previewSum = 0.0
            var passed = 0
            for (block in gateMath) {
                val loudness = toDecibels(block)
                if (loudness > -70 && loudness > relativeGate) {
                    previewSum += block
                    passed++
                }
            }
            if (passed > 0) toDecibels(previewSum / passed) else Double.NEGATIVE_INFINITY
        } else {
            relativeGate = Double.NEGATIVE_INFINITY
            Double.NEGATIVE_INFINITY
        }

        if (!goodEnough) {
            // Until output gets loud enough, the held gain rises by 0.58% per audible block.
            if (momentBlockLoudness > -70) smoothedGain *= 1.0058
            val lower = maxOf(0, index - 29)
            var weightedSum = 0.0
            for (sample in lower..index) weightedSum += gainedEnergy[sample]
            if (toDecibels(weightedSum / (index - lower + 1)) >= -14) goodEnough = true
        }
        // A fresh target is stored only when the block is audible and above the relative gate,
        // goodEnough is set, and the gated value is finite; otherwise the previous gain is held.
        targetGainRing[slot] = if (
            !(momentBlockLoudness < relativeGate) &&
            !(momentBlockLoudness <= -70) &&
            goodEnough &&
            !computedGate.isInfinite() &&
            !computedGate.isNaN()
        ) {
            // The deviation from the gated loudness is capped at ±5.5 dB. For example, moment -8
            // and gate -20 give +12, capped to 5.5, so the gain is 10^(-0.5/20) ≈ 0.944.
            val delta = (momentBlockLoudness - computedGate).let { if (abs(it) >= 11.0 / 2) 11.0 / 2 * if (it > 0) 1.0 else -1.0 else it }
            Math.pow(10.0, (-14 + delta - momentBlockLoudness) / 20)
        } else {
            smoothedGain
        }
        smoothedGain = targetGainRing[slot]
        slot = (slot + 1) % 30
    }

    for (sample in 0 until samples.size / 2) {
        // Block gains sit at block centres. For frame 0, atBlock is -0.5, fromBlock clamps to 0
        // and mix to 0.
        val atBlock = sample.toDouble() / blockSize - 0.5
        val fromBlock = floor(atBlock).toInt().coerceIn(0, blocks - 1)
        val toBlock = minOf(fromBlock + 1, blocks - 1)
        val mix = (atBlock - fromBlock).coerceIn(0.0, 1.0)
        val volume = (((blockGain[toBlock] - blockGain[fromBlock]) * mix + blockGain[fromBlock]) * gain).toFloat()
        samples[sample * 2] = samples[sample * 2] * volume
        samples[sample * 2 + 1] = samples[sample * 2 + 1] * volume
    }

    var peakLevel = 0.0f
    val ceiling = Math.pow(10.0, -1.5 / 20)
    val requestedGain = FloatArray(samples.size / 2)
    for (sample in samples) peakLevel = max(peakLevel, abs(sample))
    // The limiter runs when the peak exceeds about 0.841, or when any sample is NaN.
    if (!(peakLevel <= ceiling)) {
        val window = max(1, (0.005 * rate).toInt())
        for (sample in requestedGain.indices) {
            val peakGain = max(abs(samples[sample * 2]), abs(samples[sample * 2 + 1]))
            requestedGain[sample] = if (peakGain > ceiling) (ceiling / peakGain).toFloat() else 1.0f
        }
        // 向前看窗口内的最小增益（单调队列）
        val lookaheadGain = FloatArray(requestedGain.size)
        val minQueue = ArrayDeque<Int>()
        for (sample in requestedGain.indices.reversed()) {
            // The deque keeps indices with increasing gains, so its front is the minimum over
            // [sample, sample+220].
            while (minQueue.isNotEmpty() && requestedGain[minQueue.last()] >= requestedGain[sample]) minQueue.removeLast()
            minQueue.addLast(sample)
            while (minQueue.isNotEmpty() && minQueue.first() > sample + window) minQueue.removeFirst()
            lookaheadGain[sample] = requestedGain[minQueue.first()]
        }
        val releaseSamples = 0.1 * rate
        val releaseMix = 1f - exp(-1 / releaseSamples).toFloat()
        var releaseGain = 1.0f
        for (sample in lookaheadGain.indices) {
            // Gain drops instantly to the lookahead minimum and recovers through a one-pole
            // release with a 0.1 s time constant.
            releaseGain = if (lookaheadGain[sample] < releaseGain) {
                lookaheadGain[sample]
            } else {
                releaseGain + releaseMix * (lookaheadGain[sample] - releaseGain)
            }
            val limit = ceiling.toFloat()
            // The clamp keeps every output sample within ±ceiling even if the gain lags.
            samples[sample * 2] = (samples[sample * 2] * releaseGain).coerceIn(-limit, limit)
            samples[sample * 2 + 1] = (samples[sample * 2 + 1] * releaseGain).coerceIn(-limit, limit)
        }
    }
    return LoudnessResult(gated, correction)
}
