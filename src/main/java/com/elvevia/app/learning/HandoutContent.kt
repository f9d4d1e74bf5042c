/*
 * Composable that flattens a LessonHandout into a single column of Text rows spaced 10 dp apart,
 * skipping section headings or bodies that are null or blank.
 */
package com.elvevia.app.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** 渲染讲义：标题 / 各节标题 + 正文 / 例题与解题步骤 */
@Composable
fun HandoutContent(handout: LessonHandout) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A null title falls back to a fixed label, but a blank title is shown as given.
        Text(handout.title ?: "讲义", style = MaterialTheme.typography.titleMedium)
        handout.sections.forEach { section ->
            section.heading?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.titleSmall)
            }
            section.body?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The examples label is shown only when there is at least one example.
        if (handout.examples.isNotEmpty()) {
            Text("例题", style = MaterialTheme.typography.titleSmall)
            handout.examples.forEachIndexed { i, ex ->
                Text("例 ${i + 1}：${ex.stem.orEmpty()}", style = MaterialTheme.typography.bodyMedium)
                // Step numbering restarts at 1 within each example.
                ex.steps.forEachIndexed { si, step ->
                    Text(
                        "${si + 1}. $step",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary
                    )
                }
            }
        }
    }
}
