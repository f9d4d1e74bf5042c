// Stand-in for ML Kit's recognised Text: the blocks tesseract found, each with its text and box.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val text: String, val boundingBox: Rect?)
}
