/*
 * Renders the question at a given index of the shared list as a full-width card whose body comes
 * from QuestionCardContent; tapping the card stores that question in the practice state.
 */
package com.elvevia.app.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.elvevia.app.wrongbook.VariantQuestion

internal class QuestionItem(
    private val questions: MutableState<List<VariantQuestion>>,
    private val practice: MutableState<VariantQuestion?>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // index must lie within questions.value or the lookup throws.
        val q = questions.value[index]
        Card(Modifier.fillMaxWidth().clickable { practice.value = q }) {
            QuestionCardContent(q).invoke()
        }
    }
}
