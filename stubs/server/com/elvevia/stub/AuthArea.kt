// Stand-in for the backend's account service: SMS login codes (written only to the stand-in's log, no
// SMS is sent), login, token refresh and logout, /me, the one-time birth declaration, the analytics
// event sink and the guest catalogue. Access tokens expire and refresh tokens rotate.
package com.elvevia.stub

import java.security.SecureRandom
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.int

class AuthArea(private val s: StubServer) {
    class Session(val userId: Long, val expiresAt: Long)
    private class Code(val code: String, val sentAt: Long)

    /** Access token lifetime in seconds, given to the app as expires_in. */
    var accessTtlSeconds = 3600L
    val access = ConcurrentHashMap<String, Session>()
    /** refresh token -> user id; rotated on each refresh, removed on logout. */
    val refresh = ConcurrentHashMap<String, Long>()
    /** Analytics events received, each with the sender's user_id added. */
    val events = CopyOnWriteArrayList<JsonObject>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val random = SecureRandom()

    fun userForToken(token: String?): User? {
        val t = access[token ?: return null] ?: return null
        if (t.expiresAt <= System.currentTimeMillis()) { access.remove(token); return null }
        return s.users[t.userId]
    }

    /** The code last sent to [phone] (the stand-in's log shows the same). */
    fun lastCode(phone: String): String? = codes[phone]?.code

    /** Issues a fresh access / refresh pair for [user], in the login reply's shape. */
    fun issue(user: User): JsonObject {
        val at = UUID.randomUUID().toString().replace("-", "")
        val rt = UUID.randomUUID().toString().replace("-", "")
        access[at] = Session(user.id, System.currentTimeMillis() + accessTtlSeconds * 1000)
        refresh[rt] = user.id
        return buildJsonObject {
            put("access_token", at); put("refresh_token", rt); put("expires_in", accessTtlSeconds)
            put("user_id", user.id); put("status", user.status)
        }
    }

    /** Conservative age in whole years, counted from the end of the birth month; null before the declaration. */
    fun age(user: User): Int? {
        val y = user.birthYear ?: return null
        val birth = YearMonth.of(y, user.birthMonth ?: 1).atEndOfMonth()
        val today = java.time.LocalDate.now(SHANGHAI)
        return if (birth.isAfter(today)) 0 else java.time.Period.between(birth, today).years
    }

    fun ageBand(user: User): String? = age(user)?.let {
        when { it < 8 -> "under_8"; it < 14 -> "8_13"; it < 16 -> "14_15"; it < 18 -> "16_17"; else -> "adult" }
    }

