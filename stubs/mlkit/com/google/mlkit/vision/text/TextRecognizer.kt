// Stand-in for ML Kit's TextRecognizer: runs `tesseract <image> stdout -l <lang> tsv` (Debian packages
// tesseract-ocr, tesseract-ocr-chi-sim) on a worker thread and builds the text blocks from the TSV rows:
// level 2 rows give a block's box, level 5 rows its words (grouped into lines).
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.IOException
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val language: String) {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "text-recognizer").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> = Tasks.call(worker) {
        val proc = ProcessBuilder("tesseract", image.file.path, "stdout", "-l", language, "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val rows = proc.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }.filter { it.size >= 12 }
        if (proc.waitFor() != 0) throw IOException("tesseract failed (${proc.exitValue()})")
        val boxes = rows.filter { it[0] == "2" }.associate { r ->
            val (l, t, w, h) = r.subList(6, 10).map(String::toInt)
            r[2] to Rect(l, t, l + w, t + h)
        }
        val words = rows.filter { it[0] == "5" && it[11].isNotBlank() }
        Text(words.groupBy { it[2] }.map { (block, ws) ->
            val lines = ws.groupBy { it[3] to it[4] }.values.map { line -> joinWords(line.map { it[11].trim() }) }
            Text.TextBlock(lines.joinToString("\n"), boxes[block])
        })
    }

    // Words of Latin script keep a space between them; Chinese characters join directly.
    private fun joinWords(words: List<String>) =
        words.reduce { a, b -> if (a.last().code < 128 && b.first().code < 128) "$a $b" else a + b }
}
