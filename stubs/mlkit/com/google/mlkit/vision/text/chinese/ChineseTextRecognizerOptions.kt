// Stand-in for ML Kit's Chinese text recognizer options: selects tesseract's simplified Chinese model.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(internal val language: String) {
    class Builder {
        fun build() = ChineseTextRecognizerOptions("chi_sim")
    }
}
