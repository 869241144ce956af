/*
 * Feeds camera frames to an ML Kit scanner for QR, Aztec and Data Matrix codes, one frame at a
 * time. analyze hands a frame to processPendingImage only when no scan is running, and closes it
 * otherwise. The scan result arrives in the success or failure callback. Each callback closes the
 * frame and clears the processing fields, which lets the next frame through. A barcode chosen from
 * the results is posted to the view model's LiveData.
 */
package app.scanner

import android.graphics.RectF
import android.util.Log
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import cc.quarovo.mangomallhybrid.camerax.ViewFinderView
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class BarcodeAnalyzer(
    val overlayBoxRect: ViewFinderView,
    val barcodeModel: BarcodeViewModel
) : ImageAnalysis.Analyzer {

    companion object {
        private const val TAG = "BarcodeScanner"
    }

    /**
     * Latest frame given to analyze and its size and rotation; processPendingImage moves both into
     * the processing fields and then nulls them.
     */
    private var pendingImage: ImageProxy? = null
    private var pendingImageInfo: ImageInfo? = null

    /**
     * Non-null while a scan is running; only onBarcodesDetected and onScanFailed clear it, so a
     * scan that never calls back would block every later frame.
     */
    private var processingImage: ImageProxy? = null
    private var processingImageInfo: ImageInfo? = null

    private val scanner: BarcodeScanner

    init {
        val options = BarcodeScannerOptions
            .Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC, Barcode.FORMAT_DATA_MATRIX)
            .build()
        scanner = BarcodeScanning.getClient(options)
    }

    override fun getDefaultTargetResolution(): Size? {
        return super.getDefaultTargetResolution()
    }

    @Synchronized
    override fun analyze(image: ImageProxy) {
        pendingImage = image
        pendingImageInfo = ImageInfo(image.width, image.height, image.imageInfo.rotationDegrees)
        // A scan is already running, so this frame is closed unscanned, which lets the camera
        // deliver further frames.
        if (processingImage == null && processingImageInfo == null) {
            processPendingImage()
        } else {
            image.close()
        }
    }

    @Synchronized
    private fun processPendingImage() {
        processingImage = pendingImage
        processingImageInfo = pendingImageInfo
        pendingImage = null
        pendingImageInfo = null
        val image = processingImage ?: return
        val imageInfo = processingImageInfo ?: return
        // Throws if the ImageProxy carries no media image.
        val input = InputImage.fromMediaImage(image.image!!, image.imageInfo.rotationDegrees)

        val imageHeight: Int
        val imageWidth: Int
        // Maps frame size to imageHeight/imageWidth: a 640x480 frame at 90 or 270 degrees gives
        // height 480, width 640; at 0 or 180 it gives height 640, width 480.
        when (imageInfo.rotationDegrees) {
            90, 270 -> {
                imageHeight = imageInfo.height
                imageWidth = imageInfo.width
            }
            else -> {
                imageHeight = imageInfo.width
                imageWidth = imageInfo.height
            }
        }

        // The scan finishes asynchronously; both listeners take this object's lock before they
        // touch the shared fields.
        scanner.process(input)
            .addOnSuccessListener { barcodes ->
                onBarcodesDetected(
                    imageHeight,
                    imageWidth,
                    barcodes
                )
            }
            .addOnFailureListener { e ->
                onScanFailed(e)
            }
    }

    @Synchronized
    private fun onBarcodesDetected(imageHeight: Int, imageWidth: Int, barcodes: List<Barcode>) {
        // With exactly one barcode, it is taken whenever it has a bounding box. With several, the
        // first box containing the point (imageHeight/2, imageWidth/2) wins; for height 640 and
        // width 480 that point is x 320, y 240.
        val hit = barcodes
            .firstOrNull {
                val bounds = it.boundingBox
                bounds != null &&
                    (barcodes.size == 1 ||
                        RectF(
                            bounds.left.toFloat(),
                            bounds.top.toFloat(),
                            bounds.right.toFloat(),
                            bounds.bottom.toFloat()
                        )
                            .contains(imageHeight / 2.0f, imageWidth / 2.0f))
            }

        if (hit != null) {
            // postValue lets this run off the main thread, and observers get the value on the main
            // thread; when nothing matches, nothing is posted.
            barcodeModel.barcodeResult.postValue(hit)
        }

        // The frame must be closed here, after the scan, and the fields cleared so analyze starts
        // the next scan.
        processingImage?.close()
        processingImage = null
        processingImageInfo = null
    }

    @Synchronized
    private fun onScanFailed(e: Exception) {
        Log.e(TAG, "Failure: " + e.message, e)
        processingImage?.close()
        processingImage = null
        processingImageInfo = null
    }
}
