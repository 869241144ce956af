package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

/**
 * Stand-in for ML Kit barcode scanning (its native detector can't load on a desktop JVM): the
 * same API, with the decoding handed on to ZXing.
 */
object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
    class Builder {
        private var formats = listOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = listOf(format) + moreFormats.toList()
            return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {

    /**
     * Only QR, Aztec and Data Matrix are mapped, so any other requested format is dropped here,
     * unlike ML Kit, which also reads linear codes such as Code 128 and EAN-13.
     */
    private val formats = FORMATS.filterValues { it in options.formats }

    /** Finds every barcode of the chosen formats in the image; none found is an empty list. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        // The task is already complete when returned, unlike ML Kit, whose process finishes later
        // on a background thread.
        Tasks.forResult(decode(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun decode(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val reader = MultiFormatReader().apply {
            setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats.keys, DecodeHintType.TRY_HARDER to true))
        }
        val results = try {
            GenericMultipleBarcodeReader(reader).decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: NotFoundException) {
            emptyArray()
        }
        return results.map { result ->
            val xs = result.resultPoints.map { it.x.toInt() }
            val ys = result.resultPoints.map { it.y.toInt() }
            val box = if (xs.isEmpty()) null else Rect(xs.min(), ys.min(), xs.max(), ys.max())
            Barcode(result.text, formats.getValue(result.barcodeFormat), box)
        }
    }

    private companion object {
        val FORMATS = mapOf(
            BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
            BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
            BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX
        )
    }
}
