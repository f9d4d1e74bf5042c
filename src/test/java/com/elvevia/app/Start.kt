package com.elvevia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity under Robolectric (the app's host here) against the stand-in
 * server, prints the text of the screen it shows and writes a screenshot of the window.
 */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen : AppTestBase() {
    @Test fun show() {
        launch()
        compose.waitUntil(20_000) { runCatching { compose.onRoot().printToString().contains("Text") }.getOrDefault(false) }
        compose.mainClock.advanceTimeBy(2_000)
        println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        val png = File(System.getProperty("elvevia.screenshot", "start-screen.png")).absoluteFile
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: $png")
    }
}
