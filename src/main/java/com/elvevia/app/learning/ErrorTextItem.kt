package com.elvevia.app.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row showing one error string in the theme's error colour. The text is fixed per instance, so a
 * new message needs a new item.
 */
internal class ErrorTextItem(
    private val text: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1892588639, changed, -1, "com.elvevia.app.learning.LearningScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LearningScreen.kt:262)")
        }
        // Only text and color are given. Every other Text parameter keeps its default.
        Text(
            text     = text,
            color    = MaterialTheme.colorScheme.error,
            composer = composer, changed = 0, changed1 = 0, default = 131066,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
