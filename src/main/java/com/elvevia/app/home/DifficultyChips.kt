/*
 * Emits one selectable chip per BANK_LEVELS entry inside a flow row, reading and writing the
 * shared difficulty state.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 难度筛选：每档难度一个 chip，点中即写回 difficulty。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DifficultyChips(
    difficulty: MutableState<Int>,
) {
    // Each entry's first element is the stored level and its second the label; a click stores the
    // level, so on recomposition that chip shows selected and the rest do not.
    BANK_LEVELS.forEach { lv ->
        val level = lv.first
        // If no entry's level equals difficulty.value, no chip is shown as selected.
        QuestionBankChip(
            selected = difficulty.value == level,
            label = lv.second,
            onClick = { difficulty.value = level },
        )
    }
}
