/*
 * Sorts the window width into three classes, provides the result to a composable subtree, and
 * centers content within a maximum width.
 */
package com.elvevia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp

enum class WidthClass { Compact, Medium, Expanded }

/**
 * Readers outside any ProvideWidthClass get Compact.
 */
val LocalWidthClass = staticCompositionLocalOf { WidthClass.Compact }

/** Window width classes at 600dp and 840dp. */
@Composable
fun ProvideWidthClass(content: @Composable () -> Unit) {
    val w = LocalConfiguration.current.screenWidthDp
    // Lower bounds are inclusive: 599dp is Compact, 600dp and 700dp are Medium, and 840dp and
    // wider are Expanded.
    val c = if (w < 600) WidthClass.Compact else if (w < 840) WidthClass.Medium else WidthClass.Expanded
    CompositionLocalProvider(LocalWidthClass provides c, content = content)
}

@Composable
fun CenteredContent(maxWidth: Dp, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // The inner box is capped at maxWidth but shrinks to the available width on narrower
        // screens.
        Box(Modifier.widthIn(max = maxWidth)) { content() }
    }
}
