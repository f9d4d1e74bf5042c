// Stand-in for the backend's post-login gate: the onboarding steps (goal, diagnosis, contract), the
// learning profile, and the youth-mode usage guard (minutes from heartbeats, daily limit by age band,
// lowered by the study-limits setting, night rest 22:00–06:00 Asia/Shanghai).
package com.elvevia.stub

import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class GateArea(private val s: StubServer) {
    /** The stand-in's clock in Asia/Shanghai; usage days and night rest follow it. */
    var clock: () -> ZonedDateTime = { ZonedDateTime.now(AuthArea.SHANGHAI) }
    /** user id -> step -> "done" | "skipped" (a missing step is "pending"), with the answers given. */
    private val steps = ConcurrentHashMap<Long, MutableMap<String, String>>()
    val answers = ConcurrentHashMap<Long, MutableMap<String, JsonObject>>()
    private val profiles = ConcurrentHashMap<Long, JsonObject>()
    /** "userId:yyyy-MM-dd" -> seconds used that day. */
    private val usage = ConcurrentHashMap<String, Long>()

    private fun overview(u: User) = buildJsonObject {
        val done = steps[u.id].orEmpty()
        putJsonArray("steps") { STEPS.forEach { st -> add(buildJsonObject { put("step", st); put("status", done[st] ?: "pending") }) } }
        val next = STEPS.firstOrNull { it !in done }
        put("finished", next == null)
        put("next_step", next)
    }

    private fun profile(u: User) = profiles[u.id] ?: buildJsonObject { put("filled", false) }

    /** Daily limit in minutes for a minor (by age band, lowered by the study-limits setting); null for adults and before the declaration. */
    fun dailyLimit(u: User): Int? {
        val age = s.auth.age(u) ?: return null
        val band = when { age < 8 -> 40; age < 14 -> 60; age < 16 -> 90; age < 18 -> 120; else -> return null }
        return s.mine.dailyLimitMinutes(u)?.let { minOf(it, band) } ?: band
    }

    private fun snapshot(u: User) = buildJsonObject {
        val now = clock()
        val used = ((usage["${u.id}:${now.toLocalDate()}"] ?: 0L) / 60).toInt()
        val limit = dailyLimit(u)
        val night = now.hour >= 22 || now.hour < 6
        val blocked = limit != null && night
        val exceeded = limit != null && used >= limit
        put("enforced", limit != null)
        put("blocked_now", blocked)
        put("daily_exceeded", exceeded)
        put("daily_minutes", limit ?: 0)
        put("used_minutes", used)
        put("remaining_minutes", if (limit == null) 0 else (limit - used).coerceAtLeast(0))
        put("reason_code", if (blocked) "night_rest" else if (exceeded) "daily_limit" else null)
        put("message", if (blocked) "22:00–06:00 是休息时间，明早再来学习吧。" else if (exceeded) "今天的 $limit 分钟学习时长已用完，明天再来吧。" else null)
    }

    fun register() {
        s.route("GET", "/api/v1/me/onboarding") { c -> ok(overview(c.requireUser())) }
        s.route("PUT", "/api/v1/me/onboarding/{step}") { c ->
            val u = c.requireUser()
            val step = c.params["step"]!!
            if (step !in STEPS) return@route error(404, "unknown_step", "未知的引导步骤")
            val body = c.json()
            val skip = body["skip"]?.jsonPrimitive?.booleanOrNull ?: false
            steps.getOrPut(u.id) { ConcurrentHashMap() }[step] = if (skip) "skipped" else "done"
            answers.getOrPut(u.id) { ConcurrentHashMap() }[step] = body["answers"]?.jsonObject ?: JsonObject(emptyMap())
            ok(overview(u))
        }
        s.route("GET", "/api/v1/me/learning-profile") { c -> ok(profile(c.requireUser())) }
        s.route("PUT", "/api/v1/me/learning-profile") { c ->
            val u = c.requireUser()
            val body = c.json()
            val grade = body["grade"]?.jsonPrimitive?.intOrNull
            if (body["role"] == null || grade == null || grade !in 1..12) return@route error(400, "invalid_profile", "请填写身份和年级")
            val merged = JsonObject(profile(u) + body + mapOf(
                "stage" to JsonPrimitive(if (grade <= 6) "primary" else if (grade <= 9) "junior" else "senior"),
                "filled" to JsonPrimitive(true),
            ))
            profiles[u.id] = merged
            ok(merged)
        }
        s.route("GET", "/api/v1/me/usage") { c -> ok(snapshot(c.requireUser())) }
        s.route("POST", "/api/v1/me/usage/heartbeat") { c ->
            val u = c.requireUser()
            val delta = (c.json()["delta_seconds"]?.jsonPrimitive?.int ?: 0).coerceIn(0, 180)
            usage.merge("${u.id}:${clock().toLocalDate()}", delta.toLong()) { a, b -> a + b }
            ok(snapshot(u))
        }
    }

    companion object {
        val STEPS = listOf("goal", "diagnosis", "contract")
    }
}
