// Stand-in for the backend's 我的 area: the server-driven settings page and prefs, the trade service
// (entitlements with quotas counted from use, SKUs, orders that only a payment could mark paid; this
// stand-in never does), the companion's memories made from the user's chat, and the minors' study limits.
package com.elvevia.stub

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class MineArea(private val s: StubServer) {
    /** An order; its state moves Created → Paying → Closed here, Paid only by a payment. */
    class Order(val no: String, val userId: Long, val sku: JsonObject, val channel: String, val key: String) {
        val createdAt: Instant = Instant.now()
        @Volatile var state = "Created"
    }

    private class Memory(val id: String, val kind: String, val text: String, val createdAt: String)

    private val data = s.json.parseToJsonElement(File(StubServer.dataDir, "mine.json").readText()).jsonObject
    private val pages = data["pages"]!!.jsonObject
    private val skus = data["skus"]!!.jsonArray.map { it.jsonObject }
    private val quotas = data["quotas"]!!.jsonObject
    private val limits = data["limits"]!!.jsonObject
    /** Toggle keys with their defaults, from every page. */
    private val prefDefaults = pages.values.flatMap { p -> p.jsonObject["sections"]!!.jsonArray.flatMap { it.jsonObject["items"]!!.jsonArray } }
        .map { it.jsonObject }.filter { it["type"]?.jsonPrimitive?.content == "toggle" }
        .associate { it["key"]!!.jsonPrimitive.content to (it["default"]?.jsonPrimitive?.booleanOrNull ?: false) }

    private val prefs = ConcurrentHashMap<Long, MutableMap<String, Boolean>>()
    /** user id → (day + bucket) → uses. */
    private val uses = ConcurrentHashMap<Long, MutableMap<String, Int>>()
    /** All orders by order number. Only test code may set one to Paid. */
    val orders = ConcurrentHashMap<String, Order>()
    private val orderSeq = AtomicLong(1)
    private val memories = ConcurrentHashMap<Long, MutableList<Memory>>()
    private val memorySeq = AtomicLong(1)
    private val lowered = ConcurrentHashMap<Long, Int>()

    // ---- cross-area members ----

    /** Counts one use of [bucket] today; false (and not counted) once the tier's daily quota is used up. */
    fun consume(user: User, bucket: String): Boolean {
        val limit = quotaTable(user)[bucket]?.jsonPrimitive?.int
        val counts = uses.getOrPut(user.id) { ConcurrentHashMap() }
        synchronized(counts) {
            val k = "${today()}:$bucket"
            val used = counts[k] ?: 0
            if (limit != null && used >= limit) return false
            counts[k] = used + 1
        }
        return true
    }

    /** The daily minutes the user lowered the study limit to; null when not lowered. */
    fun dailyLimitMinutes(user: User): Int? = lowered[user.id]

    /**
     * Rule for memories from the user's chat: a message with "记住" keeps the words after it
     * (kind "preference" when they say what the user likes, else "note"). Returns the entry or null.
     */
    fun rememberFromChat(user: User, message: String): JsonObject? {
        val text = message.substringAfter("记住", "").trim(' ', '：', ':', '，', ',', '。', '！', '!')
        if (text.isEmpty()) return null
        val kind = if ("喜欢" in text || "不喜欢" in text) "preference" else "note"
        val m = Memory("m${memorySeq.getAndIncrement()}", kind, text, Instant.now().toString())
        memories.getOrPut(user.id) { mutableListOf() }.let { synchronized(it) { it.add(m) } }
        return memoryJson(m)
    }

    // ---- helpers ----

    /** Days (quotas, ages) follow the stand-in's clock, as usage does. */
    private fun today() = s.gate.clock().toLocalDate()

    private fun memoryJson(m: Memory) = buildJsonObject { put("id", m.id); put("kind", m.kind); put("text", m.text); put("created_at", m.createdAt) }

    private fun userPrefs(user: User) = prefs.getOrPut(user.id) { ConcurrentHashMap(prefDefaults) }

    private fun ordersOf(user: User) = orders.values.filter { it.userId == user.id }.sortedByDescending { it.no }

    private fun order(c: Call): Order =
        orders[c.params["no"]]?.takeIf { it.userId == c.requireUser().id } ?: throw Halt(error(404, "order_not_found", "订单不存在"))

    private fun expiry(o: Order) = o.createdAt.plusSeconds(86400L * (o.sku["period_days"]?.jsonPrimitive?.intOrNull ?: 0))

    /** Paid orders not yet expired; the highest tier among them is in effect. */
    private fun activePaid(user: User) = ordersOf(user).filter { it.state == "Paid" && expiry(it).isAfter(Instant.now()) }

    private fun tierOf(o: Order) = o.sku["tier"]!!.jsonPrimitive.content

    private fun effectiveTier(user: User) = activePaid(user).map { tierOf(it) }.maxOrNull() ?: "L1"

    private fun quotaTable(user: User) = quotas[effectiveTier(user)]!!.jsonObject

    private fun orderJson(o: Order) = buildJsonObject {
        val price = o.sku["price"]!!.jsonPrimitive.content
        put("order_no", o.no); put("sku_id", o.sku["sku_id"]!!.jsonPrimitive.content)
        put("sku_name", o.sku["name"]!!.jsonPrimitive.content); put("amount", price); put("quantity", 1)
        put("total_amount", price); put("payable_amount", price); put("channel", o.channel); put("state", o.state)
        put("created_at", o.createdAt.toString())
    }

    /** Daily default by age band (from the declared birth month, counted from its last day); null for adults. */
    private fun bandMinutes(user: User): Int? {
        val y = user.birthYear ?: return null
        val birth = YearMonth.of(y, user.birthMonth ?: 1).atEndOfMonth()
        val age = if (birth.isAfter(today())) 0 else Period.between(birth, today()).years
        return limits["bands"]!!.jsonArray.map { it.jsonObject }.firstOrNull { age < it["below_age"]!!.jsonPrimitive.int }
            ?.get("minutes")?.jsonPrimitive?.int
    }

    private fun limitsJson(user: User) = buildJsonObject {
        val band = bandMinutes(user)
        put("enforced", band != null)
        for (k in listOf("night_start", "night_end", "buffer_minutes", "nudge_cooldown_hours")) put(k, limits[k]!!)
        put("daily_minutes", lowered[user.id] ?: band ?: 0)
        put("daily_minutes_max", band ?: 0)
    }

    fun register() {
        // Settings page: the page from mine.json, the prefs from the user's state (defaults until written).
        s.route("GET", "/api/v1/settings/pages/{id}") { c ->
            val page = pages[c.params["id"]] ?: return@route error(404, "page_not_found", "设置页不存在")
            ok(buildJsonObject {
                put("page", page)
                putJsonObject("prefs") { c.user?.let { u -> userPrefs(u).forEach { (k, v) -> put(k, v) } } }
            })
        }
        s.route("PUT", "/api/v1/me/prefs") { c ->
            val mine = userPrefs(c.requireUser())
            val asked = runCatching { c.json()["prefs"]!!.jsonObject.mapValues { it.value.jsonPrimitive.boolean } }.getOrNull()
                ?: return@route error(400, "bad_request", "prefs 缺失")
            asked.keys.firstOrNull { it !in prefDefaults }?.let { return@route error(400, "unknown_pref", "未知设置项：$it") }
            mine.putAll(asked)
            ok(buildJsonObject { putJsonObject("prefs") { mine.forEach { (k, v) -> put(k, v) } } })
        }

        // Trade.
        s.route("GET", "/trade/api/v1/me/entitlements") { c ->
            val user = c.requireUser()
            val paid = activePaid(user)
            val counts = uses[user.id].orEmpty()
            ok(buildJsonObject {
                put("tier", paid.firstOrNull()?.let { tierOf(it) } ?: "L1")
                put("effective_tier", effectiveTier(user))
                paid.maxOfOrNull { expiry(it) }?.let { put("expires_at", it.toString()) }
                putJsonObject("quotas") {
                    quotaTable(user).forEach { (bucket, lim) ->
                        val used = counts["${today()}:$bucket"] ?: 0
                        putJsonObject(bucket) {
                            put("bucket", bucket); put("limit", lim); put("used", used)
                            put("remaining", (lim.jsonPrimitive.int - used).coerceAtLeast(0))
                        }
                    }
                }
            })
        }
        s.route("GET", "/trade/api/v1/commerce/skus") { c ->
            c.requireUser()
            val platform = c.query["platform"] ?: "android"
            ok(buildJsonObject {
                put("items", buildJsonArray {
                    skus.filter { sku -> sku["platforms"]!!.jsonArray.any { it.jsonPrimitive.content == platform } }
                        .forEach { add(JsonObject(it - "platforms")) }
                })
            })
        }
        s.route("GET", "/trade/api/v1/commerce/orders") { c ->
            ok(buildJsonObject { put("items", buildJsonArray { ordersOf(c.requireUser()).forEach { add(orderJson(it)) } }) })
        }
        s.route("POST", "/trade/api/v1/commerce/orders") { c ->
            val user = c.requireUser()
            val body = c.json()
            val key = body["idempotency_key"]?.jsonPrimitive?.content ?: return@route error(400, "bad_request", "缺少幂等键")
            // The same key gives back the same order.
            orders.values.firstOrNull { it.userId == user.id && it.key == key }?.let { return@route ok(orderJson(it)) }
            val sku = skus.firstOrNull { it["sku_id"]?.jsonPrimitive?.content == body["sku_id"]?.jsonPrimitive?.content }
                ?: return@route error(404, "sku_not_found", "商品不存在")
            val channel = body["channel"]?.jsonPrimitive?.content
            if (channel !in listOf("wechat", "alipay")) return@route error(400, "bad_channel", "不支持的支付方式")
            val no = "DX" + DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now()) + "%05d".format(orderSeq.getAndIncrement())
            val o = Order(no, user.id, sku, channel!!, key).also { orders[no] = it }
            s.inbox.post(user, "order", "订单待支付", "${sku["name"]!!.jsonPrimitive.content} 订单 $no 已创建，等待支付。")
            ok(orderJson(o))
        }
        s.route("POST", "/trade/api/v1/commerce/orders/{no}/pay") { c ->
            val o = order(c)
            if (o.state !in listOf("Created", "Paying")) return@route error(409, "bad_state", "订单当前不能支付")
            o.state = "Paying"
            ok(buildJsonObject {
                put("order_no", o.no); put("state", o.state); put("channel", o.channel)
                putJsonObject("client_params") { put("order_no", o.no); put("amount", o.sku["price"]!!); put("channel", o.channel) }
            })
        }
        s.route("GET", "/trade/api/v1/commerce/orders/{no}") { c -> ok(orderJson(order(c))) }
        s.route("POST", "/trade/api/v1/commerce/orders/{no}/cancel") { c ->
            val o = order(c)
            if (o.state !in listOf("Created", "Paying")) return@route error(409, "bad_state", "订单当前不能取消")
            o.state = "Closed"
            s.inbox.post(c.requireUser(), "order", "订单已关闭", "订单 ${o.no} 已取消。")
            ok(orderJson(o))
        }

        // Memories.
        s.route("GET", "/ai/v1/companion/memories") { c ->
            val list = memories[c.requireUser().id]?.let { synchronized(it) { it.toList() } }.orEmpty()
            ok(buildJsonObject { put("items", buildJsonArray { list.forEach { add(memoryJson(it)) } }) })
        }
        s.route("DELETE", "/ai/v1/companion/memories/{id}") { c ->
            val list = memories[c.requireUser().id] ?: mutableListOf()
            val gone = synchronized(list) { list.removeIf { it.id == c.params["id"] } }
            if (!gone) error(404, "memory_not_found", "这条记忆不存在") else ok(buildJsonObject { put("deleted", 1) })
        }
        s.route("DELETE", "/ai/v1/companion/memories") { c ->
            val list = memories[c.requireUser().id] ?: mutableListOf()
            val n = synchronized(list) { list.size.also { list.clear() } }
            ok(buildJsonObject { put("deleted", n) })
        }

        // Study limits: minors may only lower the daily minutes and keep the night rest.
        s.route("GET", "/api/v1/me/study-limits") { c -> ok(limitsJson(c.requireUser())) }
        s.route("PUT", "/api/v1/me/study-limits") { c ->
            val user = c.requireUser()
            val band = bandMinutes(user) ?: return@route error(400, "not_enforced", "成年用户不限制学习时长")
            val body = c.json()
            val minutes = body["daily_minutes"]?.jsonPrimitive?.intOrNull ?: return@route error(400, "bad_request", "缺少每日时长")
            if (minutes < 0 || minutes > (lowered[user.id] ?: band)) return@route error(400, "raise_refused", "每日时长只能调低")
            val night = buildJsonObject { put("start", limits["night_start"]!!); put("end", limits["night_end"]!!) }
            if (body["blocked_periods"]?.jsonArray?.none { it == night } != false) return@route error(400, "night_required", "夜间休息不能取消")
            lowered[user.id] = minutes
            ok(limitsJson(user))
        }
    }
}
