package com.elvevia.app.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elvevia.app.robot.RobotSceneBanner

internal class RobotBannerItem(
    private val askRobot: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Shows the robot banner for the learning scene. A click only sets askRobot to true.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // If the changed flags report nothing new and the composer allows skipping, the row reuses
        // its last output.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-184735361, changed, -1, "com.elvevia.app.learning.LearningScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LearningScreen.kt:233)")
        }
        // Click handler is created once and kept in the composition slot
        composer.startReplaceGroup(-1396436732)
        var remembered = composer.rememberedValue()
        if (remembered === Composer.Empty) {
            // Stored without keys, so it keeps writing to the askRobot held when this slot was
            // first filled.
            remembered = { askRobot.value = true }
            composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        RobotSceneBanner("learning", null, null, null, true, onClick, composer, 221238, 12)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
