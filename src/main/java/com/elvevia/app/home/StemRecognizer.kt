/*
 * Turns a question image, given as a Bitmap (rotation 0) or a local content Uri, into text using
 * on-device ML Kit Chinese recognition; both overloads build an InputImage and go through run.
 */
package com.elvevia.app.home

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.tasks.await

/**
 * 端侧 OCR（ML Kit 中文识别）：把题图识别成题干文字。
 */
object StemRecognizer {
    /**
     * The client is built on first use, and that one instance then serves every later call.
     */
    private val recognizer by lazy { TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build()) }

    /** 识别一张题图 Bitmap → 识别出的题干文字（按识别块自上而下拼接）。 */
    suspend fun recognize(bitmap: Bitmap): String =
        run(InputImage.fromBitmap(bitmap, 0))

    /** 识别一张本地图片（[uri]：图片的内容 Uri）→ 识别出的题干文字。 */
    suspend fun recognize(context: Context, uri: Uri): String =
        run(InputImage.fromFilePath(context, uri))

    /**
     * Blocks are ordered by the top edge of their bounding box; a block with no box counts as 0,
     * so it comes first.
     */
    private suspend fun run(image: InputImage): String {
        // Suspends until the ML Kit task finishes; if the task fails, its exception is thrown
        // here.
        val result = recognizer.process(image).await()
        return result.textBlocks
            .sortedBy { it.boundingBox?.top ?: 0 }
            .joinToString("\n") { it.text }
            .trim()
    }
}
