/*
 * Streams a companion chat reply over Server-Sent Events and turns it into a Flow of
 * CompanionEvent values. stream builds a JSON request, posts it with an optional bearer token and
 * runs the blocking OkHttp call in a child coroutine inside callbackFlow on the IO dispatcher.
 * Each "event:" line sets the current event name, and each "data:" line is handed to parse under
 * that name. A non-success status emits one Error event, and awaitClose cancels the call once the
 * collector stops.
 */
package com.elvevia.app.companion

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client copies the shared Http.client but sets a 5-second connect timeout and a
 * 60-second read timeout. OkHttp applies the read timeout to each read, so a stream that sends
 * nothing for 60 seconds fails.
 */
class CompanionApi(private val baseUrl: String = BuildConfig.AI_BASE_URL,
	private val client: OkHttpClient = Http.client.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build(),
	private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },) {
	// Optional arguments left null are omitted from the body instead of being sent as JSON null.
	fun stream(message: String, accessToken: String?, hintLevel: Int = 1,
		history: List<Pair<String, String>> = emptyList(), scene: String? = null,
			language: String? = null, modelPref: String = "auto", subject: String? = null,): Flow<CompanionEvent> = callbackFlow{
          val body = buildJsonObject {
              put("message", message); put("hint_level", hintLevel); put("model_pref", modelPref)
              if (scene != null) put("scene", scene)
              if (language != null) put("language", language)
              if (subject != null) put("subject", subject)
              // Always sent: the last 12 turns, each text capped at 2000 chars.
              put("history", buildJsonArray {
                  // With 20 turns, takeLast(12) keeps turns 9 through 20 in their original order.
                  history.takeLast(12).forEach { (role, text) ->
                      add(buildJsonObject { put("role", role); put("text", text.take(2000)) })
                  }
              })
          }.toString()
		val request = Request.Builder().url("$baseUrl/v1/companion/chat:stream")
			.post(body.toRequestBody("application/json".toMediaType())).header("Accept", "text/event-stream")
			.apply { if (accessToken != null) header("Authorization", "Bearer $accessToken") }.build()
          val call = client.newCall(request)
          // The read runs in a child, so the cancel hook below is in place while it blocks.
          launch { try {
              call.execute().use { resp ->
                  if (!resp.isSuccessful) {
                      val b = resp.body?.string() ?: ""
                      // The server's "message" is used only when the body is a JSON object whose
                      // "message" is a primitive. Any parse failure gives null and falls back to a
                      // message containing the status, so a 503 yields code "HTTP_503".
                      val msg = runCatching { json.parseToJsonElement(b).jsonObject["message"]?.let{(it as? JsonPrimitive)?.contentOrNull} }.getOrNull()
                      trySend(CompanionEvent.Error("HTTP_${resp.code}", msg?:("伙伴暂时不可用（${resp.code}）"))); close(); return@use
                  }
                  val src = resp.body?.source() ?: return@use
                  // The event name carries over between lines and is not reset on blank lines, so
                  // a data line takes the most recent event name. Lines of any other kind are
                  // ignored.
                  var event = ""
                  while (!src.exhausted()) {
                      val line = src.readUtf8Line() ?: break
                      when {
                          line.startsWith("event: ") -> event = line.removePrefix("event: ")
                          // send suspends while the channel buffer is full, so no event is lost.
                          line.startsWith("data: ") -> parse(event, line.removePrefix("data: "))?.let { send(it) }
                      }
                  }
                  close()
              }
          } catch (e: Exception) { if (!call.isCanceled()) close(e) else close() } }
          awaitClose { call.cancel() }
      }.flowOn(Dispatchers.IO)
    // Returns null for data that is not a JSON object or for an unknown event name, and stream
    // drops those.
    private fun parse(event: String, data: String): CompanionEvent? {
        val obj = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return null
        fun s(k: String) = obj[k]?.let { (it as? JsonPrimitive)?.contentOrNull }
        return when (event) {
            "delta" -> CompanionEvent.Delta(s("text") ?: "")
            "hint" -> CompanionEvent.Hint(s("level")?.toIntOrNull() ?: 1, s("max_level")?.toIntOrNull() ?: 3, s("label") ?: "")
            "citation" -> {
                // Items without an integer index are skipped. A missing or non-array "items" gives
                // an empty list, and the whole event is then dropped.
                val items = runCatching { obj["items"]!!.jsonArray.mapNotNull {
                    val o = it.jsonObject; val i = o["index"]?.let{(it as? JsonPrimitive)?.contentOrNull}?.toIntOrNull() ?: return@mapNotNull null
                    fun x(k:String)= o[k]?.let{(it as? JsonPrimitive)?.contentOrNull}
                    Citation(i, x("source") ?: "", x("title") ?: "", x("snippet") ?: "")
                } }.getOrDefault(emptyList())
                if (items.isEmpty()) null else CompanionEvent.Citations(items)
            }
            "done" -> CompanionEvent.Done(s("model"), (obj["degraded"] as? JsonPrimitive)?.booleanOrNull ?: false, s("location"), s("language"))
            "crisis" -> CompanionEvent.Crisis(s("text") ?: "", runCatching { obj["hotlines"]!!.jsonArray.map { val h = it.jsonObject; h["name"]?.let{(it as? JsonPrimitive)?.contentOrNull}.orEmpty() to h["number"]?.let{(it as? JsonPrimitive)?.contentOrNull}.orEmpty() } }.getOrDefault(emptyList()))
            "error" -> CompanionEvent.Error(s("code") ?: "", s("message") ?: "出错了")
            "confirm" -> CompanionEvent.Confirm(s("skill") ?: "", s("title") ?: "确认操作",
                (obj["args"] as? JsonObject)?.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: "" } ?: emptyMap())
            else -> null
        }
	}
}
