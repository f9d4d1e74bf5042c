/*
 * Shows a short explanation for a knowledge point, a button that starts requestQuestions with the
 * session, scope, API and shared state holders, any note held in requestNote, and a link that
 * drafts a message for the buddy. The composable itself reads only requesting and requestNote and
 * writes only askBuddy; point, qtype, difficulty and error are handed on to requestQuestions.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvevia.app.learning.KnowledgePointItem
import com.elvevia.app.learning.LearningApi
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope

internal class RequestSection(
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val api: LearningApi,
    private val point: MutableState<KnowledgePointItem?>,
    private val requesting: MutableState<Boolean>,
    private val qtype: MutableState<String>,
    private val difficulty: MutableState<Int>,
    private val requestNote: MutableState<String?>,
    private val error: MutableState<String?>,
    private val askBuddy: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "题库里这个知识点暂时没有符合条件的题，可以换个难度，或请伙伴出题。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Button(onClick = {
                requestQuestions(session, scope, point, requesting, api, qtype, difficulty, requestNote, error)
            }, enabled = !requesting.value && requestNote.value == null
            ) {
                RequestButtonLabel(requesting).invoke()
            }
            requestNote.value?.let { Text(it, color = Brand.teal, fontSize = 13.sp) }
            // Writes a prefilled request naming the current point into askBuddy; point.value must
            // be non-null here, or the !! throws.
            TextButton(onClick = { askBuddy.value = "给我出几道「${point.value!!.name}」的练习题" }) {
                Text("去和伙伴说")
            }
        }
    }
}
