package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

/**
 * Stand-in for ML Kit's Barcode: the decoded text, its format and where it lies in the image.
 */
class Barcode(val rawValue: String?, val format: Int, val boundingBox: Rect?) {
    companion object {
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_QR_CODE = 256
        const val FORMAT_AZTEC = 4096
    }
}
