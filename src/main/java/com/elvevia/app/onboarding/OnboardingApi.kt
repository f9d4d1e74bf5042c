/*
 * Fetches the user's onboarding progress and submits answers one step at a time, each reply
 * carrying the updated progress. overview and submit both go through call, which sends a blocking
 * request with the Bearer token. On success call returns the body text, and on a non-2xx status it
 * throws IllegalStateException. The text is decoded into OnboardingOverview, so callers get fresh
 * steps, finished and next_step after every request.
 */
package com.elvevia.app.onboarding

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 拉取 onboarding 状态，并逐步提交各步答案。
 */
class OnboardingApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
) {

    fun overview(token: String): OnboardingOverview =
        json.decodeFromString<OnboardingOverview>(
            call("/api/v1/me/onboarding", "GET", token, null),
        )

    /** PUT 指定步。body：`{"skip":...,"answers":{...}}`。 */
    fun submit(token: String, step: String, skip: Boolean, answers: JsonObject): OnboardingOverview {
        // The flag and answers always travel together, so skip=true with empty answers becomes
        // {"skip":true,"answers":{}}.
        val body = buildJsonObject {
            put("skip", skip)
            put("answers", answers)
        }.toString()
        return json.decodeFromString<OnboardingOverview>(
            call("/api/v1/me/onboarding/$step", "PUT", token, body),
        )
    }

    private fun call(path: String, method: String, token: String, body: String?): String {
        val req = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token")
            .build()
        // use closes the response even when the exception below is thrown.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The body's string "message" field is used when present; if parsing fails or the
                // field is absent, the message names the status instead, as in 请求失败（500）.
                val msg = runCatching {
                    (json.parseToJsonElement(text).jsonObject["message"] as? JsonPrimitive)?.contentOrNull
                }.getOrNull() ?: "请求失败（${resp.code}）"
                throw IllegalStateException(msg)
            }
            return text
        }
    }
}
