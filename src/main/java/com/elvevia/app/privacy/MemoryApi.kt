/*
 * Talks to a remote memory service: list decodes the stored entries, delete removes one by id and
 * clear removes all, each through call, which sends a bearer token on a copy of the shared client
 * with shorter timeouts.
 */
package com.elvevia.app.privacy

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class MemoryApi(
    private val baseUrl: String = BuildConfig.AI_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
) {
    fun list(token: String): List<MemoryEntry> {
        val body = call("/v1/companion/memories", "GET", token)
        return json.decodeFromString<MemoryList>(body).items
    }

    fun delete(token: String, id: String) {
        call("/v1/companion/memories/$id", "DELETE", token)
    }

    fun clear(token: String) {
        call("/v1/companion/memories", "DELETE", token)
    }

    private fun call(path: String, method: String, token: String): String {
        val req = Request.Builder()
            .url("$baseUrl$path")
            .method(method, null)
            .header("Authorization", "Bearer $token")
            .build()
        // Blocks the calling thread; use closes the response even when the status check throws.
        return client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Any non-2xx status throws IllegalStateException carrying the code, so callers see
            // failure as an exception.
            if (!resp.isSuccessful) error("请求失败（${resp.code}）")
            body
        }
    }
}
