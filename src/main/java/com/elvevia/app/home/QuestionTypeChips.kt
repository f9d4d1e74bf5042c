/*
 * Emits one selectable chip per BANK_QTYPES entry inside a flow row, reading and writing the
 * shared qtype state.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 题型筛选：每个题型一个 chip，点中即写回 qtype。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.QuestionTypeChips(
    qtype: MutableState<String>,
) {
    // Each entry's first element is the stored type key and its second the label; a click stores
    // the key, so on recomposition only that chip shows selected.
    BANK_QTYPES.forEach { qt ->
        val type = qt.first
        // If qtype.value matches no entry's key, no chip is shown as selected.
        QuestionBankChip(
            selected = qtype.value == type,
            label = qt.second,
            onClick = { qtype.value = type },
        )
    }
}
