/*
 * Builds a sub-page shell: a text back button in the brand teal colour at the top, and the
 * caller's content filling the space below it.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elvevia.app.ui.theme.Brand

/** 子页外壳：顶部一个返回按钮（文字为 [label]），其下整屏放 [content]。 */
@Composable
fun BackWrapper(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    content: @Composable () -> Unit,
) {
    Column(modifier = modifier.fillMaxSize()) {
        TextButton(onClick = onBack) { Text(label, color = Brand.teal) }
        // weight(1f) gives the content all the height left under the button, so a scrolling child
        // gets a bounded height.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}
