/*
 * Keeps the signed-in session and a few UI flags as Compose state, so screens recompose when any
 * of them change. The token, refresh token, expiry and device id are stored in encrypted
 * preferences. The user id, status, path id and flags are stored in plain preferences. Each setter
 * first updates the state, then writes the value to storage with apply(). refreshIfNeeded and
 * refreshBlocking take the same lock, so refreshes that overlap share one network call. A 401 from
 * the refresh call runs logout, which clears the session and sends the server logout on a
 * background scope.
 */
package com.elvevia.app.session

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.elvevia.app.BuildConfig
import com.elvevia.app.auth.AuthApi
import com.elvevia.app.auth.AuthApiException
import com.elvevia.app.auth.ProfileResponse
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 会话持久化：登录态/设备标识进加密存储（EncryptedSharedPreferences），引导标记等非敏感项走明文偏好；
 * Compose State 驱动 UI 重组。
 */
class AppSession(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val secure: SharedPreferences = openSecure(context.applicationContext)
    /**
     * SupervisorJob means a failed launch does not cancel the scope. Only logout launches on it,
     * and its server call runs as fire-and-forget.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** API 基址 */
    var baseUrl: String = BuildConfig.API_BASE_URL

    var accessToken by mutableStateOf<String?>(null)
        private set
    var refreshToken by mutableStateOf<String?>(null)
        private set
    /**
     * The contains check is needed because getLong requires a default value. Without it, a missing
     * key would read as user 0 instead of null. lastPathId uses the same pattern.
     */
    var userId by mutableStateOf(if (prefs.contains(KEY_USER_ID)) prefs.getLong(KEY_USER_ID, 0) else null)
        private set
    var status by mutableStateOf(prefs.getString(KEY_STATUS, null))
        private set
    var lastPathId by mutableStateOf(if (prefs.contains(KEY_PATH_ID)) prefs.getLong(KEY_PATH_ID, 0) else null)
        private set
    var darkMode by mutableStateOf(prefs.getBoolean(KEY_DARK_MODE, false))
        private set
    /** 已完成首次引导 */
    var onboardingDone by mutableStateOf(prefs.getBoolean(KEY_ONBOARDING_DONE, false))
        private set
    /** 已询问过个人资料 */
    var profileAsked by mutableStateOf(prefs.getBoolean(KEY_PROFILE_ASKED, false))
        private set
    /** access_token 过期时刻（ms） */
    private var accessExpiresAt: Long = 0
    /** 稳定设备标识，首次生成后持久化 */
    val deviceId: String

    /**
     * These mark and update methods set the state before persisting it. apply() writes to disk
     * asynchronously, but later reads in the same process already see the new value.
     */
    fun markProfileAsked() { profileAsked = true; prefs.edit().putBoolean(KEY_PROFILE_ASKED, true).apply() }

    fun markOnboardingDone() {
        onboardingDone = true
        prefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }

    fun updateDarkMode(enabled: Boolean) {
        darkMode = enabled
        prefs.edit().putBoolean(KEY_DARK_MODE, enabled).apply()
    }
    init {
        // 一次性迁移：旧版令牌曾存明文偏好
        val legacy = prefs.getString(KEY_TOKEN, null)
        if (legacy != null) {
            secure.edit().putString(KEY_TOKEN, legacy).apply()
            prefs.edit().remove(KEY_TOKEN).apply()
        }
        // This read must come after the migration above, so that a token moved over from plain
        // preferences is loaded.
        accessToken = secure.getString(KEY_TOKEN, null)
        refreshToken = secure.getString(KEY_REFRESH, null)
        accessExpiresAt = secure.getLong(KEY_ACCESS_EXP, 0)
        // On first run the id is "and-" plus the first 24 of the UUID's 32 hex digits, 28
        // characters in all. It is saved so later launches reuse it, and logout never removes it.
        deviceId = secure.getString(KEY_DEVICE, null)
            ?: ("and-" + UUID.randomUUID().toString().replace("-", "").take(24))
                .also { secure.edit().putString(KEY_DEVICE, it).apply() }
    }

    /**
     * A blank token counts as signed out, the same as null.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank()

    /**
     * If refreshToken or expiresIn is null, the stored value is left as it was. For example,
     * expiresIn 3600 sets the expiry to now + 3,600,000 ms.
     */
    fun applyLogin(token: String, userId: Long, status: String, refreshToken: String? = null, expiresIn: Long? = null) {
        accessToken = token
        this.userId = userId
        this.status = status
        val e = secure.edit().putString(KEY_TOKEN, token)
        if (refreshToken != null) {
            this.refreshToken = refreshToken
            e.putString(KEY_REFRESH, refreshToken)
        }
        if (expiresIn != null) {
            accessExpiresAt = System.currentTimeMillis() + expiresIn * 1000
            e.putLong(KEY_ACCESS_EXP, accessExpiresAt)
        }
        e.apply()
        prefs.edit().putLong(KEY_USER_ID, userId).putString(KEY_STATUS, status).apply()
    }

    /**
     * 确保 access_token 有效：剩余有效期 ≤10 分钟（或 force）即用刷新令牌换新；
     * 刷新令牌已吊销 → 清会话回登录。网络抖动不登出。
     */
    suspend fun refreshIfNeeded(force: Boolean = false) {
        refreshToken ?: return
        // With expiry 15 minutes away, 900,000 > 600,000, so the method returns without
        // refreshing. At 5 minutes it refreshes. An expiry of 0, never recorded, is always in the
        // past, so it refreshes.
        if (!force && accessExpiresAt - System.currentTimeMillis() > 10 * 60 * 1000) return
        // Under refreshBlocking's lock, so a 401 refresh at the same moment takes the token this
        // one gets rather than spending the rotated refresh token again. Only an
        // AuthApiException with HTTP 401 logs out. Any other failure leaves the session as it was.
        val token = accessToken
        withContext(Dispatchers.IO) { refreshBlocking(token) }
    }

    private val refreshLock = Any()
    /** 同步续期并返回新令牌；当前令牌为空或与 failedToken 一致才真刷新（并发防抖）。 */
    fun refreshBlocking(failedToken: String?): String? = synchronized(refreshLock) {
        val current = accessToken
        // Another thread has already replaced the failed token, so that token is returned without
        // a network call.
        if (current != null && current != failedToken) return@synchronized current
        val rt = refreshToken ?: return@synchronized null
        try {
            val r = AuthApi(baseUrl).refresh(rt)
            // This stores the rotated refresh token and the new expiry. Waiters then see the new
            // token through the check above.
            applyLogin(r.accessToken, r.userId, r.status, r.refreshToken, r.expiresIn)
            r.accessToken
        } catch (e: AuthApiException) {
            // This runs while the lock is held. Once it clears refreshToken, later callers get
            // null from the line above without calling the server.
            if (e.httpCode == 401) logout()
            null
        } catch (_: Exception) {
            null  // 瞬时故障：不登出
        }
    }

    /** 出生年月申报成功后采用服务端给出的新状态。 */
    fun updateProfile(p: ProfileResponse) = updateStatus(p.status)

    /**
     * Only the status changes here. Tokens and the user id are left as they are.
     */
    fun updateStatus(status: String) {
        this.status = status
        prefs.edit().putString(KEY_STATUS, status).apply()
    }

    fun setLastPathId(id: Long) {
        lastPathId = id
        prefs.edit().putLong(KEY_PATH_ID, id).apply()
    }

    /**
     * The key is removed rather than set to a value, so on the next launch the contains check
     * yields null.
     */
    fun clearPathId() {
        lastPathId = null
        prefs.edit().remove(KEY_PATH_ID).apply()
    }

    fun logout() {
        refreshToken?.let { rt ->
            val base = baseUrl
            // The refresh token and base URL are captured before the fields are cleared below,
            // because the coroutine may run after that. runCatching discards any failure.
            io.launch { runCatching { AuthApi(base).logout(rt) } }
        }
        accessToken = null
        refreshToken = null
        accessExpiresAt = 0
        userId = null
        status = null
        lastPathId = null
        onboardingDone = false
        profileAsked = false
        secure.edit().remove(KEY_TOKEN).remove(KEY_REFRESH).remove(KEY_ACCESS_EXP).apply()
        // This also removes the plain-preference KEY_TOKEN left by the old storage. Dark mode and
        // the device id survive logout.
        prefs.edit().remove(KEY_ONBOARDING_DONE).remove(KEY_PROFILE_ASKED)
            .remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_STATUS).remove(KEY_PATH_ID).apply()
    }

    /** 打开加密偏好；失败时异常直接抛出 */
    private fun openSecure(ctx: Context): SharedPreferences {
        // Because the key scheme is AES256_SIV, each preference key always encrypts to the same
        // value, so lookups by key still work. Values use AES256_GCM.
        val master = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, SECURE_PREFS, master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    companion object {
        private const val PREFS = "dxb_session"
        private const val SECURE_PREFS = "dxb_session_secure"
        private const val KEY_TOKEN = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_ACCESS_EXP = "access_expires_at"
        private const val KEY_DEVICE = "device_id"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_STATUS = "status"
        private const val KEY_PATH_ID = "last_path_id"
        private const val KEY_DARK_MODE = "pref_dark_mode"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
        private const val KEY_PROFILE_ASKED = "profile_asked"
    }
}
