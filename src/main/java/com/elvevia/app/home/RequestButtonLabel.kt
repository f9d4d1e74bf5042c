/*
 * Renders the request button's text, which switches to an in-progress label while the shared
 * requesting flag is true.
 */
package com.elvevia.app.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RequestButtonLabel(private val requesting: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Text(if (requesting.value) "提交中…" else "让伙伴出题")
    }
}
