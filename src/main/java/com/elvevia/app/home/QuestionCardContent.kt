/*
 * Draws the body of one question card: the stem text, capped at three lines, above a small teal
 * label naming the question type.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvevia.app.ui.theme.Brand
import com.elvevia.app.wrongbook.VariantQuestion

internal class QuestionCardContent(private val question: VariantQuestion) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // When the stem or its text is null, a label carrying the question id is shown
            // instead.
            Text(question.stem?.text ?: "题目 #${question.questionId}", maxLines = 3)
            // The type name is the second element of the first BANK_QTYPES pair whose first
            // element equals qtype; if none matches, a generic label is shown.
            Text(
                BANK_QTYPES.firstOrNull { it.first == question.qtype }?.second ?: "题目",
                color = Brand.teal,
                fontSize = 12.sp,
            )
        }
    }
}
