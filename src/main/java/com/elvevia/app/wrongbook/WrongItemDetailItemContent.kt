/*
 * Draws one row of a lazy list of variant questions: it looks up the question by index, keeps a
 * WrongItemDetailPracticeClick built from that question and the shared practiceState, and shows
 * the stem with a trailing arrow.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Renders one variant question as a clickable list row that starts practising it.
class WrongItemDetailItemContent(
    private val items: List<VariantQuestion>,
    private val practiceState: MutableState<PracticeTarget?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val question = items[index]
        // Keyed on the question, so the handler is rebuilt only when this row's question changes.
        val onClick = remember(question) { WrongItemDetailPracticeClick(question, practiceState) }
        // A null stem or null text shows an empty headline.
        ListItem(
            headlineContent = {
                Text(text = question.stem?.text.orEmpty())
            },
            modifier = Modifier.clickable(onClick = onClick),
            trailingContent = {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            },
        )
    }
}
