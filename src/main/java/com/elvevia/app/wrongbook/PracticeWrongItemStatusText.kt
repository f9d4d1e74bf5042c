/*
 * Shows the wrong item's state and its run of correct answers as one text row.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PracticeWrongItemStatusText(
    private val item: WrongItem,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text("错题状态：${item.state} · 连对 ${item.correctStreak}")
    }
}
