/*
 * Draws the language-change notice as a round pill with a teal language icon and the current
 * notice text. The AnimatedVisibilityScope receiver means it can only be called inside an
 * AnimatedVisibility content block, though the body uses none of that scope's members. Because it
 * reads languageNotice.value, the row recomposes whenever that state changes.
 */
package com.elvevia.app.companion

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand

// Language-change notice pill.
@Composable
internal fun AnimatedVisibilityScope.LanguageNoticeRow(languageNotice: MutableState<String?>) {
    // Modifier order matters: clip comes before background so the fill stays inside the circle,
    // and the last padding sits inside the border to give the inner spacing.
    Row(
        Modifier.padding(top = 6.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, Brand.teal.copy(alpha = 0.25f), CircleShape).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative for accessibility services.
        Icon(Icons.Default.Language, null, Modifier.size(14.dp), tint = Brand.teal)
        // A null notice is shown as empty text, and the Text is still composed.
        Text(languageNotice.value ?: "", color = Brand.teal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
