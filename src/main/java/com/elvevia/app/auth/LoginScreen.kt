/*
 * Builds the phone login screen and the follow-up birth-month profile screen in Compose.
 * LoginScreen keeps the phone, code, countdown, loading and agreement flags in local state and
 * works out whether sending a code or logging in is allowed. It hands the network work to
 * sendCodeAction and loginAction through setter lambdas that write back into that state.
 * ProfileBirthScreen pairs two BirthWheel pickers, one for year and one for month, with a live age
 * preview from conservativeAge and ageBand. It submits the chosen year and month through AuthApi
 * after a confirmation dialog and stores the result in the session. BrandField, StepBar and the
 * shared WHEEL_ROW height are the building blocks, and the picker's overlays line up only because
 * every wheel row and the picker box are sized from WHEEL_ROW.
 */
package com.elvevia.app.auth

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.R
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.LegalViewer
import com.elvevia.app.ui.theme.Brand
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * SMS-code login screen. All form state is held with remember, so it survives recomposition but is
 * lost when the screen leaves composition. api defaults to an AuthApi built from session.baseUrl
 * and is remembered, so one instance serves the whole screen; callers may pass their own. A null
 * onBack hides the close button and disables the back handler.
 */
@Composable
fun LoginScreen(
    session: AppSession,
    onBack: (() -> Unit)? = null,
    api: AuthApi = remember { AuthApi(session.baseUrl) }
) {
    // phone and code only ever hold digits, because the onValueChange lambdas below strip
    // everything else and cap the lengths at 11 and 6.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds left before another code may be requested, where 0 means no countdown. Its value is
    // set only through the callback handed to sendCodeAction.
    var resendCountdown by remember { mutableIntStateOf(0) }
    // isLoading covers the login request and isSendingCode covers the code request. Either one
    // blocks sending, and isLoading also blocks login, so a second tap cannot start a parallel
    // request.
    var isLoading by remember { mutableStateOf(false) }
    var isSendingCode by remember { mutableStateOf(false) }
    var isAgreed by remember { mutableStateOf(false) }
    // Hint line under the code row. It starts as the auto-registration notice and may be replaced
    // by sendCodeAction through its callback.
    var registerHint by remember { mutableStateOf("未注册的手机号验证后自动创建账号") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Requires exactly 11 digits, a leading 1 and a second digit from 3 to 9. For example, "12"
    // followed by nine digits fails, which keeps both the send and login buttons disabled.
    val isPhoneValid = phone.matches(Regex("^1[3-9]\\d{9}$"))
    // Sending does not check isAgreed here; the flag is passed into sendCodeAction instead.
    val canSend = !isSendingCode && !isLoading && resendCountdown == 0 && isPhoneValid
    // Login needs all of these at once: agreement ticked, a valid phone, exactly 6 code digits and
    // no login request in flight.
    val canLogin = !isLoading && isAgreed && isPhoneValid && code.length == 6

    // Keyed on the countdown value, so each decrement cancels and restarts the effect, giving one
    // tick per second. Starting at 60, the effect decrements 60 times and stops once the value
    // reaches 0. Leaving composition cancels the pending delay.
    LaunchedEffect(resendCountdown) {
        if (resendCountdown > 0) {
            delay(1000)
            resendCountdown -= 1
        }
    }
    // Enabled only when onBack exists; otherwise the system back gesture is not intercepted by
    // this screen.
    BackHandler(enabled = onBack != null) { onBack?.invoke() }

    // 渐变背景 + 装饰光晕
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.heroGradient),
        contentAlignment = Alignment.TopStart
    ) {
        // 装饰光晕
        Box(
            modifier = Modifier
                .offset(x = (-60).dp, y = 40.dp)
                .size(170.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.12f))
        )
        // Second glow, anchored to the top-end corner and pushed 70 dp past it, so only part of
        // the circle is on screen.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 70.dp, y = 180.dp)
                .size(230.dp)
                .clip(CircleShape)
                .background(Brand.mint.copy(alpha = 0.22f))
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = 30.dp, y = (-60).dp)
                .size(120.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.06f))
        )

        // imePadding comes before verticalScroll, so the keyboard shrinks the scroll viewport
        // instead of covering the card. wrapContentWidth followed by widthIn(max = 460.dp) centres
        // a column no wider than 460 dp on wide screens, while narrow screens keep the full width
        // minus the 20 dp margins.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = 460.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(56.dp))

            // Logo
            Image(
                painter = painterResource(R.drawable.img_brand_logo),
                contentDescription = "知途",
                modifier = Modifier
                    .size(92.dp)
                    .shadow(14.dp, RoundedCornerShape(24.dp))
                    .clip(RoundedCornerShape(24.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
            )

            Spacer(Modifier.height(12.dp))
            Text(
                "知途",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                "一个 AI 伙伴，陪你学遍所有",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 15.sp
            )
            Spacer(Modifier.height(24.dp))

            // 登录卡片
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(24.dp, RoundedCornerShape(26.dp))
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color.White)
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "手机号登录",
                    color = Brand.navy,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    "短信验证码登录，登录后按学段推荐学习路径",
                    color = Brand.textSecondary,
                    fontSize = 13.sp
                )

                // Non-digits such as spaces or dashes are dropped before truncation, so pasting a
                // formatted number keeps its first 11 digits.
                BrandField(
                    value = phone,
                    onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                    placeholder = "请输入手机号",
                    icon = Icons.Filled.PhoneAndroid,
                    keyboardType = KeyboardType.Phone,
                    modifier = Modifier.fillMaxWidth()
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BrandField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(6) },
                        placeholder = "6 位验证码",
                        icon = Icons.Filled.Lock,
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f)
                    )
                    // 验证码按钮（渐变）
                    val btnBg =
                        if (canSend) Brand.buttonGradient else SolidColor(Brand.fieldBg)
                    // The background, label colour and clickability all follow canSend. Taps are
                    // ignored while a send is running, during the countdown, or while the phone
                    // number is invalid.
                    Box(
                        modifier = Modifier
                            .width(108.dp)
                            .height(52.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(btnBg)
                            .clickable(enabled = canSend) {
                                // Passes the current phone and isAgreed values plus setter
                                // lambdas. Progress, countdown, hint and errors come back only
                                // through these callbacks, so the argument order must match
                                // sendCodeAction's parameter list.
                                sendCodeAction(
                                    scope, isAgreed, { registerHint = it }, { isSendingCode = it }, api,
                                    phone, { resendCountdown = it }, { errorMessage = it }
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Label priority is the sending state first, then the remaining seconds
                        // (for example "45s"), otherwise the default prompt.
                        Text(
                            if (isSendingCode) "发送中"
                            else if (resendCountdown > 0) "${resendCountdown}s"
                            else "获取验证码",
                            color = if (canSend) Color.White else Brand.textSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Always shown; its text is whatever registerHint currently holds.
                Text(registerHint, color = Brand.textSecondary, fontSize = 12.sp)

                // Copied into a local val so the null check can smart-cast, because errorMessage
                // is a delegated property and cannot be smart-cast directly.
                val err = errorMessage
                if (err != null) {
                    Text(err, color = Color(0xFFD14343), fontSize = 12.sp)
                }

                // 协议（可点击跳转 HTML 原文）
                run {
                    // The ticked state switches both the icon and its tint.
                    val checkIcon =
                        if (isAgreed) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked
                    val tint = if (isAgreed) Brand.teal else Brand.border
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Tapping the icon toggles agreement. The sentence beside it also toggles
                        // agreement when a tap misses a link.
                        Icon(
                            checkIcon, "同意协议",
                            modifier = Modifier
                                .size(20.dp)
                                .clickable { isAgreed = !isAgreed },
                            tint = tint
                        )
                        Spacer(Modifier.width(8.dp))
                        val linkStyle = SpanStyle(
                            color = Brand.teal,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Each legal title is wrapped in a "url" string annotation spanning just
                        // that title, so onClick can map a tapped offset back to the document it
                        // names. Each push must be matched by its pop so the annotation does not
                        // extend over the following separator text.
                        val agreementText = buildAnnotatedString {
                            append("我已阅读并同意 ")
                            pushStringAnnotation("url", Brand.TERMS_URL)
                            withStyle(linkStyle) { append("《用户协议》") }
                            pop()
                            append("、")
                            pushStringAnnotation("url", Brand.PRIVACY_URL)
                            withStyle(linkStyle) { append("《隐私政策》") }
                            pop()
                            append(" 和 ")
                            pushStringAnnotation("url", Brand.CHILDREN_URL)
                            withStyle(linkStyle) { append("《儿童个人信息保护规则》") }
                            pop()
                        }
                        // onClick looks up a "url" annotation covering the tapped character offset
                        // and passes its item to LegalViewer.open. When no annotation covers the
                        // offset, the tap toggles isAgreed, so the whole sentence acts as the
                        // checkbox label.
                        ClickableText(
                            text = agreementText,
                            style = TextStyle(
                                color = Brand.textSecondary,
                                fontSize = 12.sp,
                                lineHeight = 18.sp
                            ),
                            onClick = { offset ->
                                agreementText
                                    .getStringAnnotations("url", offset, offset)
                                    .firstOrNull()
                                    ?.let { LegalViewer.open(it.item) }
                                    ?: run { isAgreed = !isAgreed }
                            }
                        )
                    }
                }

                // 登录按钮（渐变）
                val loginBg =
                    if (canLogin) Brand.buttonGradient
                    else SolidColor(Color(0xFFC5CED3))
                // Shadow, background and click handling all follow canLogin. The grey fill and
                // zero elevation mark the disabled state.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .shadow(
                            if (canLogin) 10.dp else 0.dp,
                            RoundedCornerShape(16.dp)
                        )
                        .clip(RoundedCornerShape(16.dp))
                        .background(loginBg)
                        .clickable(enabled = canLogin) {
                            // Hands over the current phone and code together with setters for
                            // isLoading and errorMessage; onBack is passed along as well.
                            loginAction(
                                scope, { isLoading = it }, { errorMessage = it },
                                api, session, phone, code, onBack
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner replaces the label for as long as isLoading is true.
                    if (isLoading)
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    else
                        Text(
                            "登录 / 注册",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.VerifiedUser, null,
                        modifier = Modifier.size(14.dp),
                        tint = Brand.teal
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "所有年龄都可以使用，未成年人自动开启学习时长保护",
                        color = Brand.textSecondary,
                        fontSize = 11.sp
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            Text(
                "答疑提示 · 学习路径 · 错题变式 · AI 伙伴",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(24.dp))
        }

        // 返回按钮
        if (onBack != null) {
            // Declared after the content column, so it draws above that column inside the outer
            // Box. statusBarsPadding keeps it below the status bar.
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(16.dp)
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.2f))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Close, "关闭", modifier = Modifier.size(20.dp), tint = Color.White)
            }
        }
    }
}

