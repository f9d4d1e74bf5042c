/*
 * Wraps content in Material 3 with the default light or dark color scheme.
 */
package com.elvevia.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun ElveviaTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Passing false does not force light: the system dark setting still selects the dark scheme.
    val dark = darkTheme || isSystemInDarkTheme()
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    MaterialTheme(colorScheme = scheme, content = content)
}
