/*
 * Shows the graded outcome as a medium title. It picks both the wording and the color from whether
 * the answer was marked correct.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PracticeResultText(
    private val result: AnswerResult,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A correct answer shows "答对了" in the theme's primary color. A wrong answer shows "答错了" in
        // the error color.
        Text(
            text = if (result.correct) "答对了" else "答错了",
            color = if (result.correct) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
