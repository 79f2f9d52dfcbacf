package app.barcode.options

/**
 * How often frames are decoded: NORMAL waits out a detection timeout after each decoded frame,
 * NO_DUPLICATES skips a frame whose values equal the last result, UNRESTRICTED decodes every frame.
 */
enum class DetectionMode { NORMAL, NO_DUPLICATES, UNRESTRICTED }