    private fun phoneOf(c: Call): String {
        val phone = c.json()["phone"]?.jsonPrimitive?.content.orEmpty()
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) throw Halt(error(400, "invalid_phone", "手机号格式不正确"))
        return phone
    }

    fun register() {
        s.route("POST", "/api/v1/auth/sms-code") { c ->
            val phone = phoneOf(c)
            if (c.json()["captcha_token"]?.jsonPrimitive?.content.isNullOrEmpty()) return@route error(400, "captcha_required", "请先完成人机验证")
            val now = System.currentTimeMillis()
            val last = codes[phone]
            if (last != null && now - last.sentAt < RESEND_AFTER * 1000) {
                return@route error(429, "too_frequent", "请 ${RESEND_AFTER - (now - last.sentAt) / 1000} 秒后再获取验证码")
            }
            val code = String.format("%06d", random.nextInt(1_000_000))
            codes[phone] = Code(code, now)
            s.log("login code for $phone: $code")
            ok(buildJsonObject { put("expires_in", CODE_TTL); put("resend_after", RESEND_AFTER) })
        }
        s.route("POST", "/api/v1/auth/login") { c ->
            val phone = phoneOf(c)
            val sent = codes[phone]
            val fresh = sent != null && System.currentTimeMillis() - sent.sentAt < CODE_TTL * 1000
            if (!fresh || sent!!.code != c.json()["code"]?.jsonPrimitive?.content) {
                return@route error(400, "invalid_code", "验证码错误或已过期")
            }
            codes.remove(phone)
            val user = synchronized(s.users) {
                s.users.values.firstOrNull { it.phone == phone }
                    ?: User((s.users.keys.maxOrNull() ?: 0L) + 1, phone).also {
                        s.users[it.id] = it
                        s.inbox.post(it, "welcome", "欢迎加入知途", "完善出生年月后，就可以开始你的学习路径。")
                    }
            }
            c.json()["device_id"]?.jsonPrimitive?.content?.let { user.deviceId = it }
            ok(issue(user))
        }
        s.route("POST", "/api/v1/auth/refresh") { c ->
            val rt = c.json()["refresh_token"]?.jsonPrimitive?.content
            val userId = rt?.let { refresh.remove(it) } ?: return@route error(401, "invalid_refresh_token", "登录已失效，请重新登录")
            val user = s.users[userId] ?: return@route error(401, "invalid_refresh_token", "登录已失效，请重新登录")
            ok(issue(user))
        }
        s.route("POST", "/api/v1/auth/logout") { c ->
            val userId = c.json()["refresh_token"]?.jsonPrimitive?.content?.let { refresh.remove(it) }
            if (userId != null) access.values.removeIf { it.userId == userId }
            ok(buildJsonObject { put("ok", true) })
        }
        s.route("GET", "/api/v1/me") { c ->
            val u = c.requireUser()
            ok(buildJsonObject {
                put("user_id", u.id); put("tenant_id", 1); put("status", u.status)
                u.birthYear?.let { put("birth_year_month", String.format("%04d-%02d", it, u.birthMonth)) }
            })
        }
        s.route("PUT", "/api/v1/me/profile") { c ->
            val u = c.requireUser()
            if (u.birthYear != null) return@route error(409, "birth_already_declared", "出生年月已提交，不能自行修改")
            val ym = runCatching { YearMonth.parse(c.json()["birth_year_month"]!!.jsonPrimitive.content) }.getOrNull()
            if (ym == null || ym.isAfter(YearMonth.now(SHANGHAI)) || ym.year < YearMonth.now(SHANGHAI).year - 100) {
                return@route error(400, "invalid_birth", "出生年月不正确")
            }
            u.birthYear = ym.year; u.birthMonth = ym.monthValue; u.status = "Active"
            ok(buildJsonObject { put("status", u.status); put("age_band", ageBand(u)) })
        }
        s.route("POST", "/api/v1/events") { c ->
            val u = c.requireUser()
            val batch = c.json()["events"]?.jsonArray ?: return@route error(400, "bad_request", "events 缺失")
            batch.forEach { e -> events.add(JsonObject(e.jsonObject + ("user_id" to JsonPrimitive(u.id)))) }
            ok(buildJsonObject { put("accepted", batch.size) })
        }
        s.route("GET", "/api/v1/guest/chapters") { _ ->
            ok(buildJsonObject {
                putJsonArray("items") {
                    s.content["chapters"]!!.jsonArray.forEach { ch ->
                        val o = ch.jsonObject
                        add(buildJsonObject { put("code", o["code"]!!); put("grade", o["grade"]!!.jsonPrimitive.int); put("name", o["name"]!!) })
                    }
                }
            })
        }
        s.route("GET", "/api/v1/guest/chapters/{code}/points") { c ->
            val ch = s.content["chapters"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it["code"]!!.jsonPrimitive.content == c.params["code"] }
                ?: return@route error(404, "not_found", "章节不存在")
            ok(buildJsonObject {
                putJsonArray("items") { ch["points"]!!.jsonArray.forEach { p -> add(buildJsonObject { put("name", p.jsonObject["name"]!!) }) } }
            })
        }
    }

    companion object {
        val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")
        const val CODE_TTL = 300L
        const val RESEND_AFTER = 60L
    }
}
