/*
 * Blocking HTTP client for the home tools. Each public method builds a path and an optional JSON
 * body, then sends it through call with a bearer token. It decodes the reply text into its result
 * type. Callers must run it off the main thread, as the pages do with Dispatchers.IO. The client
 * is copied from the shared Http client with its own 5-second connect and 15-second read timeouts.
 */
package com.elvevia.app.home

import com.elvevia.app.BuildConfig
import com.elvevia.app.auth.ApiErrorBody
import com.elvevia.app.auth.AuthApiException
import com.elvevia.app.companion.LearningPlanSummary
import com.elvevia.app.learning.LearningAssetView
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 首页工具 client（阻塞调用，非 2xx 抛 AuthApiException）。
 * - GET  /api/v1/me/learning-plan       → [LearningPlanSummary]
 * - GET  /api/v1/me/study-report        → [StudyReport]
 * - POST /api/v1/practice/stem-match    {"text"} → [StemMatchResult]
 * - POST /api/v1/media/explain-videos   {"kp"}   → [LearningAssetView]
 */
class HomeToolsApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true },
) {
    // A null body makes call send a GET; decoding throws if the reply does not fit
    // LearningPlanSummary.
    fun learningPlan(accessToken: String): LearningPlanSummary =
        json.decodeFromString(call("/api/v1/me/learning-plan", null, accessToken))

    fun studyReport(accessToken: String): StudyReport =
        json.decodeFromString(call("/api/v1/me/study-report", null, accessToken))

    // buildJsonObject produces {"text": ...} with quotes and newlines in the recognised stem
    // escaped.
    fun matchStem(text: String, accessToken: String): StemMatchResult =
        json.decodeFromString(call("/api/v1/practice/stem-match", buildJsonObject { put("text", text) }.toString(), accessToken))

    fun requestVideo(kp: String, accessToken: String): LearningAssetView =
        json.decodeFromString(call("/api/v1/media/explain-videos", buildJsonObject { put("kp", kp) }.toString(), accessToken))

    private fun call(path: String, jsonBody: String?, token: String): String {
        // The method follows the body. Null gives a GET with no body; any string gives a POST with
        // an application/json body. Tying both to one null check keeps GET requests bodyless,
        // which OkHttp requires.
        val req = Request.Builder()
            .url("$baseUrl$path")
            .method(if (jsonBody == null) "GET" else "POST", jsonBody?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token")
            .build()
        // use closes the response on both the success path and the throwing error path.
        return client.newCall(req).execute().use {
            // The body is read in full before the status check so the error branch can parse it; a
            // missing body becomes an empty string.
            val text = it.body?.string().orEmpty()
            // On a non-2xx status, the server's ApiErrorBody message is used when the body parses
            // and has one. Otherwise the status code goes into the fallback text: a 502 with a
            // non-JSON body gives 请求失败（502）.
            if (!it.isSuccessful) throw AuthApiException(it.code, runCatching {
                json.decodeFromString<ApiErrorBody>(text)
            }.getOrNull()?.message ?: "请求失败（${it.code}）")
            text
        }
    }
}
