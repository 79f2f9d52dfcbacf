/*
 * Immutable record of a path, gallery id and name; data-class equality compares all three.
 */
package app.gallery

data class GalleryInfo(val path:String, val galleryId: String, val galleryName: String)
