/*
 * Draws one star-rating row per MODULES entry, each reading and writing its rating in the shared
 * scores map under the module's key.
 */
package com.elvevia.app.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.elvevia.app.ui.theme.Brand

@Composable
fun ColumnScope.ModuleStarsCard(scores: SnapshotStateMap<String, Int>) {
    Column {
        // A module missing from scores shows 3 until its row reports a change; comparing idx with
        // lastIndex draws dividers only between rows.
        MODULES.forEachIndexed { idx, m ->
            OnbStarRow(
                icon = m.icon,
                name = m.name,
                star = scores[m.key] ?: 3,
                onChange = { scores[m.key] = it },
            )
            if (idx < MODULES.lastIndex) {
                // divider between rows
                HorizontalDivider(
                    color = Brand.border.copy(alpha = 0.5f),
                )
            }
        }
    }
}
