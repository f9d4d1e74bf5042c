/*
 * Reads and lowers a user's study-time limits through one endpoint with blocking OkHttp calls, so
 * callers must be off the main thread. Responses decode into StudyLimits, whose defaults fill
 * fields the server omits. Unknown keys are ignored. lowerDailyMinutes reads the current limits
 * first so the night period can be sent back with the new daily minutes. Any non-2xx reply becomes
 * an IllegalStateException.
 */
package com.elvevia.app.privacy

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 未成年人学习时长规则；enforced=false 为成年用户（不限制）。 */
@Serializable
data class StudyLimits(
    val enforced: Boolean,
    @SerialName("night_start") val nightStart: String = "22:00",
    @SerialName("night_end") val nightEnd: String = "06:00",
    @SerialName("daily_minutes") val dailyMinutes: Int = 0,
    @SerialName("daily_minutes_max") val dailyMinutesMax: Int = 0,
    @SerialName("buffer_minutes") val bufferMinutes: Int = 0,
    @SerialName("nudge_cooldown_hours") val nudgeCooldownHours: Int = 0,
)

/**
 * 学习时长客户端（阻塞调用，调用方在 IO 上）：
 *   GET /api/v1/me/study-limits ← StudyLimits
 *   PUT /api/v1/me/study-limits (StudyLimitsRequest) ← StudyLimits，只能调低，夜间休息保留
 */
class StudyLimitsApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
) {
    // Sends a GET with no body and decodes the reply into StudyLimits.
    fun get(token: String): StudyLimits = json.decodeFromString(call("GET", token, null))

    // Makes two requests in order: a GET for the current night window, then a PUT. If the GET
    // throws, no PUT is sent.
    fun lowerDailyMinutes(token: String, minutes: Int): StudyLimits {
        // The night window from the server is resent as the only period, so lowering minutes keeps
        // the existing night rest.
        val night = get(token).let { StudyPeriod(it.nightStart, it.nightEnd) }
        return json.decodeFromString(call("PUT", token, json.encodeToString(StudyLimitsRequest.serializer(), StudyLimitsRequest(minutes, listOf(night)))))
    }

    // The Bearer header is always set; `body` is null for GET, so no request body is attached.
    private fun call(method: String, token: String, body: String?): String {
        val req = Request.Builder()
            .url("$baseUrl/api/v1/me/study-limits")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token")
            .build()
        // `use` closes the response. The body is read in full before the status check so an error
        // reply can still be parsed.
        return client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Takes the JSON "message" string when present. A non-JSON body, a missing message
                // or a non-primitive message falls back to a text with the status code, such as
                // 403.
                val msg = runCatching { (json.parseToJsonElement(text).jsonObject["message"] as? JsonPrimitive)?.contentOrNull }
                    .getOrNull() ?: "请求失败（${resp.code}）"
                throw IllegalStateException(msg)
            }
            text
        }
    }
}
