/*
 * Shows the home layout status message in small secondary text, or a fixed fallback string when
 * message holds null.
 */
package com.elvevia.app.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MessageTextItem(scope: LazyGridItemScope, message: MutableState<String?>) {
    Text(
        message.value ?: "配置暂不可用，已使用本地默认布局",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall,
    )
}
