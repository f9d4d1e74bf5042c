/*
 * Helpers for tests that drive the app while Compose's clock is paused. openMine turns
 * auto-advance off. Every wait then advances the clock 100 ms per poll until its condition holds
 * or 20 s of wall time pass. click waits for its text before tapping and then advances 300 ms.
 * scrollTo keeps scrolling the first scrollable node until a matching node lies fully inside its
 * bounds.
 */
package com.elvevia.app.mine

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.elvevia.app.AppTestBase
import org.robolectric.annotation.Config

/** Drives the 我的 tab on the test clock (the tabs show robots, so Compose never goes idle). */
@Config(qualifiers = "w360dp-h1800dp")
abstract class MineTestBase : AppTestBase() {
    fun openMine() {
        compose.mainClock.autoAdvance = false
        launch()
        click("我的")
        waitText("学习通知")
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // With auto-advance off, nothing on screen changes unless the clock is stepped here, so
        // each poll gives animations and pending work 100 ms before the condition is checked.
        compose.mainClock.advanceTimeBy(100)
        condition()
    }

    fun waitText(text: String, substring: Boolean = false) = waitUntil { has(text, substring) }

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        compose.onAllNodesWithText(text, substring).onFirst().performClick()
        compose.mainClock.advanceTimeBy(300)
    }

    /** Scrolls the settings list to [matcher]. */
    fun scrollTo(matcher: SemanticsMatcher) {
        var steps = 0
        waitUntil {
            val list = compose.onAllNodes(hasScrollAction()).onFirst()
            val view = list.fetchSemanticsNode().boundsInRoot
            val hit = compose.onAllNodes(matcher).fetchSemanticsNodes()
                .any { it.boundsInRoot.top >= view.top && it.boundsInRoot.bottom <= view.bottom }
            if (!hit) { // down first, then back up (an earlier scroll may have passed it)
                // Steps 0–19 scroll 400 px down and steps 20–39 scroll 400 px up, and the cycle
                // then repeats. That covers 8000 px each way, so a target above the current
                // position is reached on the way back.
                val dy = if (steps++ % 40 < 20) 400f else -400f
                list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
                compose.mainClock.advanceTimeBy(1000)
            }
            hit
        }
        compose.mainClock.advanceTimeBy(300)
    }

    fun scrollTo(text: String) = scrollTo(hasText(text))
}
