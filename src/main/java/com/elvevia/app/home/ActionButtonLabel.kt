/*
 * Picks the action button's text from the shared loading and questions states.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elvevia.app.wrongbook.VariantQuestion

@Composable
internal fun RowScope.ActionButtonLabel(
    loading: MutableState<Boolean>,
    questions: MutableState<List<VariantQuestion>>,
) {
    // Loading wins over the list: while loading, the first string shows even if questions exist;
    // otherwise an empty list gives the second string and a non-empty one the third.
    val label =
        if (loading.value) "取题中…" else if (questions.value.isEmpty()) "开始挑题" else "换一批"
    Text(
        text = label,
    )
}
