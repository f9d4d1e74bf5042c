/*
 * Draws one row of the wheel. The row's distance from the centered index sets its label's opacity,
 * size and weight, so the centered row stands out and its neighbours fade.
 */
package com.elvevia.app.auth

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand
import kotlin.math.abs

private class BirthWheelItemContent(
    private val items: List<Any>,
    private val label: (Int) -> String,
    private val centered: State<Int>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int): Unit {
        // Each item must be an Int, or this cast throws.
        val value = items[i] as Int
        // For example, i = 5 with centered = 3 gives a distance of 2, so the row uses 0.28 alpha,
        // 18.sp and Medium weight.
        val dist = abs(i - centered.value)
        val text = label(value)
        val color = Brand.navy.copy(alpha = when (dist) {
            0 -> 1f
            1 -> 0.55f
            else -> 0.28f
        })
        // Only the centered row is enlarged and bold. Rows on either side keep the same size and
        // weight and differ only in alpha.
        val fontSize = if (dist == 0) 21.sp else 18.sp
        val fontWeight = if (dist == 0) FontWeight.Bold else FontWeight.Medium
        Text(
            text = text,
            modifier = Modifier
                .height(WHEEL_ROW)
                .wrapContentHeight(Alignment.CenterVertically),
            fontSize = fontSize,
            fontWeight = fontWeight,
            color = color,
        )
    }
}
