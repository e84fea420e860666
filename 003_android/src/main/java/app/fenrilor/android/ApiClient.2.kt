package app.fenrilor.android

private const val MAX_SCREENSHOT_DIMENSION_PX = 2000
private const val SCREENSHOT_JPEG_QUALITY = 85

/** Smallest power of two by which the longest edge must be divided to stay within [maxDimension]px. */
internal fun computeSampleSize(width: Int, height: Int, maxDimension: Int): Int {
    // Starts at 1 so images already within the limit are not resampled; for example a 4500px edge
    // gives 1, 2, then 4 (4500 / 4 = 1125).
    var sample = 1
    val longestEdge = maxOf(width, height)
    while (longestEdge / sample > maxDimension) sample *= 2
    return sample
}

/**
 * Detects image MIME type from the JPEG/PNG signature in its leading bytes.
 */
internal fun detectImageMimeTypeFromBytes(bytes: ByteArray, bytesRead: Int): String = when {
    // Two bytes are enough for the JPEG start marker; PNG requires eight bytes read although only
    // the first four are compared.
    bytesRead >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
    bytesRead >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
        bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "image/png"
    else -> "image/png" // Default to PNG (lossless, prioritize image quality)
}
