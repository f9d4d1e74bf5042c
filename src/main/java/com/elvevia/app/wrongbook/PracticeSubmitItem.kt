/*
 * Draws a full-width submit button. On click it launches submitPractice in the given coroutine
 * scope and passes along the question's identity and the shared states for answer, submitting,
 * error and result.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PracticeSubmitItem(
    private val token: String?,
    private val scope: CoroutineScope,
    private val api: WrongBookApi,
    private val questionId: Long,
    private val source: String?,
    private val submitting: MutableState<Boolean>,
    private val answer: MutableState<String>,
    private val error: MutableState<String?>,
    private val result: MutableState<AnswerResult?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The button is enabled only when no submission is running and the answer is not blank. A
        // null token makes the click do nothing. The lambda is remembered on token, scope, api,
        // questionId and source.
        Button(
            onClick = remember(token, scope, api, questionId, source) { { if (token != null) scope.launch { submitPractice(token, api, questionId, source, submitting, answer, error, result) } } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting.value && answer.value.isNotBlank(),
            content = { PracticeSubmitLabel(submitting) },
        )
    }
}
