/*
 * Renders a chat bubble's text at fixed size and line height, in white for user messages and the
 * theme's onSurface color otherwise.
 */
package com.elvevia.app.companion

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun BubbleTextContent(
    bubbleText: String,
    item: ChatItem.Text,
) {
    Text(bubbleText, color = if (item.fromUser) Color.White else MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 23.sp)
}
