/*
 * Renders a fixed string as one lazy-list row in the theme's error color.
 */
package com.elvevia.app.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The text is fixed at construction, so showing a new message needs a new instance.
 */
internal class ErrorTextItem(
    private val text: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text     = text,
            color    = MaterialTheme.colorScheme.error,
        )
    }
}
