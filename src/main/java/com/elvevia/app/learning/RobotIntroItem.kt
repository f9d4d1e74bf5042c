package com.elvevia.app.learning

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvevia.app.robot.RobotSceneBanner

/**
 * Robot banner row with 12dp bottom padding. A click sets askRobot to true.
 */
internal class RobotIntroItem(
    private val askRobot: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The modifier is rebuilt on every composition. Only the click handler is remembered.
        val modifier = Modifier.padding(bottom = 12.dp)
        // Click handler is created once and kept in the composition slot
        // Kept without keys, so the handler stays bound to the askRobot from this slot's first
        // composition.
        val onClick = remember { { askRobot.value = true } }
        // Same banner as the plain robot row, except this one passes the padding modifier.
        RobotSceneBanner("learning", null, modifier, compact = true, onClick = onClick)
    }
}
