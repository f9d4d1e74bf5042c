package com.elvevia.app.home

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 题型筛选：每个题型一个 chip，点中即写回 qtype。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.QuestionTypeChips(
    qtypeDelegate: MutableState<String>,
) {
    val qtypeLocal = qtypeDelegate
    // Each pair is (value written to qtype, chip label); a chip shows as selected only when its
    // value equals the current qtype.
    BANK_QTYPES.forEach { qt ->
        val selected = qt.first
        QuestionBankChip(
            selected = qtypeLocal.value == selected,
            label = qt.second,
            onClick = { qtypeLocal.value = selected },
        )
    }
}