// Progress indicator: step 1 finished, step 2 current, step 3 pending, joined by short bars.
@Composable
internal fun StepBar() {
    // Step 1 shows a check mark and step 2 is marked current. A bright connector follows step 1
    // and a dim one follows step 2. The progress is fixed here, not taken from parameters.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        StepDot("✓", done = true, current = false); Box(Modifier.size(42.dp, 3.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = .9f)))
        StepDot("2", done = true, current = true); Box(Modifier.size(42.dp, 3.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = .3f))); StepDot("3", done = false, current = false)
    }
}
/**
 * Draws a 26 dp dot inside a 34 dp box whose translucent halo appears only for the current step.
 * The label colour is chosen first by whether the label is the check mark, then by current.
 */
@Composable private fun StepDot(label: String, done: Boolean, current: Boolean) {
    Box(Modifier.size(34.dp).clip(CircleShape).background(if (current) Color.White.copy(alpha = .25f) else Color.Transparent), contentAlignment = Alignment.Center) {
        Box(Modifier.size(26.dp).clip(CircleShape).background(when { done -> Color.White; current -> Color.White.copy(alpha = .25f); else -> Color.White.copy(alpha = .25f) }), contentAlignment = Alignment.Center) {
            Text(label, color = if (label == "✓") Brand.teal else if (current) Brand.navy else Color.White.copy(alpha = .8f), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

// Scrolling wheel picker for birth-date values: snaps to the centered row and
// reports the centered value once scrolling has settled.
@Composable
internal fun BirthWheel(
    values: List<Int>,
    selected: Int,
    label: (Int) -> String,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because of the two leading spacer rows, making values.indexOf(selected) the first visible
    // item centres that value. A value not in the list gives -1, which is coerced to 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = values.indexOf(selected).coerceAtLeast(0))
    // Snapping to SnapPosition.Center makes every fling end with one row exactly in the middle,
    // which the centeredIndex calculation and the settle callback rely on.
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState, snapPosition = SnapPosition.Center)
    // Index into values of the row closest to the viewport center; the two leading spacer rows are skipped.
    val centeredIndex by remember(values) { derivedStateOf { val layoutInfo = listState.layoutInfo; val center = layoutInfo.viewportSize.height / 2; ((layoutInfo.visibleItemsInfo.minByOrNull { abs(it.offset + (it.size / 2) - center) }?.index ?: 2) - 2).coerceIn(0, values.lastIndex) } }
    // rememberUpdatedState lets the long-lived collector below call the latest callback and read
    // the latest list without restarting when the parent passes new lambdas or a shorter month
    // list.
    val currentOnSelected by rememberUpdatedState(onSelected)
    val currentValues by rememberUpdatedState(values)
    val haptic = LocalHapticFeedback.current

    // centeredIndex picks the visible item whose midpoint is nearest the viewport middle, then
    // subtracts 2 for the spacers. Example: with a 200 px viewport, 40 px rows and list position 3
    // at offset 0, the midpoints are 20, 60, 100, 140 and 180, so position 5 wins and the value
    // index is 3. Each change of that index fires one haptic tick.
    LaunchedEffect(centeredIndex) { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }

    LaunchedEffect(listState) {
        // drop(1) skips the initial false that snapshotFlow emits when collection starts, so only
        // real scroll-end transitions report a value. The value is read from centeredIndex after
        // snapping has settled, and an index outside the list falls back to the first value.
        snapshotFlow { listState.isScrollInProgress }.drop(1).filter { !it }.collect { currentOnSelected(currentValues.getOrElse(centeredIndex) { currentValues.first() }) }
    }

    // Keeps the wheel in step with outside changes to selected, such as the month being clamped
    // after a year change. It does nothing when the value is already centred, is not in values, or
    // the user is mid-scroll, so it never fights a drag.
    LaunchedEffect(selected, values) {
        val targetIndex = values.indexOf(selected)
        if (targetIndex >= 0 && targetIndex != centeredIndex && !listState.isScrollInProgress) listState.animateScrollToItem(targetIndex)
    }

    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        flingBehavior = flingBehavior,
    ) {
        // Two padding rows of WHEEL_ROW let the first and last values reach the viewport center; with
        // every row WHEEL_ROW tall, first visible index i puts values[i] in the centre of the five rows.
        items(2) { Spacer(Modifier.height(WHEEL_ROW)) }
        // index here is the position in values, not the list position, so it compares directly
        // with centeredIndex.
        itemsIndexed(values) { index, value ->
            val distance = abs(index - centeredIndex)
            // Distance 0 is the centred row and distance 1 its neighbours; rows further out are
            // shrunk, tilted and faded.
            val selectedItem = distance == 0
            val nearItem = distance == 1
            // Scale targets are 1.22 for the centre, 1 for neighbours and 0.84 for the rest. The
            // bouncy spring makes rows overshoot slightly as they move into or out of the centre.
            val scale by animateFloatAsState(targetValue = when { selectedItem -> 1.22f; nearItem -> 1f; else -> 0.84f }, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow), label = "birth-wheel-scale")
            // Only rows two or more away from the centre tilt, by 4 degrees around their own
            // middle.
            val rotation by animateFloatAsState(targetValue = when { selectedItem -> 0f; nearItem -> 0f; else -> 4f }, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow), label = "birth-wheel-rotation")
            val alpha by animateFloatAsState(targetValue = when { selectedItem -> 1f; nearItem -> 0.74f; else -> 0.36f }, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow), label = "birth-wheel-alpha")
            // The fixed WHEEL_ROW height plus wrapContentHeight centres the text in its row. The
            // row height must stay WHEEL_ROW, or the spacer arithmetic and the highlight band stop
            // lining up. The selected row uses full onSurface colour and the Black weight; other
            // rows use the animated alpha.
            Text(text = label(value), modifier = Modifier.height(WHEEL_ROW).wrapContentHeight().graphicsLayer { scaleX = scale; scaleY = scale; rotationX = rotation; transformOrigin = TransformOrigin(0.5f, 0.5f) }, color = if (selectedItem) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = alpha), fontWeight = if (selectedItem) FontWeight.Black else FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
        }
        // Trailing spacers mirror the leading ones, so the last value can also scroll to the
        // centre.
        items(2) { Spacer(Modifier.height(WHEEL_ROW)) }
    }
}

