/*
 * Reads and saves the learning profile at one endpoint: GET fetches it and PUT updates it. Both
 * methods go through call, which sends the token as a Bearer header and blocks until the response
 * arrives. On success it returns the body text, which is decoded into LearningProfile with unknown
 * keys ignored. On a non-2xx status it throws IllegalStateException.
 */
package com.elvevia.app.onboarding

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 学习档案接口：GET 读取，PUT 保存，body 只携带传入的字段。
 */
class LearningProfileApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
) {

    fun get(token: String): LearningProfile =
        json.decodeFromString(LearningProfile.serializer(), call("GET", token, null))

    // fields is serialized as it is, so only the keys it holds reach the server.
    fun save(token: String, fields: JsonObject): LearningProfile =
        json.decodeFromString(LearningProfile.serializer(), call("PUT", token, fields.toString()))

    private fun call(method: String, token: String, body: String?): String {
        val req = Request.Builder()
            .url("$baseUrl/api/v1/me/learning-profile")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token")
            .build()
        // use closes the response even when the error below is thrown.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // A 401 with body {"message":"x"} throws "x", while a non-JSON body or one without
                // a string message falls back to 请求失败（401）.
                val msg = runCatching { (json.parseToJsonElement(text).jsonObject["message"] as? JsonPrimitive)?.contentOrNull }
                    .getOrNull() ?: "请求失败（${resp.code}）"
                throw IllegalStateException(msg)
            }
            return text
        }
    }
}
