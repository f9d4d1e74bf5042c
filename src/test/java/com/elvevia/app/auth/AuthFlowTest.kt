/*
 * Drives MainActivity through guest browsing, SMS login, birth declaration and session-token
 * handling. Each test checks both what the screen shows and what the shared test server recorded:
 * codes, users, token maps and analytics events. Several tests turn off the compose clock's
 * auto-advance, so the helpers advance it by hand in 100 ms steps. The token tests delete entries
 * from the server's access or refresh maps before launching, making the app's stored tokens
 * invalid on the server.
 */
package com.elvevia.app.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.elvevia.app.AppTestBase
import com.elvevia.app.onboarding.OnboardingApi
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.LegalViewer
import com.elvevia.app.ui.theme.Brand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start with refresh, guest home, legal viewer, SMS login, birth declaration. */
@Config(qualifiers = "w360dp-h1800dp")
class AuthFlowTest : AppTestBase() {
    /**
     * Counts all matching nodes, so it works when a text appears zero or several times, where
     * onNodeWithText would throw.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll advances the clock 100 ms and treats a throwing condition as false, giving up
     * after 15 s.
     */
    private fun waitFor(cond: () -> Boolean) =
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeBy(100); runCatching(cond).getOrDefault(false) }
    /**
     * Advances the clock after the click so the resulting recomposition and effects run.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.mainClock.advanceTimeBy(100) }

    @Test fun guestHomeOpensCatalogLegalPageAndLogin() {
        launch()
        waitFor { shows("查看《隐私政策》") }
        click("查看《隐私政策》")
        // Opening the legal page sets LegalViewer.page to the privacy URL; closing it must reset
        // it to null.
        assertEquals(Brand.PRIVACY_URL, LegalViewer.page?.url)
        waitFor { shows("隐私政策") && shows("关闭") }
        click("关闭")
        assertNull(LegalViewer.page)
        click("拨打热线")
        // The hotline button must fire an activity with a tel: URI for the brand hotline.
        scenario!!.onActivity { assertEquals("tel:${Brand.HOTLINE}", shadowOf(it).nextStartedActivity.dataString) }
        click("浏览目录")
        waitFor { shows("7 年级 · 有理数") }
        click("登录 / 注册")
        waitFor { shows("手机号登录") }
    }

    @Test fun smsLoginThenBirthDeclarationReachesTheGate() {
        launch()
        waitFor { shows("登录 / 注册") }
        click("登录 / 注册")
        val phone = "13712345678"
        // Text fields in node order: index 0 is the phone number, index 1 is the code.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(phone)
        click("获取验证码")
        waitFor { shows("验证码已发送，5 分钟内有效") && !shows("获取验证码") }
        val code = server.auth.lastCode(phone)!!
        val agree = { compose.onNodeWithContentDescription("同意协议").performClick() }
        agree()
        // Chooses a code that always differs from the real one, so this login attempt must fail.
        fields[1].performTextInput(if (code == "000000") "111111" else "000000")
        click("登录 / 注册")
        waitFor { shows("验证码错误或已过期") }
        // This tap unticks the agreement left ticked from the failed attempt.
        agree()
        fields[1].apply { performTextClearance(); performTextInput(code) }
        click("登录 / 注册") // not ticked: disabled, the code stays unused
        // The last code is unchanged, so the disabled login did not consume it.
        assertEquals(code, server.auth.lastCode(phone))
        agree()
        click("登录 / 注册")
        waitFor { shows("完善资料") }
        // single also asserts that exactly one user exists with this phone number.
        val user = server.users.values.single { it.phone == phone }
        assertEquals("PendingProfile", user.status)
        // The server must have stored the same device id the app keeps in its session.
        assertEquals(AppSession(context).deviceId, user.deviceId)

        click("确认，开始学习")
        click("确认提交")
        waitFor { shows("你的学习目标") }
        assertEquals("Active", user.status)
        // No year was picked, so the birth form's preselected year of 2000 is what gets declared.
        assertEquals(2000, user.birthYear)
        // Declared once: a second declaration is refused with the server's message.
        val e = runCatching { AuthApi().declareBirth("2001-01", AppSession(context).accessToken!!) }.exceptionOrNull() as AuthApiException
        // A repeat declaration must be rejected with 409.
        assertEquals(409, e.httpCode)
        assertEquals("出生年月已提交，不能自行修改", e.message)
    }

    @Test fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        signIn()
        // With auto-advance off, time moves only through waitFor and click.
        compose.mainClock.autoAdvance = false
        val old = AppSession(context)
        // The app still holds this access token, but the server no longer accepts it.
        server.auth.access.remove(old.accessToken)
        launch()
        waitFor { shows("发现") }
        // The app's own client: the 401 refreshes (rotating the refresh token) and the call is retried.
        assertFalse(OnboardingApi().overview(old.accessToken!!).finished)
        // A fresh AppSession reads the stored tokens again, now written by the refresh.
        val now = AppSession(context)
        assertNotEquals(old.accessToken, now.accessToken)
        assertNotEquals(old.refreshToken, now.refreshToken)
        // The old refresh token must be gone from the server, proving it was rotated rather than
        // reused.
        assertFalse(server.auth.refresh.containsKey(old.refreshToken))
        assertEquals(now.userId, server.auth.userForToken(now.accessToken)?.id)
    }

    @Test fun startRefreshAndA401RefreshAtOnceKeepTheSession() {
        server.auth.accessTtlSeconds = 300 // within refreshIfNeeded's 10 minutes
        // The finally restores the normal TTL even if signIn throws, so later tests are
        // unaffected.
        try { signIn() } finally { server.auth.accessTtlSeconds = 3600 }
        compose.mainClock.autoAdvance = false
        val old = AppSession(context)
        server.auth.access.remove(old.accessToken)
        launch()
        // Waits until the stored access token is one the server accepts again.
        waitFor { shows("发现") && server.auth.userForToken(AppSession(context).accessToken) != null }
        // The refreshed token belongs to the same user, so concurrent refreshes did not log the
        // user out.
        assertEquals(old.userId, server.auth.userForToken(AppSession(context).accessToken)?.id)
    }

    @Test fun analyticsBatchReachesTheServer() {
        val user = signIn()
        compose.mainClock.autoAdvance = false
        launch()
        // The 15 s flush timer runs in real time.
        compose.waitUntil(30_000) {
            // Matches an app_open event recorded by the server for this user's id.
            server.auth.events.any { it["name"]!!.jsonPrimitive.content == "app_open" && it["user_id"]!!.jsonPrimitive.long == user.id }
        }
    }

    @Test fun revokedRefreshTokenLogsOut() {
        signIn()
        compose.mainClock.autoAdvance = false
        val old = AppSession(context)
        server.auth.access.remove(old.accessToken)
        // Both tokens are removed, so the refresh attempt itself fails.
        server.auth.refresh.remove(old.refreshToken)
        launch()
        // The guest home's catalog entry shows that the app fell back to signed-out mode.
        waitFor { shows("浏览目录") }
        // The stored access token must be cleared after the failed refresh.
        assertNull(AppSession(context).accessToken)
    }
}
