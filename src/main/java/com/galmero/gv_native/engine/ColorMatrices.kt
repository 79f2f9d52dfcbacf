/*
 * Builds 3×3 matrices that convert RGB in the two Rec. 601 variants or Rec. 2020 into Rec. 709
 * RGB. rgbToXyz derives each standard's RGB→XYZ matrix from its primaries and the D65 white. That
 * matrix is then combined with the inverse of Rec. 709's through invert3x3 and multiply3x3, all on
 * row-major DoubleArrays. getTransformMatrix picks the conversion from the colour standard and
 * transposes it to a column-major FloatArray, and only the Rec. 2020 result is cached.
 */
package com.galmero.gv_native.engine

import android.media.MediaFormat

/** Colour-primaries conversion matrices targeting Rec. 709. */
object ColorMatrices {

    // Rec. 2020 → Rec. 709 conversion, computed on first use
    val bt2020ToBt709: Lazy<DoubleArray> = lazy {
        val bt2020Primaries = doubleArrayOf(0.708, 0.292, 0.170, 0.797, 0.131, 0.046)
        // Source RGB goes to XYZ first and XYZ then goes back to Rec. 709 RGB, so the source
        // matrix is the right-hand factor.
        multiply3x3(invert3x3(rgbToXyz(BT709_PRIMARIES)), rgbToXyz(bt2020Primaries))
    }

    /**
     * Returns a column-major 3×3 matrix converting RGB in the given colour
     * standard to Rec. 709 RGB, or null if no conversion applies.
     */
    fun getTransformMatrix(standard: Int, fallbackStandard: Int, hdr: Boolean): FloatArray? {
        // When hdr is true, no matrix is returned whatever the standards are.
        if (hdr) return null
        // A non-zero standard overrides the one reported by the source.
        val effectiveStandard = if (standard != 0) standard else fallbackStandard
        // The two Rec. 601 cases are recomputed on every call, and any other standard, including 0
        // when both arguments are 0, returns null.
        val result = when (effectiveStandard) {
            MediaFormat.COLOR_STANDARD_BT601_PAL ->
                multiply3x3(invert3x3(rgbToXyz(BT709_PRIMARIES)), rgbToXyz(BT601_PRIMARIES))
            MediaFormat.COLOR_STANDARD_BT601_NTSC ->
                multiply3x3(invert3x3(rgbToXyz(BT709_PRIMARIES)), rgbToXyz(SMPTE170M_PRIMARIES))
            MediaFormat.COLOR_STANDARD_BT2020 -> bt2020ToBt709.value
            else -> return null
        }
        // Transposes the row-major result: row-major index 3 (row 1, column 0) becomes element 1,
        // the second entry of column 0.
        return floatArrayOf(
            result[0].toFloat(), result[3].toFloat(), result[6].toFloat(),
            result[1].toFloat(), result[4].toFloat(), result[7].toFloat(),
            result[2].toFloat(), result[5].toFloat(), result[8].toFloat(),
        )
    }

    /**
     * Scales each primary's XYZ column by the factor that makes R=G=B=1 map to the white point,
     * and returns a row-major RGB→XYZ matrix.
     */
    fun rgbToXyz(primaries: DoubleArray): DoubleArray {
        val xr = chromaticityToXyz(primaries[0], primaries[1])
        val xg = chromaticityToXyz(primaries[2], primaries[3])
        val xb = chromaticityToXyz(primaries[4], primaries[5])
        val xw = chromaticityToXyz(0.3127, 0.3290)  // D65
        val m = doubleArrayOf(
            xr[0], xg[0], xb[0],
            xr[1], xg[1], xb[1],
            xr[2], xg[2], xb[2],
        )
        val inv = invert3x3(m)
        val sr = inv[0] * xw[0] + inv[1] * xw[1] + inv[2] * xw[2]
        val sg = inv[3] * xw[0] + inv[4] * xw[1] + inv[5] * xw[2]
        val sb = inv[6] * xw[0] + inv[7] * xw[1] + inv[8] * xw[2]
        val s = doubleArrayOf(sr, sg, sb)
        return doubleArrayOf(
            m[0] * s[0], m[1] * s[1], m[2] * s[2],
            m[3] * s[0], m[4] * s[1], m[5] * s[2],
            m[6] * s[0], m[7] * s[1], m[8] * s[2],
        )
    }

    /**
     * Gives XYZ with Y normalised to 1, so the D65 point (0.3127, 0.3290) yields about (0.9505,
     * 1.0, 1.0891); y = 0 divides by zero.
     */
    fun chromaticityToXyz(x: Double, y: Double): DoubleArray =
        doubleArrayOf(x / y, 1.0, (1.0 - x - y) / y)

    /**
     * Inverts through the adjugate divided by the determinant, so a singular matrix yields
     * infinite or NaN entries instead of an exception.
     */
    fun invert3x3(m: DoubleArray): DoubleArray {
        val a = m[0]; val b = m[1]; val c = m[2]
        val d = m[3]; val e = m[4]; val f = m[5]
        val g = m[6]; val h = m[7]; val i = m[8]
        val det = a * (e * i - f * h) + b * (f * g - d * i) + c * (d * h - e * g)
        val inv = doubleArrayOf(
            (e * i - f * h), -(b * i - c * h), (b * f - c * e),
            -(d * i - f * g), (a * i - c * g), -(a * f - c * d),
            (d * h - e * g), -(a * h - b * g), (a * e - b * d),
        )
        for (idx in inv.indices) inv[idx] /= det
        return inv
    }

    fun multiply3x3(a: DoubleArray, b: DoubleArray): DoubleArray {
        val r = DoubleArray(9)
        for (i in 0 until 9) {
            val row = i / 3; val col = i % 3
            // Row-major product: entry (row, col) is the dot product of that row of a with that
            // column of b.
            r[i] = a[row * 3] * b[col] + a[row * 3 + 1] * b[col + 3] + a[row * 3 + 2] * b[col + 6]
        }
        return r
    }

    // Primaries: [rx, ry, gx, gy, bx, by]
    val BT709_PRIMARIES = doubleArrayOf(0.640, 0.330, 0.300, 0.600, 0.150, 0.060)
    val BT601_PRIMARIES = doubleArrayOf(0.640, 0.330, 0.290, 0.600, 0.150, 0.060)
    val SMPTE170M_PRIMARIES = doubleArrayOf(0.630, 0.340, 0.310, 0.595, 0.155, 0.070)

}
