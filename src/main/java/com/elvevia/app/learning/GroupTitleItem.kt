package com.elvevia.app.learning

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand

/**
 * Heading row for a group. It is bold teal text at 13sp with 6dp top padding, and the text is
 * fixed per instance.
 */
internal class GroupTitleItem(
    private val group: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // When nothing is flagged as changed and skipping is allowed, the heading is not redrawn.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1309967718, changed, -1, "com.elvevia.app.learning.LearningScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LearningScreen.kt:271)")
        }
        // Every Text parameter not listed here keeps its default.
        Text(
            text     = group,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color    = Brand.Teal,
            composer = composer,  changed = 200112,
            modifier = Modifier.padding(top = 6.dp),
            changed1 = 0,
            default  = 131024,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
