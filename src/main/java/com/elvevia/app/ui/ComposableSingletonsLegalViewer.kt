package com.elvevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elvevia.app.ui.theme.Brand

/**
 * Held as top-level vals so every recomposition reuses the same lambda instance.
 */
internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭", color = Brand.Teal)
}

internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "重试", color = Brand.Teal)
}
