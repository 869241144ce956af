/*
 * Tests the barcode scanner screen and its helpers. frame() draws a real code with ZXing into the
 * luminance plane of a hand-built YUV frame, wrapped in dynamic proxies. scan() feeds that frame
 * to BarcodeAnalyzer with the activity's BarcodeViewModel, as the camera would. The outcome is
 * read from the app: a payment link stores its receipt and loads in MainActivity, other content
 * shows an error dialog or opens the browser, and after a link is handed on, further codes are
 * ignored. The image decoder and the EXIF bitmap helpers are checked on their own.
 */
package cc.quarovo.mangomallhybrid

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import app.di.AppConfig
import app.scanner.BarcodeAnalyzer
import app.scanner.BarcodeViewModel
import app.scanner.ExifBitmapUtils
import app.scanner.VisionImageDecoder
import cc.quarovo.mangomall.R
import cc.quarovo.mangomallhybrid.camerax.CameraFragment
import cc.quarovo.mangomallhybrid.ui.activity.BarcodeScanXActivity
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = ShopTest.reset()

    /** A camera frame (YUV, only the luminance plane read) showing the code. */
    private fun frame(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE): ImageProxy {
        val matrix = MultiFormatWriter().encode(text, format, 240, 240)
        val size = 320
        // The code is centred on the frame: for a 240-wide matrix, left = (320 - 240) / 2 = 40,
        // which leaves a 40-pixel margin.
        val left = (size - matrix.width) / 2
        val top = (size - matrix.height) / 2
        // Dark modules become 0 and every other pixel -1, which as an unsigned byte is 255, full
        // white.
        val luminance = ByteArray(size * size) { i ->
            val x = i % size - left
            val y = i / size - top
            if (x in 0 until matrix.width && y in 0 until matrix.height && matrix[x, y]) 0 else -1
        }
        // Row stride equals the width and pixel stride is 1, so the buffer is tightly packed with
        // one byte per pixel.
        val plane = object : Image.Plane() {
            override fun getRowStride() = size
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = size
            override fun getHeight() = size
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            // Only the Y plane is supplied, which is all a luminance-only reader needs.
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
        }
        // A rotation of 0 marks the frame as upright; width and height match the image's 320.
        val info = Proxy.newProxyInstance(ImageInfo::class.java.classLoader, arrayOf(ImageInfo::class.java)) { _, method, _ ->
            if (method.name == "getRotationDegrees") 0 else null
        }
        return Proxy.newProxyInstance(ImageProxy::class.java.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            when (method.name) {
                "getWidth", "getHeight" -> size
                "getImage" -> image
                "getImageInfo" -> info
                else -> null
            }
        } as ImageProxy
    }

    private fun openScanner() = Robolectric.buildActivity(BarcodeScanXActivity::class.java).setup().get()

    private fun scan(activity: BarcodeScanXActivity, text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE) {
        // ViewModelProvider returns the activity's own model instance, so the analyzer reports
        // into the model the activity uses.
        val model = ViewModelProvider(activity)[BarcodeViewModel::class.java]
        // analyze is called directly on the frame, without CameraX, with the view finder passed to
        // the analyzer.
        BarcodeAnalyzer(activity.findViewById(R.id.view_finder), model).analyze(frame(text, format))
        ShopTest.await { true }
    }

    private fun closeLatestDialog(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The text is read before the button is pressed, because the caller compares it with the
        // expected error.
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShopTest.await { !dialog.isShowing }
        return message
    }

    @Test
    fun scannerOpensWithItsCameraScreenAndCloses() {
        val activity = openScanner()
        assertEquals(activity.getString(R.string.enjoy_merchant_offers), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment) is CameraFragment)
        // Opening the scanner must request the camera permission.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun paymentCodeKeepsTheReceiptAndOpensItsPageInTheShop() {
        val main = ShopTest.startMain().get()
        // A link with a receipt parameter is treated as a payment code; its receipt value 42 is
        // stored in mangomall_shared.
        val code = "https://shop.example/pay?receipt=42&ec=1"
        val scanner = openScanner()
        scan(scanner, code)
        assertTrue(scanner.isFinishing)
        assertEquals("42", context.getSharedPreferences("mangomall_shared", Context.MODE_PRIVATE).getString("receipt", null))
        // The shop loads the scanned link after it is passed through AppConfig's URL template as
        // the format argument.
        ShopTest.await { ShopTest.loadedUrl(main) == String.format(AppConfig.config.urlTemplate(), code) }
    }

    @Test
    fun otherCodesOpenTheBrowserOrSayWhatIsWrongThenScanAgain() {
        val scanner = openScanner()
        // Earlier start requests are cleared, so nextStartedActivity below shows only what the
        // scans start.
        shadowOf(scanner).clearNextStartedActivities()
        scan(scanner, "some text")
        assertEquals(scanner.getString(R.string.qr_code_content_error), closeLatestDialog())

        // This code's text is not a link either, yet the format error is shown, not the content
        // error.
        scan(scanner, "aztec text", BarcodeFormat.AZTEC)
        assertEquals(scanner.getString(R.string.qr_code_format_error), closeLatestDialog())

        scan(scanner, "https://shop.example/brand")
        assertEquals(Uri.parse("https://shop.example/brand"), shadowOf(scanner).nextStartedActivity.data)
        // Until restartScan, further codes are not handed on.
        scan(scanner, "more text")
        // Null, because the previous link was handed on and scanning has not been restarted.
        assertNull(shadowOf(scanner).nextStartedActivity)
    }

    @Test
    fun decoderFindsTheCodesInAnImage() {
        // A null image gives a null task rather than an error.
        assertNull(VisionImageDecoder.getInstance().scanBarcodes(null))
        val image = InputImage.fromMediaImage(frame("hello", BarcodeFormat.DATA_MATRIX).image!!, 0)
        // Each barcode is compared by raw text and ML Kit format code, so the DATA_MATRIX written
        // by ZXing must come back as FORMAT_DATA_MATRIX.
        val barcodes = VisionImageDecoder.getInstance().scanBarcodes(image)!!.result
        assertEquals(listOf("hello" to Barcode.FORMAT_DATA_MATRIX), barcodes.map { it.rawValue to it.format })
    }

    @Test
    fun imagesAreScaledDownAndTurnedUpright() {
        val file = File(context.cacheDir, "photo.jpg")
        file.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // ORIENTATION_ROTATE_90 in the file's EXIF means the 400x200 picture must come back turned
        // to 200x400.
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val bytes = file.readBytes()
        val uri = Uri.parse("content://cc.quarovo.mangomall.test/photo.jpg")
        // The lambda gives a new stream for each open of the content URI.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }

        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ExifBitmapUtils.getExifOrientation(context.contentResolver, uri))
        // A URI the resolver cannot open yields orientation 0 instead of an exception.
        assertEquals(0, ExifBitmapUtils.getExifOrientation(context.contentResolver, Uri.parse("https://shop.example/photo.jpg")))
        val bitmap = ExifBitmapUtils.loadScaledBitmap(context, uri, 100)!!
        // Turned to 200x400 and scaled by 4 so that its 400 side becomes 100, the bitmap is
        // 50x100.
        assertEquals(50 to 100, bitmap.width to bitmap.height)
    }
}
