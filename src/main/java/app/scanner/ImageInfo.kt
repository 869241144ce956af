package app.scanner

/** Size and rotation of a camera frame, kept beside it while it is scanned. */
data class ImageInfo(val width: Int, val height: Int, val rotationDegrees: Int)
