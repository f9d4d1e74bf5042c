/*
 * Shows a three-step onboarding form (goal persona, self-rated module scores, then weekly minutes
 * plus a reminder choice). Each step's answers go to OnboardingApi as JSON on the IO dispatcher.
 * The screen then moves to whatever step the server names next, or calls onFinish once the server
 * reports the flow finished. All answer state is remembered inside OnboardingScreen, so values
 * survive moving between steps, while `busy` disables both buttons during a request. The tile,
 * star-row and minutes-picker composables below draw selectable cards, a five-star rating and a
 * slider with quick-pick chips.
 */
package com.elvevia.app.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * mapOf keeps insertion order, so the position of a key in `keys` is the step number shown in the
 * counter: goal is 0, diagnosis is 1, contract is 2.
 */
private val STEP_TITLES = mapOf("goal" to "你的学习目标", "diagnosis" to "给自己打打分", "contract" to "定个学习约定")

/**
 * 新手引导：目标 → 自评 → 约定，每步提交后按服务端给出的下一步前进；「跳过全部」把三步都标为跳过。
 */
@Composable
fun OnboardingScreen(
    accessToken: String,
    step: String,
    onFinish: () -> Unit,
    profileAsked: Boolean,
    onSkip: () -> Unit,
    api: OnboardingApi = remember { OnboardingApi() },
) {
    // Keyed on `step`, so a new `step` from the caller resets the local step. Server-driven
    // advances change only `current`.
    var current by remember(step) { mutableStateOf(step) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Defaults to the first persona, so the goal step can be submitted without a tap.
    val persona = remember { mutableStateOf(PERSONAS.first().key) }
    // Starts empty; any module the user never rates is submitted as 3 by next().
    val scores = remember { mutableStateMapOf<String, Int>() }
    // Weekly minutes held as a Float for the slider; truncated to an Int only when submitted.
    val weekly = remember { mutableFloatStateOf(180f) }
    val reminder = remember { mutableStateOf(REMINDERS.first().first) }
    val scope = rememberCoroutineScope()

    // Shared wrapper for every network action. It sets busy, clears the old error and runs the
    // block. Any failure is caught and turned into the error text, using the exception message or
    // a fixed fallback. busy is cleared afterwards on both paths because runCatching does not
    // rethrow.
    fun launchStep(block: suspend () -> Unit) = scope.launch {
        busy = true
        error = null
        runCatching { block() }.onFailure { error = it.message ?: "提交失败，请稍后重试" }
        busy = false
    }
    // Builds the answers for the step on screen. Goal sends {"persona": key}. Diagnosis sends
    // {"scores": {module: 1..5}}, one entry per MODULES key. Any other step sends weekly_minutes
    // and reminder; for example, a slider at 182.6 sends 182.
    fun next() = launchStep {
        val answers = when (current) {
            "goal" -> buildJsonObject { put("persona", persona.value) }
            "diagnosis" -> buildJsonObject { putJsonObject("scores") { MODULES.forEach { put(it.key, scores[it.key] ?: 3) } } }
            else -> buildJsonObject { put("weekly_minutes", weekly.floatValue.toInt()); put("reminder", reminder.value) }
        }
        // api.submit is a blocking call, so it runs on Dispatchers.IO; its result carries
        // `finished` and `nextStep`.
        val ov = withContext(Dispatchers.IO) { api.submit(accessToken, current, false, answers) }
        // A null nextStep keeps the user on the same step, so the form stays filled and can be
        // submitted again.
        if (ov.finished) onFinish() else current = ov.nextStep ?: current
    }

    Column(
        Modifier.fillMaxSize().background(Brand.pageBg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // An unknown step gives -1 here, so the counter reads step 0 of 3 and the title below
        // falls back to the raw step key.
        val index = STEP_TITLES.keys.indexOf(current)
        Text("第 ${index + 1} / ${STEP_TITLES.size} 步", color = Brand.textSecondary, fontSize = 13.sp)
        Text(STEP_TITLES[current] ?: current, color = Brand.navy, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        // The contract form is the else branch, so any step other than goal and diagnosis shows
        // it, and next() submits contract answers for it.
        when (current) {
            "goal" -> PersonaTiles(persona)
            "diagnosis" -> ModuleStarsCard(scores)
            else -> {
                Text("每周学习时长", color = Brand.navy, fontWeight = FontWeight.Bold)
                WeeklyMinutesCard(weekly)
                Text("学习提醒", color = Brand.navy, fontWeight = FontWeight.Bold)
                ReminderRow(reminder)
            }
        }
        error?.let { Text(it, color = Color(0xFFD14343), fontSize = 13.sp) }
        // Disabled while busy, so a second tap cannot start a duplicate submission.
        Button(onClick = { next() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            // Only the contract step changes the label, and which finishing label appears depends
            // on profileAsked.
            Text(if (current != "contract") "下一步" else if (profileAsked) "开始学习" else "完成")
        }
        // skipAll runs first; onSkip and then onFinish are called only if it succeeds. A failure
        // is caught by launchStep, so neither callback runs and the error text appears instead.
        TextButton(onClick = { launchStep { withContext(Dispatchers.IO) { skipAll(api, accessToken) }; onSkip(); onFinish() } }, enabled = !busy, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("跳过全部", color = Brand.textSecondary)
        }
    }
}

/**
 * Clip comes before background so the white fill follows the rounded corners, and clickable comes
 * before padding so the padded area is tappable too. A selected tile gets a 2 dp teal border and
 * teal icon; otherwise a 1 dp border.
 */
@Composable
internal fun OnbOptionTile(icon: ImageVector, title: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(if (selected) 2.dp else 1.dp, if (selected) Brand.teal else Brand.border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = if (selected) Brand.teal else Brand.textSecondary, modifier = Modifier.size(28.dp))
        Column(Modifier.padding(start = 12.dp)) {
            Text(title, color = Brand.navy, fontWeight = FontWeight.Bold)
            Text(sub, color = Brand.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * The caller's modifier is applied first, so sizing such as a row weight comes from outside while
 * the tile adds its own shape, border and click.
 */
@Composable
internal fun OnbCompactTile(icon: ImageVector, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(Color.White)
            .border(if (selected) 2.dp else 1.dp, if (selected) Brand.teal else Brand.border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, tint = if (selected) Brand.teal else Brand.textSecondary)
        Text(label, color = Brand.navy, fontSize = 13.sp)
    }
}

/**
 * Draws stars 1 to 5, filled when n ≤ star. For example, star = 3 fills stars 1 to 3 and outlines
 * 4 and 5, and tapping star 4 calls onChange(4). A star of 0 shows all five outlined.
 */
@Composable
internal fun OnbStarRow(icon: ImageVector, name: String, star: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = Brand.teal)
        Text(name, color = Brand.navy, modifier = Modifier.weight(1f).padding(start = 10.dp))
        (1..5).forEach { n ->
            Icon(
                if (n <= star) Icons.Filled.Star else Icons.Filled.StarBorder, "$name $n 星",
                tint = Brand.gold, modifier = Modifier.size(28.dp).clickable { onChange(n) },
            )
        }
    }
}

/**
 * The heading and chip selection both use the value truncated to an Int. A chip for 180 is
 * selected at 180.0 or 180.7 but not at 179.9; tapping a chip sets the slider to exactly that
 * value.
 */
@Composable
internal fun OnbMinutesPicker(
    value: Float,
    onChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    unit: String,
    quick: List<Int>,
) {
    Column {
        Text("每$unit ${value.toInt()} 分钟", color = Brand.teal, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Slider(value = value, onValueChange = onChange, valueRange = range, steps = steps)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            quick.forEach { q -> FilterChip(selected = value.toInt() == q, onClick = { onChange(q.toFloat()) }, label = { Text("$q") }) }
        }
    }
}
