// Stand-in for the backend's inbox (站内信): GET /api/v1/me/inbox and POST /api/v1/me/inbox:read.
// Messages are made by the other areas through post() when something happens to the user.
package com.elvevia.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class InboxArea(private val s: StubServer) {
    private class Msg(val id: Long, val kind: String, val title: String, val body: String, val createdAt: String) {
        @Volatile var read = false
    }

    private val seq = AtomicLong(1)
    private val byUser = ConcurrentHashMap<Long, MutableList<Msg>>()
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** Kinds the app styles: welcome, lesson_unlocked, study_reminder, questions_ready, wrong_review, activity, order, membership. */
    fun post(user: User, kind: String, title: String, body: String) {
        val list = byUser.getOrPut(user.id) { mutableListOf() }
        synchronized(list) { list.add(Msg(seq.getAndIncrement(), kind, title, body, LocalDateTime.now().format(time))) }
        s.log("inbox -> user ${user.id}: [$kind] $title")
    }

    private fun messages(user: User): List<Msg> = byUser[user.id]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    fun register() {
        s.route("GET", "/api/v1/me/inbox") { c ->
            val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
            ok(JsonArray(messages(c.requireUser()).sortedByDescending { it.id }.take(limit).map { m ->
                buildJsonObject {
                    put("id", m.id); put("kind", m.kind); put("title", m.title); put("body", m.body)
                    put("read", m.read); put("created_at", m.createdAt)
                }
            }))
        }
        s.route("POST", "/api/v1/me/inbox:read") { c ->
            val user = c.requireUser()
            val ids = runCatching { c.json()["ids"]!!.jsonArray.map { it.jsonPrimitive.long } }.getOrNull()
                ?: return@route error(400, "bad_request", "ids 缺失")
            if (ids.size > 50) return@route error(400, "too_many_ids", "一次最多标记 50 条")
            val marked = messages(user).filter { it.id in ids && !it.read }.onEach { it.read = true }
            ok(buildJsonObject { put("updated", marked.size) })
        }
    }
}
