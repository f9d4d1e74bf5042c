/*
 * Draws the companion header card and a typing indicator with Jetpack Compose. RobotStage parses
 * the robot colour once and turns the mood into a thinking flag. It hands both to Halo and
 * TitleBlock, so the halo pulse and the gold status dot switch together. The compact flag picks a
 * single row or a centred column and also sets the corner radius, shadow depth and avatar size.
 * TypingDots runs its own infinite transition and shares no state with the stage.
 */
package com.elvevia.app.companion

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.robot.ChatStrings
import com.elvevia.app.robot.RobotAvatar
import com.elvevia.app.robot.RobotCatalog
import com.elvevia.app.robot.RobotMood
import com.elvevia.app.ui.theme.Brand
import kotlin.math.sin

/**
 * Hero stage for a companion (avatar halo + name + status).
 * The compact form lays everything out in a single row; the full form stacks it in a centered column.
 */
@Composable
fun RobotStage(
    robot: RobotCatalog.Robot,
    name: String,
    mood: RobotMood,
    compact: Boolean,
    status: String,
    languageCode: String,
    strings: ChatStrings,
    modifier: Modifier = Modifier,
) {
    // A malformed robot.color gives the fallback colour instead of throwing, so a bad catalogue
    // entry still renders.
    val accent = parseHex(robot.color)
    // Both Thinking and Speaking count as busy. The flag animates the halo and turns the status
    // dot gold.
    val thinking = mood == RobotMood.Thinking || mood == RobotMood.Speaking
    val corners = RoundedCornerShape(if (compact) 22.dp else 28.dp)

    // Modifier order matters here. Shadow comes before clip so it is drawn outside the rounded
    // shape, and clip comes before the backgrounds so both gradients follow the corners. The
    // accent gradient's infinite x centre resolves to the right edge, so the glow sits in the
    // top-right corner. animateContentSize animates the height change when compact flips.
    Box(
        modifier
            .fillMaxWidth()
            .shadow(if (compact) 8.dp else 14.dp, corners, ambientColor = Brand.navyDeep, spotColor = Brand.navyDeep)
            .clip(corners)
            .background(Brand.heroGradient)
            .background(Brush.radialGradient(listOf(accent.copy(alpha = 0.55f), Color.Transparent), center = Offset(Float.POSITIVE_INFINITY, 0f), radius = if (compact) 420f else 700f))
            .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.35f), Color.White.copy(alpha = 0.05f))), corners)
            .animateContentSize(),
    ) {
        if (compact) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Halo(robot, mood, thinking, accent, avatarSize = 54.dp)
                // The weight gives the title whatever width the halo and badge leave, and the
                // single-line status keeps the row height fixed.
                TitleBlock(name, status, thinking, strings, inline = true, modifier = Modifier.weight(1f))
                LanguageBadge(languageCode)
            }
        } else {
            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The weighted spacer pushes the badge to the right edge above the centred
                    // halo.
                    Spacer(Modifier.weight(1f))
                    LanguageBadge(languageCode)
                }
                Halo(robot, mood, thinking, accent, avatarSize = 118.dp)
                TitleBlock(name, status, thinking, strings, inline = false)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Default.Language, null, Modifier.size(12.dp), tint = Color.White.copy(alpha = 0.7f))
                    Text(strings.autoLanguage, fontSize = 11.sp, color = Color.White.copy(alpha = 0.7f))
                }
            }
        }
    }
}

@Composable
private fun Halo(robot: RobotCatalog.Robot, mood: RobotMood, thinking: Boolean, accent: Color, avatarSize: Dp) {
    val transition = rememberInfiniteTransition(label = "halo")
    // The transition runs for as long as Halo is composed. Pulse goes from 0 to 1 and back, taking
    // 520 ms per leg while speaking and 1100 ms otherwise.
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(if (mood == RobotMood.Speaking) 520 else 1100, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    // When idle, boost is held at 0.3, so the halo stays still even though the transition keeps
    // ticking. At 0.3 the fill alpha is 0.30×0.3+0.55 = 0.64 and the ring alpha is 0.255. At 1.0
    // they reach 0.85 and 0.43.
    val boost = if (thinking) pulse else 0.3f
    Box(Modifier.size(avatarSize * 1.1f), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(avatarSize * 1.25f)) {
            drawCircle(brush = Brush.radialGradient(listOf(accent.copy(alpha = 0.30f * boost + 0.55f), Color.Transparent)))
            // The ring radius is the canvas's smaller side divided by 2.5, then grown by up to 6%
            // at full boost.
            drawCircle(
                color = Color.White.copy(alpha = 0.18f + 0.25f * boost),
                radius = (1f + 0.06f * boost) * (size.minDimension / 2.5f),
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
        // The avatar is drawn at 86% of avatarSize, about 46 dp when compact and 101 dp in full
        // form, so the halo shows around it.
        RobotAvatar(robot = robot, mood = mood, size = avatarSize * 0.86f)
    }
}

@Composable
private fun TitleBlock(name: String, status: String, thinking: Boolean, strings: ChatStrings, inline: Boolean, modifier: Modifier = Modifier) {
    // Inline mode is the compact row. Text is left-aligned and the tagline is dropped, which keeps
    // the block short.
    Column(modifier, horizontalAlignment = if (inline) Alignment.Start else Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(name, fontSize = if (inline) 17.sp else 22.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            Text(
                "AI",
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                color = Brand.navyDeep,
                modifier = Modifier.clip(CircleShape).background(Brand.gold).padding(horizontal = 6.dp, vertical = 1.dp),
            )
        }
        if (!inline) Text(strings.tagline, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Brand.mint, textAlign = TextAlign.Center)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The dot is gold while busy and mint while idle, matching the halo's animated state.
            Box(Modifier.size(7.dp).clip(CircleShape).background(if (thinking) Brand.gold else Brand.mint))
            Text(status, fontSize = 12.sp, color = Color.White.copy(alpha = 0.85f), maxLines = 1)
        }
    }
}

@Composable
private fun LanguageBadge(languageCode: String) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.16f))
            .border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(Icons.Default.Language, null, Modifier.size(11.dp), tint = Color.White)
        // The badge shows only ChatStrings' short label for the code, next to a globe icon.
        Text(ChatStrings.shortLabel(languageCode), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
}

/** Animated typing indicator: three dots bobbing out of phase. */
@Composable
fun TypingDots() {
    val transition = rememberInfiniteTransition(label = "dots")
    // Phase sweeps 0 to about 2π every 1200 ms and restarts, giving one full sine cycle per loop.
    val phase by transition.animateFloat(0f, 6.283f, infiniteRepeatable(tween(1200)), label = "phase")
    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        // Each dot lags the previous one by 0.7 rad, about 134 ms of the 1200 ms cycle. Clamping
        // the sine at zero keeps a dot resting for half the cycle. While it is up, it rises to 3
        // dp and its alpha goes from 0.3 to 1.0.
        repeat(3) { i ->
            val lift = sin(phase - i * 0.7f).coerceAtLeast(0f)
            Box(Modifier.offset(y = (-3 * lift).dp).size(7.dp).clip(CircleShape).background(Brand.teal.copy(alpha = 0.3f + 0.7f * lift)))
        }
    }
}

/** Parses a hex colour string, falling back to the brand teal when it is malformed. */
fun parseHex(hex: String): Color = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Brand.teal)
