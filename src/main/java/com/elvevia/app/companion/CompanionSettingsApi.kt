/*
 * Fetches and saves the user's companion settings over HTTP with OkHttp and kotlinx.serialization.
 * get and update build a request for the same endpoint and pass it to call, which adds the bearer
 * header, runs it synchronously, and either decodes the body into CompanionSettings or throws
 * CompanionSettingsException. PERSONAS lists three persona choices as value, display name and
 * description.
 */
@file:JvmName("CompanionSettingsApiKt")

package com.elvevia.app.companion

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 陪学风格 / 昵称（`/api/v1/me/companion`，Bearer）。
 *
 * - GET `/api/v1/me/companion` → 200 `CompanionSettings`；
 * - PUT `/api/v1/me/companion` → 200 `CompanionSettings`。
 * OkHttp + 复用 [Http.client]，异常带后端 JSON `message` 原样透出。
 */
class CompanionSettingsApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json =
        Json {
            /**
             * Lets responses carry fields CompanionSettings does not declare without failing the
             * decode.
             */
            ignoreUnknownKeys = true
            /**
             * Null fields of CompanionUpdate are left out of the PUT body, so update(null, "x",
             * token) sends only {"name":"x"}.
             */
            explicitNulls = false
        },
) {
    /** GET 当前陪学设置（200 → [CompanionSettings]）。 */
    fun get(accessToken: String?): CompanionSettings =
        call(Request.Builder().url("$baseUrl/api/v1/me/companion").get(), accessToken)

    /** PUT 保存陪学设置；null 字段不发送。 */
    fun update(
        persona: String?,
        name: String?,
        accessToken: String?,
    ): CompanionSettings {
        val body =
            json.encodeToString(CompanionUpdate.serializer(), CompanionUpdate(persona, name))
        return call(
            Request.Builder()
                .url("$baseUrl/api/v1/me/companion")
                .put(body.toRequestBody("application/json".toMediaType())),
            accessToken,
        )
    }

    private fun call(
        builder: Request.Builder,
        accessToken: String?,
    ): CompanionSettings {
        // With a null token the request goes out with no Authorization header.
        if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
        // execute blocks the calling thread until a response or a timeout (5 s connect, 10 s
        // read); use closes the response.
        client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // 后端错误体 JSON 含 message，原样透出
                val msg =
                    runCatching {
                        (json.parseToJsonElement(raw).jsonObject["message"] as? JsonPrimitive)
                            ?.contentOrNull
                    }.getOrNull()
                // Without a string message in the body, for example a non-JSON 404, the text
                // becomes 保存失败（404） for GET as well as PUT.
                throw CompanionSettingsException(msg ?: "保存失败（${resp.code}）")
            }
            // A malformed success body throws the serializer's own exception, not
            // CompanionSettingsException.
            return json.decodeFromString(CompanionSettings.serializer(), raw)
        }
    }
}

/** 伴学风格 / 人格（value, 显示名, 一句描述） */
val PERSONAS: List<Triple<String, String, String>> =
    listOf(
        Triple("cheerful", "活力伙伴", "语气活泼，多鼓励"),
        Triple("calm", "耐心伙伴", "一步一步慢慢讲"),
        Triple("strict", "督学伙伴", "简洁直接，督促按计划完成"),
    )
