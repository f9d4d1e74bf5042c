package com.elvevia.app.learning

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvevia.app.robot.RobotSceneBanner

/**
 * Robot banner row with 12dp bottom padding. A click sets askRobot to true.
 */
internal class RobotIntroItem(
    private val askRobot: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-169619809, changed, -1, "com.elvevia.app.learning.LearningScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LearningScreen.kt:305)")
        }
        // The modifier is rebuilt on every composition. Only the click handler is remembered.
        val modifier = Modifier.padding(bottom = 12.dp)
        // Click handler is created once and kept in the composition slot
        composer.startReplaceGroup(-1396284476)
        var remembered = composer.rememberedValue()
        if (remembered === Composer.Empty) {
            // Kept without keys, so the handler stays bound to the askRobot from this slot's first
            // composition.
            remembered = { askRobot.value = true }
            composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        // Same banner as the plain robot row, except this one passes the padding modifier.
        RobotSceneBanner("learning", null, modifier, null, true, onClick, composer, 221622, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
