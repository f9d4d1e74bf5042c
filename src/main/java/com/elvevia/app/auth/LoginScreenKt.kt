package com.elvevia.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand
import java.time.LocalDate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import com.elvevia.app.session.AppSession
import java.time.ZoneId
import kotlinx.coroutines.launch

@Composable
internal fun BrandField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    keyboardType: KeyboardType,
    modifier: Modifier,
) {
    // This one flag sets the border width, border colour and icon tint, and is updated by
    // onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.fieldBg)
            .border(
                if (focused) 1.5.dp else 1.dp,
                if (focused) Brand.teal else Brand.border,
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (focused) Brand.teal else Brand.textSecondary,
        )
        Spacer(Modifier.width(10.dp))
        Box(modifier = Modifier.weight(1f)) {
            // The Box draws the placeholder under the text field, and it is shown only while the
            // value is empty.
            if (value.isEmpty()) {
                Text(placeholder, color = Color(0xFF9AA7B0), fontSize = 16.sp)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused },
                singleLine = true,
                textStyle = TextStyle(color = Brand.navy, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            )
        }
    }
}

// Counts from the last day of the birth month, so the age is never overstated.
private fun conservativeAge(year: Int, month: Int, today: LocalDate): Int {
    // Taking the last day of the month means someone born in March 2010 is still 13 on 2024-03-15,
    // because the end date is 2010-03-31. YearMonth.of throws DateTimeException when the month is
    // outside 1–12.
    val birth = java.time.YearMonth.of(year, month).atEndOfMonth()
    // A birth month that ends after today gives 0 instead of a negative age.
    if (birth.isAfter(today)) return 0
    return java.time.Period.between(birth, today).years
}

/**
 * Branches are tested in order, so each band covers its range up to the next bound. Only the adult
 * band passes false as the last argument.
 */
private fun ageBand(age: Int): AgeBand = when {
    age < 8 -> AgeBand("8 岁以下", "每天默认 40 分钟，22:00–06:00 夜间休息", Brand.gold, true)
    age < 14 -> AgeBand("8–13 岁", "每天默认 60 分钟，22:00–06:00 夜间休息", Brand.teal, true)
    age < 16 -> AgeBand("14–15 岁", "每天默认 90 分钟，22:00–06:00 夜间休息", Brand.teal, true)
    age < 18 -> AgeBand("16–17 岁", "每天默认 120 分钟，22:00–06:00 夜间休息", Brand.teal, true)
    else -> AgeBand("成年", "不限学习时长，可随时自己安排", Brand.mint, false)
}

/**
 * 完善资料 —— 用滚轮选出生年月。
 */
