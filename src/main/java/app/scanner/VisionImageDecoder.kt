/*
 * Shares one ML Kit scanner for QR, Aztec and Data Matrix codes across callers. getInstance
 * creates the decoder on its first call and returns the same one afterwards. scanBarcodes returns
 * the scan task, whose result or failure the caller must handle itself.
 */
package app.scanner

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class VisionImageDecoder {

    companion object {
        private var instance: VisionImageDecoder? = null

        fun getInstance(): VisionImageDecoder {
            if (instance == null) {
                instance = VisionImageDecoder()
            }
            return instance as VisionImageDecoder
        }
    }

    private val client: BarcodeScanner = run {
        val options = BarcodeScannerOptions
            .Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC, Barcode.FORMAT_DATA_MATRIX)
            .build()
        BarcodeScanning.getClient(options)
    }

    /**
     * A null image returns null rather than a Task, so callers have to check for null before
     * adding listeners.
     */
    fun scanBarcodes(image: InputImage?): Task<List<Barcode>>? {
        if (image == null) {
            return null
        }
        return client.process(image)
    }
}
