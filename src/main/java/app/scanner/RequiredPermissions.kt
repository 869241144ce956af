/*
 * Runtime permission lists for the camera and for reading external storage.
 */
package app.scanner

import android.Manifest

val cameraPermissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

val storagePermissions: Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
