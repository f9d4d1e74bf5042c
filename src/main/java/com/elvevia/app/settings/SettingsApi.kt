/*
 * Loads a settings page description and writes preference switches over HTTP. Both public methods
 * are suspend functions that switch to Dispatchers.IO themselves, so callers need not. They share
 * one request helper that adds an Authorization header only for a non-null token. That helper
 * turns any non-2xx reply into an IllegalStateException carrying the server's message. The JSON
 * setup is lenient and ignores unknown keys.
 */
package com.elvevia.app.settings

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 动态设置页客户端，token 可空（为空时不带 Authorization）。
 *   GET /api/v1/settings/pages/{pageId} ← SettingsPageResponse
 *   PUT /api/v1/me/prefs  (PrefsRequest) ← { prefs }
 */
class SettingsApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true },
) {
    /** 拉取设置页结构与 pref 覆盖；自行切到 IO。 */
    suspend fun fetchPage(pageId: String, accessToken: String?): SettingsPageResponse = withContext(Dispatchers.IO) {
        // pageId is placed into the path as given, without encoding.
        json.decodeFromString(SettingsPageResponse.serializer(), call("GET", "/api/v1/settings/pages/$pageId", accessToken, null))
    }

    /** 写回 pref 开关；自行切到 IO。 */
    suspend fun putPrefs(request: PrefsRequest, accessToken: String?) {
        // Only success matters here; the reply body is read but not decoded.
        withContext(Dispatchers.IO) { call("PUT", "/api/v1/me/prefs", accessToken, json.encodeToString(PrefsRequest.serializer(), request)) }
    }

    private fun call(method: String, path: String, token: String?, body: String?): String {
        val builder = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        // A null token sends the request with no Authorization header at all.
        token?.let { builder.header("Authorization", "Bearer $it") }
        return client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Takes "message" from an error body when it is a JSON string. Otherwise the text
                // falls back to one with the status code, such as 500.
                val msg = runCatching { (json.parseToJsonElement(text).jsonObject["message"] as? JsonPrimitive)?.contentOrNull }
                    .getOrNull() ?: "请求失败（${resp.code}）"
                throw IllegalStateException(msg)
            }
            text
        }
    }
}
