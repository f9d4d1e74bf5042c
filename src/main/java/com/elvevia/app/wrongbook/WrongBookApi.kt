/*
 * Wraps the wrong-book and practice-answer HTTP endpoints. Each public method builds a path, sends
 * it with the bearer token through the private call helper, and decodes the returned JSON text
 * into a serializable type. Requests run synchronously, so the calling thread blocks until the
 * response arrives or a timeout hits. Any non-2xx status becomes a WrongBookApiException.
 */
package com.elvevia.app.wrongbook

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 错题本 client。
 *
 * 端点：
 * - GET    /api/v1/wrong-book?state=...
 * - DELETE /api/v1/wrong-book/{id}
 * - GET    /api/v1/wrong-book/{id}/variants
 * - POST   /api/v1/practice/answers
 *
 * 请求使用 access token（Authorization: Bearer）。
 */
class WrongBookApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true },
) {
    /** GET /api/v1/wrong-book?state=active */
    fun list(accessToken: String, state: String = "active"): List<WrongItem> {
        val raw = call("/api/v1/wrong-book?state=$state", "GET", accessToken, jsonBody = null)
        // Only the envelope's items list is returned. If the key is absent, the default in
        // WrongBookList yields an empty list.
        return json.decodeFromString(WrongBookList.serializer(), raw).items
    }

    /** DELETE /api/v1/wrong-book/{id} */
    fun remove(accessToken: String, id: Long) {
        // The response text is discarded, so success simply means no exception was thrown.
        call("/api/v1/wrong-book/$id", "DELETE", accessToken, jsonBody = null)
    }

    /** GET /api/v1/wrong-book/{id}/variants */
    fun variants(accessToken: String, id: Long): VariantsResponse {
        val raw = call("/api/v1/wrong-book/$id/variants", "GET", accessToken, jsonBody = null)
        return json.decodeFromString(VariantsResponse.serializer(), raw)
    }

    /** POST /api/v1/practice/answers */
    fun submitAnswer(
        accessToken: String,
        questionId: Long,
        answer: String,
        source: String,
    ): AnswerResult {
        // Because encodeDefaults is on, AnswerRequest fields left at their defaults are still
        // written into the JSON.
        val body = json.encodeToString(AnswerRequest.serializer(), AnswerRequest(questionId, answer, source))
        val raw = call("/api/v1/practice/answers", "POST", accessToken, body)
        return json.decodeFromString(AnswerResult.serializer(), raw)
    }

    private fun call(path: String, method: String, token: String, jsonBody: String? = null): String {
        // A null body is passed as a null RequestBody, which OkHttp allows for GET and DELETE.
        // POST always supplies one here.
        val rb = jsonBody?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("$baseUrl$path")
            .method(method, rb)
            .header("Authorization", "Bearer $token")
            .build()
        // use closes the response on both the return and the throw path.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The message carries only the status code, for example 404 gives 请求失败（404）. The body
            // text is read but not included.
            if (!resp.isSuccessful) throw WrongBookApiException(resp.code, "请求失败（${resp.code}）")
            return text
        }
    }
}
