package com.elvevia.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Brand {
    /**
     * ARGB hex; the leading FF makes each color fully opaque.
     */
    val Navy = Color(0xFF0B3D5C)
    val NavyDeep = Color(0xFF072A40)
    val Teal = Color(0xFF1A7A6D)
    val Mint = Color(0xFF5FD3BC)
    val Gold = Color(0xFFE8B54A)
    val PageBg = Color(0xFFF3F8F7)
    val FieldBg = Color(0xFFF5F8F9)
    val Border = Color(0xFFDBE5E8)
    val TextSecondary = Color(0xFF5C6B78)

    val HeroGradient =
        Brush.linearGradient(colors = listOf(Teal, Navy, NavyDeep))

    val ButtonGradient =
        Brush.horizontalGradient(colors = listOf(Teal, Navy))

    // Lower-camel names the screens read; JvmName keeps their getters apart from the PascalCase ones.
    @get:JvmName("navyAlias") val navy get() = Navy
    @get:JvmName("tealAlias") val teal get() = Teal
    @get:JvmName("accentAlias") val accent get() = Teal
    @get:JvmName("mintAlias") val mint get() = Mint
    @get:JvmName("goldAlias") val gold get() = Gold
    @get:JvmName("pageBgAlias") val pageBg get() = PageBg
    @get:JvmName("fieldBgAlias") val fieldBg get() = FieldBg
    @get:JvmName("borderAlias") val border get() = Border
    @get:JvmName("textSecondaryAlias") val textSecondary get() = TextSecondary
    @get:JvmName("heroGradientAlias") val heroGradient get() = HeroGradient
    @get:JvmName("buttonGradientAlias") val buttonGradient get() = ButtonGradient

    /**
     * Each URL starts with the prefix isLegalPage checks, and titleFor matches its file name.
     */
    const val PRIVACY_URL = "https://www.studyhub.example/legal/privacy.html"
    const val TERMS_URL = "https://www.studyhub.example/legal/terms.html"
    const val CHILDREN_URL = "https://www.studyhub.example/legal/children.html"

    /** The customer service hotline the guest home dials. */
    const val HOTLINE = "400-000-0000"
}
