/*
 * Shows one question's stem and options, a submit action and, after submitting, the grading
 * result: verdict, standard answer, numbered solution steps and wrong-book status. The four state
 * holders are keyed by questionId, so opening another question starts with no answer, error or
 * result. submitPractice sets the submitting flag, calls submitAnswer on Dispatchers.IO and stores
 * either the result or the error message. Once a result exists, the option radios are disabled.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 现练现评：作答一题，提交后看判题结果、标准答案、解题步骤和错题状态。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PracticeScreen(
    questionId: Long,
    stemText: String,
    options: List<QuestionSnapshot.Option>,
    source: String,
    api: WrongBookApi,
    token: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every state holder is keyed by questionId, so a different question starts blank.
    val answer = remember(questionId) { mutableStateOf("") }
    val submitting = remember(questionId) { mutableStateOf(false) }
    val error = remember(questionId) { mutableStateOf<String?>(null) }
    val result = remember(questionId) { mutableStateOf<AnswerResult?>(null) }
    val scope = rememberCoroutineScope()
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { TopAppBar(title = { Text("练习") }, navigationIcon = { BackIcon(onClick = onBack) }) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { Text(stemText, style = MaterialTheme.typography.bodyLarge) }
            // Each option row is keyed by its label, with a null label turned into an empty
            // string.
            items(
                options.size,
                PracticeOptionKeyAt({ (it as QuestionSnapshot.Option).label.orEmpty() }, options),
                PracticeOptionContentTypeAt(PracticeOptionDefaultContentType, options),
            ) { PracticeOptionItem(options, result, answer)(this, it) }
            // The submit item gets all four state holders, so submitting can update the button,
            // error and result together.
            item { PracticeSubmitItem(token, scope, api, questionId, source, submitting, answer, error, result)(this) }
            // Error text is added only while an error is set; a success clears it.
            error.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
            result.value?.let { r ->
                item { PracticeResultText(r)(this) }
                // Shown only when correctAnswer and its value are both non-null.
                r.correctAnswer?.value?.let { a -> item { PracticeStandardAnswerText(a)(this) } }
                // Steps are paired with their index so each row's key is the index. Two steps with
                // identical text still get distinct keys. Missing solution or steps give an empty
                // list.
                val steps = r.solution?.steps.orEmpty().withIndex().toList()
                items(
                    steps.size,
                    PracticeItemKeyAt({ (it as IndexedValue<*>).index }, steps),
                    PracticeItemContentTypeAt(PracticeItemDefaultContentType, steps),
                ) { PracticeNumberedItem(steps)(this, it) }
                // The wrong-book status row appears only when the result carries a wrongItem.
                r.wrongItem?.let { w -> item { PracticeWrongItemStatusText(w)(this) } }
            }
        }
    }
}

/**
 * Renders "label. text", with a null option text shown as empty.
 */
@Composable
internal fun PracticeOptionHeadline(label: String, option: QuestionSnapshot.Option) = Text("$label. ${option.text.orEmpty()}")

/**
 * onClick is null, so the radio handles no taps itself. It is enabled only while no result exists,
 * so the choice locks after grading.
 */
@Composable
internal fun PracticeOptionLeading(label: String, answer: MutableState<String>, result: MutableState<AnswerResult?>) =
    RadioButton(selected = answer.value == label, onClick = null, enabled = result.value == null)

/**
 * The label reflects the submitting flag only.
 */
@Composable
internal fun PracticeSubmitLabel(submitting: MutableState<Boolean>) = Text(if (submitting.value) "提交中…" else "提交")

/** 提交作答并判题；失败时显示错误，已有结果保留。 */
internal suspend fun submitPractice(
    token: String,
    api: WrongBookApi,
    questionId: Long,
    source: String?,
    submitting: MutableState<Boolean>,
    answer: MutableState<String>,
    error: MutableState<String?>,
    result: MutableState<AnswerResult?>,
) {
    // Set before the request so the submit label switches at once.
    submitting.value = true
    try {
        // A null source is sent as an empty string. The result is replaced only when the call
        // returns, so on failure any earlier result stays on screen.
        result.value = withContext(Dispatchers.IO) { api.submitAnswer(token, questionId, answer.value, source.orEmpty()) }
        // Cleared only after success, so a previous error remains visible until a submission
        // works.
        error.value = null
    } catch (e: Throwable) {
        error.value = e.message
    }
    // Runs after both the success and the catch path, so the button label always returns to its
    // idle text.
    submitting.value = false
}
