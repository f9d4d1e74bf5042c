/*
 * Lays out the three reminder-time choices side by side as compact tiles; the caller's reminder
 * state holds the chosen key, and a tile is selected when its key equals that value.
 */
package com.elvevia.app.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.School
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 提醒时段：key、文案、图标。 */
internal val REMINDERS = listOf(
    Triple("after_school", "放学后", Icons.Filled.School),
    Triple("evening", "晚饭后", Icons.Filled.NightsStay),
    Triple("none", "不提醒", Icons.Filled.NotificationsOff),
)

@Composable
fun ColumnScope.ReminderRow(reminder: MutableState<String>) {
    // Because every tile gets weight(1f), the three share equally the width left after two 10.dp
    // gaps.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each Triple destructures as key, label, icon; only the key is written back, so reminder
        // holds after_school, evening or none, never the label.
        REMINDERS.forEach { (key, label, icon) ->
            OnbCompactTile(
                icon = icon,
                label = label,
                selected = reminder.value == key,
                modifier = Modifier.weight(1f),
                onClick = { reminder.value = key },
            )
        }
    }
}
