// Stand-in for the backend's home layout service: GET /api/v1/layouts/home gives the default grid of
// stubs/data/home.json with the user's overrides applied; PUT /api/v1/layouts/home/overrides saves
// order, hidden and sizes under a revision (409 when stale; empty overrides restore the default).
package com.elvevia.stub

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class HomeArea(private val s: StubServer) {
    private class Prefs {
        var revision = 1
        var order: List<String> = emptyList()
        var hidden: Set<String> = emptySet()
        var sizes: Map<String, String> = emptyMap()
    }

    private val base = s.json.parseToJsonElement(File(StubServer.dataDir, "home.json").readText()).jsonObject
    private val cards = base["grid"]!!.jsonArray.map { it.jsonObject }
    private val prefs = ConcurrentHashMap<Long, Prefs>()

    private fun JsonObject.id() = this["id"]!!.jsonPrimitive.content
    private fun JsonObject.ids(key: String) = this[key]?.jsonArray?.map { it.jsonPrimitive.content }?.distinct() ?: emptyList()
    private fun strings(v: Collection<String>) = JsonArray(v.map { JsonPrimitive(it) })

    /** The default grid, ordered by the user's order (cards it does not name keep their place after it), less hidden ones. */
    private fun layout(p: Prefs): Reply {
        val byId = cards.associateBy { it.id() }
        val grid = (p.order.mapNotNull { byId[it] } + cards.filter { it.id() !in p.order })
            .filter { it.id() !in p.hidden }
            .map { c -> p.sizes[c.id()]?.let { JsonObject(c + ("size" to JsonPrimitive(it))) } ?: c }
        return ok(buildJsonObject {
            putJsonObject("layout") {
                put("schemaVersion", base["schemaVersion"]!!); put("layoutId", base["layoutId"]!!)
                put("revision", p.revision); put("themePack", base["themePack"]!!)
                put("source", if (p.order.isEmpty() && p.hidden.isEmpty() && p.sizes.isEmpty()) "default" else "user")
                putJsonObject("slots") { put("companion", base["companion"]!!); put("grid", JsonArray(grid)) }
            }
            putJsonObject("user_overrides") {
                put("order", strings(p.order)); put("hidden", strings(p.hidden))
                put("sizes", JsonObject(p.sizes.mapValues { JsonPrimitive(it.value) }))
            }
        })
    }

    fun register() {
        s.route("GET", "/api/v1/layouts/home") { c ->
            val p = prefs.getOrPut(c.requireUser().id) { Prefs() }
            synchronized(p) { layout(p) }
        }
        s.route("PUT", "/api/v1/layouts/home/overrides") { c ->
            val p = prefs.getOrPut(c.requireUser().id) { Prefs() }
            val body = c.json()
            val rev = body["revision"]?.jsonPrimitive?.intOrNull
            val o = body["overrides"] as? JsonObject
            if (rev == null || o == null) return@route error(400, "bad_request", "缺少 revision 或 overrides")
            synchronized(p) {
                if (rev != p.revision) return@route error(409, "revision_conflict", "布局已在其他设备修改，已为你重新加载")
                val order = o.ids("order")
                val hidden = o.ids("hidden")
                val sizes = (o["sizes"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
                if (order.isEmpty() && hidden.isEmpty() && sizes.isEmpty()) {
                    p.order = emptyList(); p.hidden = emptySet(); p.sizes = emptyMap()
                } else {
                    // A card hidden by an earlier save stays hidden until an order names it again.
                    p.hidden = hidden.toSet() + (p.hidden - order.toSet())
                    p.order = order
                    p.sizes = sizes
                }
                p.revision++
                layout(p)
            }
        }
    }
}
