// Stand-in for ML Kit's InputImage (Google's on-device ML Kit is not served here): the image is kept as a
// file, which the stand-in TextRecognizer hands to Debian's tesseract.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(internal val file: File) {
    companion object {
        /** rotationDegrees: only 0 (upright) is used by the app. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val f = File.createTempFile("input-image", ".png").apply { deleteOnExit() }
            f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return InputImage(f)
        }

        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val f = File.createTempFile("input-image", ".img").apply { deleteOnExit() }
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
            input.use { i -> f.outputStream().use { i.copyTo(it) } }
            return InputImage(f)
        }
    }
}