@Composable
fun ProfileBirthScreen(
    session: AppSession,
    api: AuthApi = remember { AuthApi(session.baseUrl) },
) {
    // The date is taken in the Asia/Shanghai zone and remembered, so it stays fixed while this
    // screen stays composed, even across midnight.
    val today = remember { LocalDate.now(ZoneId.of("Asia/Shanghai")) }
    // Gives 101 years, from the current year back to 100 years ago, newest first.
    val years = remember { (today.year downTo today.year - 100).toList() }

    // Defaults to 2000, or to the current year if that is earlier.
    var selYear by remember { mutableIntStateOf(minOf(2000, today.year)) }
    var selMonth by remember { mutableIntStateOf(1) }

    // In the current year only months up to today's month are offered, so a future birth month
    // cannot be picked.
    val maxMonth = if (selYear == today.year) today.monthValue else 12
    val months = remember(maxMonth) { (1..maxMonth).toList() }
    // Pulls the stored month back into range after the year changes. The effect runs only after
    // composition, so the frame that is already composing uses monthFor instead.
    LaunchedEffect(maxMonth) { if (selMonth > maxMonth) selMonth = maxMonth }

    // Every display and the submit use this clamped month. For example, with month 12 chosen and
    // the year switched to the current year in month 5, this gives 5 before selMonth is updated.
    val monthFor = selMonth.coerceAtMost(maxMonth)
    // The age preview follows the clamped month, so it matches the text and the wheel.
    val previewAge = conservativeAge(selYear, monthFor, today)
    val band = ageBand(previewAge)

    var submitting by remember { mutableStateOf(false) }
    var confirmOpen by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize().background(Brand.pageBg)) {

        // 顶部渐变画布 + 装饰圆
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp)
                .clip(RoundedCornerShape(bottomStart = 36.dp, bottomEnd = 36.dp))
                .background(Brand.heroGradient),
        ) {
            Box(
                Modifier.size(180.dp).offset(x = 230.dp, y = (-40).dp)
                    .clip(CircleShape).background(Color.White.copy(alpha = 0.10f)),
            )
            Box(
                Modifier.size(120.dp).offset(x = (-30).dp, y = 150.dp)
                    .clip(CircleShape).background(Brand.mint.copy(alpha = 0.20f)),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "退出登录",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.18f))
                        .clickable { session.logout() }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            StepBar()

            Text("完善资料", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "选择你的出生年月，德学宝会为你匹配合适的学习节奏",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )

            // 滚轮卡片
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(20.dp, RoundedCornerShape(26.dp), ambientColor = Brand.navy, spotColor = Brand.navy)
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color.White)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("出生年月", color = Brand.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "$selYear 年 $monthFor 月",
                            color = Brand.navy,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                    Column(
                        modifier = Modifier
                            .size(width = 72.dp, height = 64.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Brand.fieldBg),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(previewAge.toString(), color = Brand.teal, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                        Text("周岁", color = Brand.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // The wheel window is five rows tall, with the highlighted selection row in the
                // centre.
                Box(modifier = Modifier.fillMaxWidth().height(WHEEL_ROW * 5), contentAlignment = Alignment.Center) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(WHEEL_ROW)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Brand.teal.copy(alpha = 0.08f))
                            .border(1.dp, Brand.teal.copy(alpha = 0.25f), RoundedCornerShape(12.dp)),
                    )
                    Row(Modifier.fillMaxSize()) {
                        // The month wheel gets monthFor rather than selMonth, so it never points
                        // at a month missing from the list.
                        BirthWheel(years, selYear, { "$it 年" }, { selYear = it }, Modifier.weight(1f))
                        BirthWheel(months, monthFor, { "$it 月" }, { selMonth = it }, Modifier.weight(1f))
                    }
                    // These overlays cover 2 + 1 + 2 rows, which matches the five-row window. The
                    // spacer leaves the centre row unfaded.
                    Column(Modifier.fillMaxSize()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(WHEEL_ROW * 2)
                                .background(Brush.verticalGradient(listOf(Color.White, Color.White.copy(alpha = 0f)))),
                        )
                        Spacer(Modifier.height(WHEEL_ROW))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(WHEEL_ROW * 2)
                                .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0f), Color.White))),
                        )
                    }
                }
            }

            // 年龄段提示
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(10.dp, RoundedCornerShape(20.dp), ambientColor = Brand.navy, spotColor = Brand.navy)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(band.tint),
                    contentAlignment = Alignment.Center,
                ) {
                    // band.minor picks both the icon here and the label text below.
                    Icon(
                        imageVector = if (band.minor) Icons.Filled.Shield else Icons.Filled.VerifiedUser,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(24.dp),
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(band.title, color = Brand.navy, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (band.minor) "学习保护" else "自由学习",
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(band.tint.copy(alpha = 0.12f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = band.tint,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(band.detail, color = Brand.textSecondary, fontSize = 13.sp)
                    // The hint about lowering study time appears only for the minor band.
                    if (band.minor) {
                        Text(
                            "可以在「设置 › 学习时长」里自己调低",
                            color = Brand.textSecondary.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // The only thing that blocks a new tap is a submission in flight. The tap opens the
            // confirmation dialog and does not submit directly.
            val canSubmit = !submitting
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .shadow(if (submitting) 0.dp else 12.dp, RoundedCornerShape(16.dp), spotColor = Brand.teal)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brand.buttonGradient)
                    .clickable(enabled = canSubmit) { confirmOpen = true },
                contentAlignment = Alignment.Center,
            ) {
                if (submitting) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("确认，开始学习", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Lock, contentDescription = null, tint = Brand.textSecondary, modifier = Modifier.size(13.dp))
                Spacer(Modifier.width(4.dp))
                Text("出生年月只用于匹配学习保护与内容难度，不对外展示", color = Brand.textSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(20.dp))
        }
    }

    if (confirmOpen) {
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmOpen = false
                    val access = session.accessToken ?: return@TextButton
                    scope.launch {
                        // submitting is set inside the coroutine, so the spinner and the disabled
                        // button last for the whole request.
                        submitting = true
                        // Sends the year and month shown in the dialog text, which is the clamped
                        // month and not selMonth.
                        runCatching { api.submitBirth(access, selYear, monthFor) }
                            .onSuccess { session.updateProfile(it) }
                            .onFailure { error = it.message ?: "提交失败，请稍后重试" }
                        // This is reached after both success and failure, because runCatching
                        // catches the failure.
                        submitting = false
                    }
                }) { Text("确认提交") }
            },
            dismissButton = { TextButton(onClick = { confirmOpen = false }) { Text("再看看") } },
            title = { Text("确认出生年月") },
            text = { Text("$selYear 年 $monthFor 月\n出生年月提交后不能自行修改，请确认无误。") },
        )
    }

    // The error dialog stays up while error is non-null. Both of its buttons clear it.
    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("好的") } },
            title = { Text("提交失败") },
            text = { Text(msg) },
        )
    }
}

/**
 * Row height shared by the wheel window, the highlight and the fade overlays. Changing it rescales
 * all of them together (5 × 40dp = 200dp).
 */
internal val WHEEL_ROW = 40.dp
