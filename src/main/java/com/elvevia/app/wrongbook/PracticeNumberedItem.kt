/*
 * Draws one lazy-list row as a numbered line, taking the number and text from an indexed string.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PracticeNumberedItem(
    private val items: List<IndexedValue<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The stored index counts from zero, so index 0 with value "x" shows "1. x".
        Text("${item.index + 1}. ${item.value}")
    }
}
