/*
 * Draws an animated robot avatar on a Compose Canvas and pairs it with a speech-bubble caption.
 * RobotAvatar reads the system animator duration scale once and runs a per-frame clock. It passes
 * elapsed seconds and parsed colours to drawRobot, which lays out every shape in units of one
 * hundredth of the canvas width. The mood chooses which motions apply: bobbing, a speaking bounce,
 * a thinking tilt, a waving arm or an opening mouth. RobotSceneBanner looks up the robot and
 * greeting for a scene, shows the avatar as Speaking while the speaker holds this scene's greeting
 * id, and toggles that greeting when the avatar is tapped.
 */
package com.elvevia.app.robot

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Any Throwable from parsing, such as a malformed hex string, yields the fixed fallback colour
 * instead of propagating out of composition.
 */
fun parseColor(hex: String): Color = try {
    Color(android.graphics.Color.parseColor(hex))
} catch (e: Throwable) {
    Color(0xFF14A098)
}

@Composable
fun RobotAvatar(
    robot: RobotCatalog.Robot,
    mood: RobotMood = RobotMood.Idle,
    size: Dp = 96.dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Read once per composition with no keys, so a settings change made while the avatar is shown
    // is not picked up; a scale of 0 turns motion off, and a missing setting counts as 1.
    val animate = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
    }
    var timeMs by remember { mutableLongStateOf(0L) }
    // Writes the frame time on every frame until the composable leaves composition, which cancels
    // the loop; each write triggers a redraw, and it keeps running even when animate is false
    // because blinking and the mouth still read the time.
    LaunchedEffect(Unit) {
        while (true) { withFrameMillis { timeMs = it } }
    }
    // Keyed on the colour string, so parsing reruns only when the robot's colour changes.
    val mainColor = remember(robot.color) { parseColor(robot.color) }
    val accent = remember(robot.accent) { parseColor(robot.accent) }
    val s = RobotStore.strings
    val status = when (mood) {
        RobotMood.Speaking -> s.statusSpeaking
        RobotMood.Thinking -> s.statusThinking
        else -> null
    }
    // listOfNotNull drops the null status for moods other than Speaking and Thinking, so an Idle
    // robot is described only by its name and tag.
    val description = listOfNotNull(robot.name, s.robotTag, status).joinToString(", ")

    // The canvas is 1.15 times as tall as it is wide, for example 96.dp by 110.4.dp, leaving room
    // for the accessory above the head and the shadow below.
    Canvas(modifier = modifier.size(size, size * 1.15f).semantics { contentDescription = description }) {
        drawRobot(robot, mood, timeMs / 1000.0, animate, mainColor, accent)
    }
}

