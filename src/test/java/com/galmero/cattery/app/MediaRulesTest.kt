package com.galmero.cattery.app

import app.export3.MediaUtils
import app.export3.Transform
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer

/** Rules of the media jobs' helpers: the sample table after the MP4, frame ranges, mdta metadata. */
@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun sampleTableTravelsAtTheFileEndAndProxiesReadIt() {
        val file = File(dir, "proxy.mp4").apply { writeBytes(ByteArray(64) { 7 }) }
        assertNull(Transform(false, file.path, 2, 2, 0).sampleTable.value)
        // Encoder output out of order, with a repeated time.
        val table = MediaUtils.buildSampleTable(longArrayOf(66_000, 0, 33_000, 33_000), booleanArrayOf(false, true, false, true))
        assertArrayEquals(longArrayOf(0, 33_000, 66_000), table.ptsUs)
        assertEquals(listOf(true, true, false), table.keyFlags.toList())
        MediaUtils.appendSampleTable(file, table)
        val read = Transform(false, file.path, 2, 2, 0).sampleTable.value!!
        assertArrayEquals(table.ptsUs, read.ptsUs)
        assertEquals(64L + 12 + 27 + 8, file.length())
        val sorted = MediaUtils.sortSampleTable(longArrayOf(5, 1, 5), booleanArrayOf(true, false, false))
        assertArrayEquals(longArrayOf(1, 5, 5), sorted.ptsUs)
    }

    @Test
    fun sampleRangeTakesTheFramesOfTheSpanAndTheirDurations() {
        val us = longArrayOf(0, 40_000, 80_000, 120_000, 160_000)
        val range = MediaUtils.findSampleRange(us, 30.0, 130.0, null)
        assertEquals(listOf<Any>(1, 3, 130_000L), listOf(range.startIndex, range.endIndex, range.endUs))
        assertArrayEquals(longArrayOf(40_000, 40_000, 10_000), range.durations)
        val clamped = MediaUtils.findSampleRange(us, 150.0, 500.0, 170.0)
        assertEquals(listOf<Any>(4, 4, 170_000L), listOf(clamped.startIndex, clamped.endIndex, clamped.endUs))
        val past = MediaUtils.findSampleRange(us, 900.0, 950.0, null)
        assertEquals(4, past.startIndex)
    }

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return ByteBuffer.allocate(8).putInt(8 + body.size).put(type.toByteArray()).array() + body
    }

    @Test
    fun mdtaMetadataIsReadByKeyIndex() {
        val key = "com.android.capture.fps".toByteArray()
        val keys = box("keys", ByteArray(4), ByteBuffer.allocate(4).putInt(1).array(),
            ByteBuffer.allocate(8).putInt(8 + key.size).put("mdta".toByteArray()).array() + key)
        val item = ByteBuffer.allocate(8).putInt(8 + 16 + 4).putInt(1).array() +
            box("data", ByteBuffer.allocate(8).putInt(23).putInt(0).array(), byteArrayOf(0x42, 0x70, 0, 0))
        val file = File(dir, "meta.mp4").apply { writeBytes(box("ftyp", "isom".toByteArray()) + box("moov", box("meta", keys, box("ilst", item)))) }
        val (name, value, type) = MediaUtils.readMdtaMetadata(file.path).single()
        assertEquals("com.android.capture.fps", name)
        assertEquals(60f, ByteBuffer.wrap(value).float)
        assertEquals(23, type)
        assertEquals(emptyList<Any>(), MediaUtils.readMdtaMetadata(File(dir, "proxy.mp4").apply { writeBytes(ByteArray(16)) }.path))
    }
}