/**
 * Single-line input with a leading icon and a placeholder. The caller's modifier comes first, so
 * weight or fillMaxWidth sizes the field before its fixed 52 dp height and padding apply.
 */
@Composable
internal fun BrandField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    keyboardType: KeyboardType,
    modifier: Modifier,
) {
    // Updated from onFocusChanged; it drives the thicker teal border and the icon tint.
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
            // The placeholder is drawn under the BasicTextField in the same Box and disappears
            // once value is non-empty.
            if (value.isEmpty()) {
                Text(placeholder, color = Color(0xFF9AA7B0), fontSize = 16.sp)
            }
            // onValueChange is passed through unchanged, so any filtering is the caller's job, as
            // LoginScreen does for phone and code.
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
    // Example: for a birth month that is the current month 14 years back, the end of that month is
    // after today unless today is its last day, so the result is 13. A month whose end is still in
    // the future returns 0 rather than a negative age.
    val birth = java.time.YearMonth.of(year, month).atEndOfMonth()
    if (birth.isAfter(today)) return 0
    return java.time.Period.between(birth, today).years
}

/**
 * Thresholds are exclusive upper bounds: 7 falls in the under-8 band, 8 and 13 in the 8–13 band,
 * 17 in the 16–17 band, and 18 or more in the adult band. The adult band is the only one whose
 * minor flag is false. Each band supplies the title, detail text, tint and minor flag that the
 * hint card reads.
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
    // The date is taken in the Asia/Shanghai zone and remembered once. The age preview and month
    // limit use that calendar day regardless of the device zone, and they do not move if the
    // screen stays open past midnight.
    val today = remember { LocalDate.now(ZoneId.of("Asia/Shanghai")) }
    // Newest year first, with 101 entries running from this year back 100 years; the list is built
    // once.
    val years = remember { (today.year downTo today.year - 100).toList() }

    // Defaults to 2000, or to the current year if that is earlier.
    var selYear by remember { mutableIntStateOf(minOf(2000, today.year)) }
    var selMonth by remember { mutableIntStateOf(1) }

    // Only the current year is limited to months up to today's month, so a future birth month
    // cannot be picked.
    val maxMonth = if (selYear == today.year) today.monthValue else 12
    // Rebuilt only when maxMonth changes, which hands BirthWheel a new list and triggers its
    // resync effect.
    val months = remember(maxMonth) { (1..maxMonth).toList() }
    // Clamps the stored month after the limit drops. monthFor applies the same clamp within this
    // composition, before the effect runs, so no out-of-range month is shown. Example: with month
    // 11 selected and the year switched to the current year in month 4, monthFor is 4 at once and
    // selMonth becomes 4 afterwards.
    LaunchedEffect(maxMonth) { if (selMonth > maxMonth) selMonth = maxMonth }

    val monthFor = selMonth.coerceAtMost(maxMonth)
    // The preview age and band are recomputed whenever either wheel changes its selection.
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
            // Decorative circles placed by offset inside the 320 dp header; the header's clip cuts
            // them at its rounded bottom edge.
            Box(
                Modifier.size(180.dp).offset(x = 230.dp, y = (-40).dp)
                    .clip(CircleShape).background(Color.White.copy(alpha = 0.10f)),
            )
            Box(
                Modifier.size(120.dp).offset(x = (-30).dp, y = 150.dp)
                    .clip(CircleShape).background(Brand.mint.copy(alpha = 0.20f)),
            )
        }

        // The content column scrolls over the fixed gradient header, starting below the status
        // bar. Unlike the login screen it has no imePadding, since it holds no text fields.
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
                // Logout chip that calls session.logout() directly, with no confirmation step.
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

            // StepBar shows this screen as step 2.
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
                    // Badge showing previewAge, the full-year age counted from the end of the
                    // birth month.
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

                // The picker box is exactly five rows tall, matching the two spacer rows above and
                // below the centred row in each BirthWheel. Layers draw in order: highlight band,
                // then the two wheels, then the fade overlays.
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
                        // The year wheel writes selYear. The month wheel receives monthFor rather
                        // than selMonth, so it already sees the clamped value.
                        BirthWheel(years, selYear, { "$it 年" }, { selYear = it }, Modifier.weight(1f))
                        BirthWheel(months, monthFor, { "$it 月" }, { selMonth = it }, Modifier.weight(1f))
                    }
                    // Two rows of fade, one clear row, then two rows of fade; the clear gap sits
                    // exactly over the highlight band.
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
                // The band tint colours the icon tile; the shield icon marks minor bands and the
                // verified icon marks the adult band.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(band.tint),
                    contentAlignment = Alignment.Center,
                ) {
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
                    // The extra line about lowering study time appears only for minor bands.
                    if (band.minor) {
                        Text(
                            "可以在「设置 › 学习时长」里自己调低",
                            color = Brand.textSecondary.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // The button only opens the confirmation dialog, and it is disabled while a submission
            // is running.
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

    // The dialog closes itself before any work starts, and a missing access token ends the click
    // without a message. Otherwise submitBirth runs in the screen's coroutine scope with
    // submitting set around it. Success hands the result to session.updateProfile; failure shows
    // the exception message or a fallback text.
    if (confirmOpen) {
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmOpen = false
                    val access = session.accessToken ?: return@TextButton
                    scope.launch {
                        // submitting is reset after either outcome, because runCatching turns a
                        // thrown error into a failure result instead of ending the coroutine
                        // early.
                        submitting = true
                        runCatching { api.submitBirth(access, selYear, monthFor) }
                            .onSuccess { session.updateProfile(it) }
                            .onFailure { error = it.message ?: "提交失败，请稍后重试" }
                        submitting = false
                    }
                }) { Text("确认提交") }
            },
            dismissButton = { TextButton(onClick = { confirmOpen = false }) { Text("再看看") } },
            title = { Text("确认出生年月") },
            text = { Text("$selYear 年 $monthFor 月\n出生年月提交后不能自行修改，请确认无误。") },
        )
    }

    // The error dialog stays until it is dismissed; clearing error removes it.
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
 * Shared row height for the BirthWheel rows and spacers, and for the picker box, highlight band
 * and fade overlays. These stay aligned only while all of them use this one value.
 */
internal val WHEEL_ROW = 40.dp
