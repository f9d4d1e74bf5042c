/*
 * Immutable value holding a subject's id, name, emoji, Compose color and tagline.
 */
package com.elvevia.app.companion

import androidx.compose.ui.graphics.Color

/**
 * Equality, hashing and copy cover all five fields, color included.
 */
data class QASubject(
    val id: String,
    val name: String,
    val emoji: String,
    val color: Color,
    val tagline: String,
)
