package com.elvevia.app.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elvevia.app.robot.RobotSceneBanner

internal class RobotBannerItem(
    private val askRobot: MutableState<Boolean>,
) {
    /**
     * Shows the robot banner for the learning scene. A click only sets askRobot to true.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Click handler is created once and kept in the composition slot
        // Stored without keys, so it keeps writing to the askRobot held when this slot was
        // first filled.
        val onClick = remember { { askRobot.value = true } }
        RobotSceneBanner("learning", null, compact = true, onClick = onClick)
    }
}
