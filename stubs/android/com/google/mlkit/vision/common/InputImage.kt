package com.google.mlkit.vision.common

import android.media.Image

/**
 * Stand-in for ML Kit's InputImage (ML Kit's detector can't run off a phone): keeps the
 * luminance (Y) plane of a camera frame for the barcode stand-in to decode.
 */
class InputImage private constructor(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    internal val luminance: ByteArray
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val luminance = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luminance, row * image.width, image.width)
            }
            return InputImage(image.width, image.height, rotationDegrees, luminance)
        }
    }
}
