/*
 * Draws an error message in the theme's error colour at 13 sp inside a lazy list item.
 */
package com.elvevia.app.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ErrorText(e: String) {
    // The caller decides when this is shown; the function draws whatever string it receives.
    Text(
        text = e,
        color = MaterialTheme.colorScheme.error,
        fontSize = 13.sp,
    )
}
