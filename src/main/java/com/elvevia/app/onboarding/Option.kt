package com.elvevia.app.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at top level, so only code in this file can use it.
 */
private data class Option(val key: String, val icon: ImageVector, val title: String, val sub: String)
