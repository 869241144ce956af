/*
 * Loads a picture from a Uri at reduced size and turns it upright using its EXIF orientation tag.
 * loadScaledBitmap reads the image twice: first only its size, to choose a sample size, then the
 * pixels. applyExifRotation then reads the orientation through getExifOrientation and applies a
 * matching rotation or mirror matrix.
 */
package app.scanner

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream
import kotlin.math.max

object ExifBitmapUtils {

    fun getExifOrientation(resolver: ContentResolver, uri: Uri): Int {
        // Only content and file URIs are read for EXIF data; any other scheme gives 0.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.scheme)
            && !ContentResolver.SCHEME_FILE.equals(uri.scheme)
        ) {
            return 0
        }
        var exif: ExifInterface? = null
        try {
            // A null stream or a failed read leaves exif null, so the result is 0.
            val source = resolver.openInputStream(uri) ?: return 0
            source.use { input ->
                exif = ExifInterface(input)
            }
        } catch (e: IOException) {
            Log.e("Utils", "Failed to open file to read rotation meta data: $uri", e)
        }
        // A missing tag gives ORIENTATION_NORMAL; 0 matches no case in applyExifRotation, so the
        // bitmap stays as decoded.
        return exif
            ?.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            ?: 0
    }

    @Throws(IOException::class)
    fun loadScaledBitmap(
        context: Context,
        imageUri: Uri,
        targetWidthOrHeight: Int
    ): Bitmap? {
        var imageStream: InputStream? = null
        var scaledImageStream: InputStream? = null
        try {
            imageStream = context.contentResolver.openInputStream(imageUri)
            // The first pass fills only outWidth and outHeight and decodes no pixels.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(imageStream, null, options)

            // Integer division: a 4000x3000 image with target 1000 gives max(4, 3) = 4. An image
            // smaller than the target gives 0, which BitmapFactory treats as 1. A target of 0
            // throws ArithmeticException.
            val sampleSize = max(
                options.outWidth / targetWidthOrHeight,
                options.outHeight / targetWidthOrHeight
            )

            val scaledOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            // The first stream was consumed by the bounds pass, so the pixels are decoded from a
            // new stream.
            scaledImageStream = context.contentResolver.openInputStream(imageUri)
            val bitmap = BitmapFactory.decodeStream(scaledImageStream, null, scaledOptions)
            return applyExifRotation(context.contentResolver, imageUri, bitmap)
        } finally {
            imageStream?.close()
            scaledImageStream?.close()
        }
    }

    private fun applyExifRotation(
        resolver: ContentResolver,
        imageUri: Uri,
        bitmap: Bitmap?
    ): Bitmap? {
        val exifOrientation = getExifOrientation(resolver, imageUri)
        var matrix: Matrix? = null

        // Rotate 270 uses -90 degrees; transpose and transverse rotate first and then mirror
        // horizontally, because each postRotate or postScale applies after the steps before it.
        when (exifOrientation) {
            ExifInterface.ORIENTATION_NORMAL -> return bitmap

            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix = Matrix()
                matrix.postRotate(90.0f)
            }

            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix = Matrix()
                matrix.postRotate(180.0f)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix = Matrix()
                matrix.postRotate(-90.0f)
            }

            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix = Matrix()
                matrix.postScale(-1.0f, 1.0f)
            }

            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix = Matrix()
                matrix.postScale(1.0f, -1.0f)
            }

            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix = Matrix()
                matrix.postRotate(90.0f)
                matrix.postScale(-1.0f, 1.0f)
            }

            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix = Matrix()
                matrix.postRotate(-90.0f)
                matrix.postScale(-1.0f, 1.0f)
            }
        }

        // A null bitmap with any orientation other than normal throws NullPointerException; with
        // filtering on, the new bitmap is smoothed.
        return if (matrix == null) {
            bitmap
        } else {
            Bitmap.createBitmap(bitmap!!, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }
}