private fun DrawScope.drawRobot(
    robot: RobotCatalog.Robot,
    mood: RobotMood,
    t: Double,
    animate: Boolean,
    main: Color,
    accent: Color,
) {
    // u is one hundredth of the width, so every offset below scales with the avatar; cx and cy are
    // the canvas centre.
    val u = size.width / 100f
    val cx = size.width / 2f
    val cy = size.height / 2f

    // bob swings ±3u with a period of about 3.14 s, speakY lifts the body by 0 to 2.5u, and
    // thinkTilt rocks the head ±7 degrees.
    val bob = if (animate) (sin(t * 2.0) * 3.0 * u).toFloat() else 0f
    val speakY = if (animate && mood == RobotMood.Speaking) (abs(sin(t * 9.0)) * 2.5 * u).toFloat() else 0f
    val thinkTilt = if (animate && mood == RobotMood.Thinking) (sin(t * 2.4) * 7.0).toFloat() else 0f
    // Blinks for the first 0.15 s of every 3.6 s, even with animation off.
    val blinking = (t % 3.6) < 0.15
    // Ranges from 0.25 to 1.0 while speaking, so the mouth never fully closes mid-speech.
    val mouthOpen = if (mood == RobotMood.Speaking) (0.25 + abs(sin(t * 11.0) * cos(t * 4.3)) * 0.75).toFloat() else 0f
    // The right arm rotates by -20 - handWave*4 degrees, so a live wave sweeps from -120 to 80
    // degrees and the static pose holds at -80.
    val handWave = if (mood == RobotMood.Waving) if (animate) (sin(t * 8.0) * 25.0).toFloat() else 15f else 0f

    val screen = Color(0xFF12212F)
    val shadow = Color.Black.copy(alpha = 0.12f)

    // Ground shadow
    drawOval(color = shadow, topLeft = Offset(cx - (27f * u - bob / 2), cy + 48f * u), size = Size(54f * u - bob, 8f * u))

    // The ground shadow stays outside this translate, so only the body moves; a positive bob
    // shifts the body down and speakY shifts it up.
    translate(top = bob - speakY) {
        // Arms; the right one waves
        withTransform({ rotate(20f, pivot = Offset(cx - 30f * u, cy + 13f * u)) }) {
            drawRoundRect(main.copy(alpha = 0.9f), Offset(cx - 34.5f * u, cy + 13f * u), Size(9f * u, 26f * u), CornerRadius(4.5f * u))
        }
        // The left arm keeps a fixed 20 degree tilt; only this arm takes handWave.
        withTransform({ rotate(-20f - handWave * 4f, pivot = Offset(cx + 30f * u, cy + 13f * u)) }) {
            drawRoundRect(main.copy(alpha = 0.9f), Offset(cx + 25.5f * u, cy + 13f * u), Size(9f * u, 26f * u), CornerRadius(4.5f * u))
        }

        // Torso
        drawRoundRect(main, Offset(cx - 25f * u, cy + 13f * u), Size(50f * u, 34f * u), CornerRadius(16f * u))
        drawRoundRect(accent, Offset(cx - 13f * u, cy + 23f * u), Size(26f * u, 14f * u), CornerRadius(8f * u))
        // The chest light turns solid white only while speaking.
        val chestLightColor = if (mood == RobotMood.Speaking) Color.White else main.copy(alpha = 0.6f)
        drawCircle(chestLightColor, 3f * u, Offset(cx, cy + 30f * u))

        // Head, tilting around its bottom edge
        val headW = 70f * u
        // Capsule heads are 52u tall instead of 56u; the width stays 70u for all shapes.
        val headH = (if (robot.shape == "capsule") 52f else 56f) * u
        val headCy = cy - 12f * u
        val headTopY = headCy - headH / 2f
        // The pivot is the centre of the head's bottom edge, so the accessory, screen, eyes and
        // mouth all tilt together with the head.
        withTransform({ rotate(thinkTilt, pivot = Offset(cx, headCy + headH / 2f)) }) {
            val glow = when (mood) {
                RobotMood.Speaking -> 1f
                // Thinking pulses the glow between 0.4 and 1.0; speaking holds it at full and
                // other moods at 0.7.
                RobotMood.Thinking -> (abs(sin(t * 5.0)) * 0.6 + 0.4).toFloat()
                else -> 0.7f
            }

            // Accessory, drawn behind the head
            when (robot.accessory) {
                "antenna", "lens" -> {
                    drawRect(main, Offset(cx - 1.5f * u, headTopY - 12f * u), Size(3f * u, 12f * u))
                    // The lens accessory shares the antenna stalk; the ball's radius grows with
                    // glow, for example 5u × (0.9 + 0.7 × 0.2) = 5.2u at the default glow.
                    drawCircle(accent.copy(alpha = glow), 5f * u * (0.9f + glow * 0.2f), Offset(cx, headTopY - 14f * u))
                }
                "star" -> {
                    drawRect(main, Offset(cx - 1.5f * u, headTopY - 10f * u), Size(3f * u, 10f * u))
                    val starCenter = Offset(cx, headTopY - 15f * u)
                    // Spins at 40 degrees per second; the modulo keeps the angle within one turn.
                    withTransform({ rotate(if (animate) (40.0 * t % 360.0).toFloat() else 0f, pivot = starCenter) }) {
                        drawStar(starCenter, 7f * u, Color(0xFFFFC83D).copy(alpha = glow))
                    }
                }
                "glasses" -> {
                    // These side pieces straddle the head's left and right edges and are drawn
                    // before the head, so the head covers their inner part.
                    val gh = 16f * u; val gy = headCy - 8f * u; val half = headW / 2f
                    drawRoundRect(accent, Offset(cx - half - 4f * u, gy), Size(7f * u, gh), CornerRadius(3f * u))
                    drawRoundRect(accent, Offset(cx + half - 3f * u, gy), Size(7f * u, gh), CornerRadius(3f * u))
                }
            }

            // For the default shape, min(70u, 56u) × 0.46 ≈ 25.8u; a capsule uses half the head
            // height, which makes fully round ends.
            val headRound = when (robot.shape) {
                "square" -> min(headW, headH) * 0.24f
                "capsule" -> headH / 2f
                else -> min(headW, headH) * 0.46f
            }
            drawRoundRect(main, Offset(cx - headW / 2f, headTopY), Size(headW, headH), CornerRadius(headRound))
            // The screen is inset 6u at the sides and 7u at top and bottom, with its corner radius
            // scaled by the height ratio; for a capsule, 26u × 38/52 = 19u, which is half the 38u
            // screen height, so the screen stays capsule-shaped.
            drawRoundRect(
                screen,
                Offset(cx - (headW - 12f * u) / 2f, headCy - (headH - 14f * u) / 2f),
                Size(headW - 12f * u, headH - 14f * u),
                CornerRadius(headRound * (headH - 14f * u) / headH),
            )

            if (robot.accessory == "headband") {
                // At 74u wide, the headband overhangs the 70u head by 2u on each side and is drawn
                // over the screen.
                drawRoundRect(accent, Offset(cx - 37f * u, headTopY + 5.5f * u), Size(74f * u, 9f * u), CornerRadius(4.5f * u))
            }

            // Eyes
            val eyeY = headCy - 4f * u
            // A blink overrides the mood, so thinking eyes still close.
            val eyeH = when {
                blinking -> 1.5f * u
                mood == RobotMood.Thinking -> 7f * u
                else -> 10f * u
            }
            listOf(-12f, 12f).forEach { dx ->
                val ex = cx + dx * u
                if (robot.accessory == "lens") {
                    drawCircle(accent, 7f * u, Offset(ex, eyeY), style = Stroke(width = 2f * u))
                    // The lens pupil ignores the Thinking height and changes only when blinking.
                    val lensH = if (blinking) 1.5f * u else 7f * u
                    drawRoundRect(accent, Offset(ex - 3.5f * u, eyeY - lensH / 2f), Size(7f * u, lensH), CornerRadius(3.5f * u))
                } else {
                    drawRoundRect(accent, Offset(ex - 4f * u, eyeY - eyeH / 2f), Size(8f * u, eyeH), CornerRadius(4f * u))
                }
                if (robot.accessory == "glasses") {
                    // The glasses frame is stroked over each eye after the eye is filled.
                    drawRoundRect(
                        Color.White.copy(alpha = 0.9f),
                        Offset(ex - 9f * u, eyeY - 7.5f * u),
                        Size(18f * u, 15f * u),
                        CornerRadius(4f * u),
                        style = Stroke(width = 2f * u),
                    )
                }
            }

            // Blush
            val blush = Color(0xFFFF8FB1).copy(alpha = 0.35f)
            drawCircle(blush, 3.5f * u, Offset(cx - 20f * u, headCy + 6f * u))
            drawCircle(blush, 3.5f * u, Offset(cx + 20f * u, headCy + 6f * u))

            // Mouth
            val mw = 12f * u + 6f * u * mouthOpen
            // A closed mouth is 12u by 3u and a fully open one is 18u by 12u; the corner radius of
            // mh/2 keeps it pill-shaped.
            val mh = max(2.5f, 3f + 9f * mouthOpen) * u
            drawRoundRect(accent, Offset(cx - mw / 2f, headCy + 11f * u - mh / 2f), Size(mw, mh), CornerRadius(mh / 2f))

        }
    }
}

