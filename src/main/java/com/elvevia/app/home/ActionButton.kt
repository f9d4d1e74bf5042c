/*
 * Renders a full-width button that, once a knowledge point is selected and nothing is loading,
 * passes the session, coroutine scope, API and every filter and result state to loadQuestions. The
 * same loading and questions holders go to ActionButtonLabel, so any change loadQuestions makes to
 * them updates both the button text and its enabled state on recomposition.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elvevia.app.learning.KnowledgePointItem
import com.elvevia.app.learning.LearningApi
import com.elvevia.app.session.AppSession
import com.elvevia.app.wrongbook.VariantQuestion
import kotlinx.coroutines.CoroutineScope

/**
 * The button keeps no state of its own: every parameter is a holder or dependency owned by the
 * caller, and only point and loading are read here, to decide enablement.
 */
@Composable
internal fun LazyItemScope.ActionButton(
    session: AppSession,
    scope: CoroutineScope,
    api: LearningApi,
    point: MutableState<KnowledgePointItem?>,
    loading: MutableState<Boolean>,
    qtype: MutableState<String>,
    difficulty: MutableState<Int>,
    questions: MutableState<List<VariantQuestion>>,
    error: MutableState<String?>,
) {
    // 需先选中知识点，且不在加载中
    val enabled = point.value != null && !loading.value
    // A disabled Button ignores clicks, so loadQuestions is never invoked while no point is
    // selected or loading is true.
    Button(
        onClick = {
            loadQuestions(
                session,
                scope,
                point,
                loading,
                api,
                qtype,
                difficulty,
                questions,
                error,
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        content = { ActionButtonLabel(loading, questions) },
    )
}
