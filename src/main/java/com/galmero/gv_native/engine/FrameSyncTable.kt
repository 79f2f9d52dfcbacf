/*
 * Writes per-frame timestamps and keyframe flags as a big-endian blob: a 12-byte header holding
 * the magic, version 1 and the frame count, then 9 bytes per frame.
 */
package com.galmero.gv_native.engine

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

// 帧同步表：各帧时间戳与关键帧标志，序列化为二进制
class FrameSyncTable(val ptsUs: LongArray, val keyFlags: BooleanArray) {
    /**
     * Rejects an empty table and arrays of different lengths.
     */
    init { require(ptsUs.isNotEmpty() && ptsUs.size == keyFlags.size) }
    fun toBytes(): ByteArray {
        val bos = ByteArrayOutputStream(16 + ptsUs.size * 9)
        DataOutputStream(bos).use {
            it.writeInt(0x47565058) // 'GVPX'
            it.writeInt(1)
            it.writeInt(ptsUs.size)
            for (i in ptsUs.indices) { it.writeLong(ptsUs[i]); it.writeBoolean(keyFlags[i]) }
        }
        return bos.toByteArray()
    }
}
