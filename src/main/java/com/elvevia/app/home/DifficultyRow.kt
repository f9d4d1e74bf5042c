/*
 * Lays out the difficulty chips in a FlowRow, so they continue on further lines when the lazy list
 * item is too narrow.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.DifficultyRow(
    difficulty: MutableState<Int>,
) {
    // Chips sit 8 dp apart horizontally; the difficulty holder is passed through unchanged, and
    // DifficultyChips both reads and writes it.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = { DifficultyChips(difficulty) },
    )
}
