package com.elvevia.app.home

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 中文：端内布局 HTTP 客户端。
 * - GET  /api/v1/layouts/home  → {@link HomeLayoutResponse}。
 * - PUT  /api/v1/layouts/home/overrides → {@link HomeLayoutResponse}；非成功响应从错误体取 message。
 * 鉴权 JWT 由调用方经 Authorization Bearer header 携带。网络层基于 [Http.client]，使用较短超时。
 * English (EN summary): thin OkHttp wrapper for the layout backend
 * (GET /layouts/home + PUT /layouts/home/overrides); maps non-successful responses to
 * [HomeLayoutApiException].
 */
class HomeLayoutApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true },
) {
    companion object {
        private val JSON = "application/json".toMediaType()
    }

    /** GET 首页布局；accessToken 可空（为空时不带 Authorization header）。 */
    fun fetchHome(accessToken: String?): HomeLayoutResponse {
        val builder = Request.Builder()
            .url("$baseUrl/api/v1/layouts/home")
            .get()
        accessToken?.let { builder.header("Authorization", "Bearer $it") }
        return execute(builder.build())
    }

    /** PUT 全量 UserOverrides；返回服务端结果。 */
    fun putOverrides(
        revision: Int,
        order: List<String>,
        hidden: List<String>,
        sizes: Map<String, String>,
        accessToken: String?,
    ): HomeLayoutResponse {
        // The full overrides object is sent, and encodeDefaults makes default-valued fields
        // present too.
        val body = json.encodeToString(OverridesRequest.serializer(),
            OverridesRequest(revision, UserOverrides(order, hidden, sizes)))
        val builder = Request.Builder()
            .url("$baseUrl/api/v1/layouts/home/overrides")
            .put(body.toRequestBody(JSON))
        accessToken?.let { builder.header("Authorization", "Bearer $it") }
        return execute(builder.build())
    }

    // This is a blocking call. use() closes the response even when an exception is thrown.
    private fun execute(req: Request): HomeLayoutResponse =
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // The whole error-body parse runs inside runCatching, so a non-JSON or
                // message-less error body still yields HomeLayoutApiException carrying the real
                // status code.
                val msg = runCatching { json.decodeFromString(ApiErrorBody.serializer(), body).message }.getOrNull()
                    ?: "HTTP ${resp.code}"
                throw HomeLayoutApiException(resp.code, msg)
            }
            // This runs only on 2xx responses. Unknown keys are ignored, but malformed JSON throws
            // from the parser instead of HomeLayoutApiException.
            json.decodeFromString(HomeLayoutResponse.serializer(), body)
        }

    /** 仅抠 message 字段的容错解析，缺失 / 非 JSON 回退到 HTTP code。 */
    @Serializable
    private data class ApiErrorBody(val code: String? = null, val message: String? = null)
}
