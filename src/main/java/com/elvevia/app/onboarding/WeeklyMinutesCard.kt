/*
 * Binds a minutes picker to the caller's weekly float state, range 30 to 600, quick picks 120,
 * 180, 300 and 420, writing each change back.
 */
package com.elvevia.app.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState

@Composable
fun ColumnScope.WeeklyMinutesCard(weekly: MutableFloatState) {
    OnbMinutesPicker(
        value = weekly.floatValue,
        onChange = { weekly.floatValue = it },
        range = 30f..600f,
        steps = 18,
        unit = "周",
        quick = listOf(120, 180, 300, 420),
    )
}
