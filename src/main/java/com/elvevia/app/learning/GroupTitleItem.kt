/*
 * Draws a group heading as a lazy-list row in bold teal 13sp text with 6dp of top padding.
 */
package com.elvevia.app.learning

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand

internal class GroupTitleItem(
    private val group: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Padding is only on top, so there is no extra gap between the heading and the next row.
        Text(
            text     = group,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color    = Brand.teal,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
