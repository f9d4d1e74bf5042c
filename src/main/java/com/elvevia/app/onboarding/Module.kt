package com.elvevia.app.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data-class equality compares key, name and icon together.
 */
private data class Module(val key: String, val name: String, val icon: ImageVector)
