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
 * Passes the state holders themselves rather than their values, so loadQuestions can read and
 * write the current filters and results.
 */
@Composable
internal fun LazyItemScope.ActionButton(
    session: AppSession,
    scope: CoroutineScope,
    api: LearningApi,
    pointDelegate: MutableState<KnowledgePointItem?>,
    loadingDelegate: MutableState<Boolean>,
    qtypeDelegate: MutableState<String>,
    difficultyDelegate: MutableState<Int>,
    questionsDelegate: MutableState<List<VariantQuestion>>,
    errorDelegate: MutableState<String?>,
) {
    // 需先选中知识点，且不在加载中
    val enabled = pointDelegate.value != null && !loadingDelegate.value
    // A disabled Button ignores clicks, so loadQuestions is never invoked while no point is
    // selected or loadingDelegate is true.
    Button(
        onClick = {
            loadQuestions(
                session,
                scope,
                pointDelegate,
                loadingDelegate,
                api,
                qtypeDelegate,
                difficultyDelegate,
                questionsDelegate,
                errorDelegate,
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        content = { ActionButtonLabel(loadingDelegate, questionsDelegate) },
    )
}