/**
 * Builds ten vertices 36 degrees apart, alternating between radius r and 0.45r. It starts at -π/2,
 * so the first point lies straight above the centre in y-down coordinates.
 */
private fun DrawScope.drawStar(center: Offset, r: Float, color: Color) {
    val path = Path()
    for (i in 0 until 10) {
        val rr = if (i % 2 == 0) r else r * 0.45f
        val angle = (PI / 5.0) * i - PI / 2.0
        val x = center.x + (cos(angle) * rr).toFloat()
        val y = center.y + (sin(angle) * rr).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

/** Read-aloud banner: avatar + tap-to-hear caption. */
@Composable
fun RobotSceneBanner(
    scene: String,
    speaker: RobotSpeaker?,
    modifier: Modifier = Modifier,
    mood: RobotMood = RobotMood.Idle,
    compact: Boolean = false,
    /** Pass a handler to dock a "chat with robot" shortcut on the bubble. */
    onClick: (() -> Unit)? = null,
) {
    val catalog = RobotStore.catalog
    val robot = catalog.robotFor(scene)
    val sceneDef = catalog.scene(scene)
    // This id ties the speaker's state to this banner; isThisOne is false when the speaker is
    // null.
    val speakId = "greet-$scene"
    val isThisOne = speaker?.speakingId == speakId
    val accentColor = parseColor(robot.color)

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RobotAvatar(
            robot = robot,
            mood = if (isThisOne) RobotMood.Speaking else mood,
            size = if (compact) 54.dp else 78.dp,
            modifier = Modifier.clickable {
                // When the speaker is null, tapping the avatar does nothing.
                speaker?.toggle(sceneDef.greeting, speakId, scene)
            },
        )
        // weight(1f) gives the bubble the width left after the avatar. The background and border
        // come before padding so they cover the padded area, and the click handler is attached
        // only when onClick is given.
        Column(
            modifier = Modifier
                .weight(1f)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .border(1.dp, accentColor.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                "${robot.name}${RobotStore.strings.robotTag}",
                color = accentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                sceneDef.greeting,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = if (compact) 13.sp else 15.sp,
            )
            // The chat hint line appears only alongside the click handler it advertises.
            if (onClick != null) {
                Text(
                    RobotStore.strings.chatWith(robot.name),
                    color = accentColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // spacedBy inserts its 10.dp gap before this zero-size child, leaving a trailing gap after
        // the bubble.
        Spacer(Modifier.size(0.dp))
    }
}
