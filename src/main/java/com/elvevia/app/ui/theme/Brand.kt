/*
 * Brand colors, gradients, legal page URLs and the hotline, shared across the UI as fixed values.
 */
package com.elvevia.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Brand {
    val navy = Color(0xFF0B3D5C)
    val navyDeep = Color(0xFF072A40)
    val teal = Color(0xFF1A7A6D)
    val mint = Color(0xFF5FD3BC)
    val gold = Color(0xFFE8B54A)
    val pageBg = Color(0xFFF3F8F7)
    val fieldBg = Color(0xFFF5F8F9)
    val border = Color(0xFFDBE5E8)
    val textSecondary = Color(0xFF5C6B78)

    /**
     * With the default start and end offsets, this gradient runs diagonally across whatever area
     * it fills.
     */
    val heroGradient =
        Brush.linearGradient(colors = listOf(teal, navy, navyDeep))

    val buttonGradient =
        Brush.horizontalGradient(colors = listOf(teal, navy))

    val accent = teal

    /**
     * Each URL contains a keyword that LegalViewer.titleFor matches and starts with the prefix
     * that isLegalPage accepts.
     */
    const val PRIVACY_URL = "https://www.studyhub.example/legal/privacy.html"
    const val TERMS_URL = "https://www.studyhub.example/legal/terms.html"
    const val CHILDREN_URL = "https://www.studyhub.example/legal/children.html"

    /** The customer service hotline the guest home dials. */
    const val HOTLINE = "400-000-0000"
}
