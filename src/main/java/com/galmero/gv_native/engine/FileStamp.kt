/*
 * Stamps are equal only when path, size and modification time all match, and hashCode mixes the
 * same three so hash maps agree.
 */
package com.galmero.gv_native.engine

class FileStamp(
    val path: String,
    val size: Long,
    val modifiedMs: Long,
) {
    override fun equals(other: Any?): Boolean =
        other is FileStamp && other.path == path && other.size == size && other.modifiedMs == modifiedMs

    override fun hashCode(): Int = (path.hashCode() * 31 + size.hashCode()) * 31 + modifiedMs.hashCode()
}
