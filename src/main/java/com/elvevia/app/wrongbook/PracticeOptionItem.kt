/*
 * Draws one answer option as a list row. Clicking the row writes the option's label into the
 * shared answer state, which the leading content also reads.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PracticeOptionItem(
    private val options: List<QuestionSnapshot.Option>,
    private val result: MutableState<AnswerResult?>,
    private val answer: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val option = options[index]
        // A null label falls back to an empty string, so the headline, the leading content and the
        // click handler all get a non-null label.
        val label = option.label.orEmpty()
        // Clicks work only while no result exists, so the choice is frozen after grading. The
        // click lambda is remembered per label.
        ListItem(
            headlineContent = { PracticeOptionHeadline(label, option) },
            leadingContent = { PracticeOptionLeading(label, answer, result) },
            modifier = Modifier.clickable(enabled = result.value == null, onClick = remember(label) { { answer.value = label } }),
        )
    }
}
