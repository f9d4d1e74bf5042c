// Stand-in for ML Kit's TextRecognition entry point: clients run Debian's tesseract CLI.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.language)
}
