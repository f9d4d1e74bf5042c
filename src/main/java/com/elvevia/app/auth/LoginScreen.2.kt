package com.elvevia.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand

// Progress indicator: step 1 finished, step 2 current, step 3 pending, joined by short bars.
@Composable
internal fun StepBar() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        StepDot("✓", done = true, current = false); Box(Modifier.size(42.dp, 3.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = .9f)))
        // A dimmer bar leads to the pending step.
        StepDot("2", done = true, current = true); Box(Modifier.size(42.dp, 3.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = .3f))); StepDot("3", done = false, current = false)
    }
}
@Composable private fun StepDot(label: String, done: Boolean, current: Boolean) {
    // Only the current step gets this 34dp halo, a 4dp translucent ring around the 26dp dot.
    Box(Modifier.size(34.dp).clip(CircleShape).background(if (current) Color.White.copy(alpha = .25f) else Color.Transparent), contentAlignment = Alignment.Center) {
        // The done check comes first, so step 2 (done and current) gets a solid white fill. Dots
        // that are not done get 25% white whether current or not.
        Box(Modifier.size(26.dp).clip(CircleShape).background(when { done -> Color.White; current -> Color.White.copy(alpha = .25f); else -> Color.White.copy(alpha = .25f) }), contentAlignment = Alignment.Center) {
            // The check mark is teal. The current label is navy so it reads on the white fill, and
            // other labels are 80% white.
            Text(label, color = if (label == "✓") Brand.teal else if (current) Brand.navy else Color.White.copy(alpha = .8f), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
