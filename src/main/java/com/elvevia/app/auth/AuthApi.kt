package com.elvevia.app.auth

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 账号接口：短信验证码、登录、续期、登出、个人信息与出生年月申报。除 [submitBirth] 外均为阻塞调用。
 */
class AuthApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
) {
    fun sendCode(phone: String): SendCodeResponse =
        json.decodeFromString(call("POST", "/api/v1/auth/sms-code", null, json.encodeToString(SendCodeRequest(phone))))

    fun login(phone: String, code: String, deviceId: String): LoginResponse =
        json.decodeFromString(call("POST", "/api/v1/auth/login", null, json.encodeToString(LoginRequest(phone, code, deviceId))))

    // Sent without Authorization, so a 401 here never re-enters the refresh authenticator.
    fun refresh(refreshToken: String): LoginResponse =
        json.decodeFromString(call("POST", "/api/v1/auth/refresh", null, json.encodeToString(RefreshRequest(refreshToken))))

    fun logout(refreshToken: String) {
        call("POST", "/api/v1/auth/logout", null, json.encodeToString(RefreshRequest(refreshToken)))
    }

    fun me(token: String): MeResponse = json.decodeFromString(call("GET", "/api/v1/me", token, null))

    fun declareBirth(birthYearMonth: String, token: String): ProfileResponse =
        json.decodeFromString(call("PUT", "/api/v1/me/profile", token, json.encodeToString(ProfileRequest(birthYearMonth))))

    suspend fun submitBirth(token: String, year: Int, month: Int): ProfileResponse =
        withContext(Dispatchers.IO) { declareBirth(String.format("%04d-%02d", year, month), token) }

    private fun call(method: String, path: String, token: String?, body: String?): String {
        val req = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { json.decodeFromString<ApiErrorBody>(text).message }.getOrNull()
                throw AuthApiException(resp.code, msg ?: "请求失败（${resp.code}）")
            }
            return text
        }
    }
}
