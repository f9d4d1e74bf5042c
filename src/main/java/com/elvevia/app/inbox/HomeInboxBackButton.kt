package com.elvevia.app.inbox

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 顶部返回键（无回调时空） */
internal class HomeInboxBackButton(private val onBack: (() -> Unit)?) {
    @Composable
    operator fun invoke() {
        // Renders nothing when onBack is null, so the navigation slot stays empty.
        onBack?.let { back ->
            TextButton(onClick = back) { Text("‹ 返回") }
        }
    }
}
