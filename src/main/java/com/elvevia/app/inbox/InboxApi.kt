/*
 * Wraps two inbox endpoints over OkHttp, each authenticated with a Bearer token: recent fetches a
 * JSON array and decodes it into InboxMessage values, and markRead posts the ids as a JSON object.
 * Both calls are synchronous and close the response with use. Any non-success status becomes an
 * InboxApiException carrying the HTTP code.
 */
package com.elvevia.app.inbox

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 站内信消息 API.
 *
 * 默认基于 [Http.client] 派生（连接超时 5 秒、读取超时 10 秒）。每次请求附带
 * `Authorization: Bearer <accessToken>` header。
 */
public class InboxApi(
  private val baseUrl: String = BuildConfig.API_BASE_URL,
  private val client: OkHttpClient = Http.client.newBuilder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .build(),
  private val json: Json = Json {
    /**
     * Extra fields in the server's messages are skipped instead of failing the decode.
     */
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
  },
) {

  /**
   * GET /api/v1/me/inbox?limit=N
   *
   * 返回当前用户最近 N 条站内信，请求附带 Authorization Bearer.
   *
   * @throws InboxApiException 响应非成功状态
   */
  public fun recent(accessToken: String, limit: Int = 50): List<InboxMessage> {
    val req = Request.Builder()
      .url("$baseUrl/api/v1/me/inbox?limit=$limit")
      .get()
      .header("Authorization", "Bearer $accessToken")
      .build()
    // execute() blocks the calling thread until the response arrives, so callers need a background
    // thread.
    return client.newCall(req).execute().use { resp ->
      val text = resp.body?.string().orEmpty()
      // The body is read before the status check. On success, a missing body becomes an empty
      // string, and decoding that throws a serialization error rather than InboxApiException.
      if (!resp.isSuccessful) {
        throw InboxApiException(resp.code, "拉取站内信失败（${resp.code}）")
      }
      json.decodeFromString(ListSerializer(InboxMessage.serializer()), text)
    }
  }

  /**
   * POST /api/v1/me/inbox:read —— 标记已读（批量，上限 50 条）.
   *
   * 空列表直接返回，不发请求。
   */
  public fun markRead(accessToken: String, ids: List<Long>) {
    // An empty list returns before any request is built.
    if (ids.isEmpty()) return
    // Only the first 50 ids are sent; callers batch (markReadRequest).
    val payload = JsonObject(
      mapOf("ids" to JsonArray(ids.take(50).map { JsonPrimitive(it) })),
    ).toString()
    val req = Request.Builder()
      .url("$baseUrl/api/v1/me/inbox:read")
      .post(payload.toRequestBody("application/json".toMediaType()))
      .header("Authorization", "Bearer $accessToken")
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) {
        throw InboxApiException(resp.code, "标记已读失败（${resp.code}）")
      }
    }
  }
}
