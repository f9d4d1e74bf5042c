/*
 * Shows the standard answer as one labeled text row inside a lazy list.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PracticeStandardAnswerText(
    private val answer: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text("标准答案：$answer")
    }
}
