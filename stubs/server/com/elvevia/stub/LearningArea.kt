// Stand-in for the backend's learning service: the knowledge catalogue (chapters and their points from
// content.json), learning paths built from a chapter's points or from a topic preview, lessons (handout,
// a read-aloud audio asset spoken by espeak-ng, exercises from the bank) and completing lessons in order,
// which unlocks the next one and tells the inbox.
package com.elvevia.stub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class LearningArea(private val s: StubServer) {
    private class Item(val id: Long, val order: Int, val kp: JsonObject) {
        @Volatile var state = if (order == 1) "Unlocked" else "Locked"
    }
    private class Path(val id: Long, val userId: Long, val goalType: String, val goal: String, val prefetch: Int, val items: List<Item>) {
        @Volatile var unlockedOrder = 1
        @Volatile var status = "Active"
    }

    private val seq = AtomicLong(1)
    private val paths = ConcurrentHashMap<Long, Path>()

    private val chapters get() = s.content["chapters"]!!.jsonArray.map { it.jsonObject }
    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content
    private fun pointsOf(ch: JsonObject) = ch["points"]!!.jsonArray.map { it.jsonObject }
    private fun chapter(code: String?) = chapters.firstOrNull { it.str("code") == code }
    private fun questionsOf(kp: String) = s.content["questions"]!!.jsonArray.map { it.jsonObject }.filter { it.str("point") == kp }
    /** A topic matches a name when either holds the other. */
    private fun matches(name: String, text: String) = name.contains(text) || text.contains(name)

    /** The user's latest path (LearningPathView shape), for the plan summary; null before any path. */
    fun currentPath(user: User): JsonObject? =
        paths.values.filter { it.userId == user.id }.maxByOrNull { it.id }?.let { view(it) }

    private fun itemView(p: Path, i: Item) = buildJsonObject {
        put("item_id", i.id); put("list_order", i.order); put("kp_code", i.kp.str("code")); put("kp_name", i.kp.str("name"))
        put("state", i.state); put("openable", i.order <= p.unlockedOrder)
    }

    private fun view(p: Path) = buildJsonObject {
        put("path_id", p.id); put("goal_type", p.goalType); put("goal", p.goal); put("status", p.status)
        put("unlocked_order", p.unlockedOrder); put("prefetch", p.prefetch)
        put("items", JsonArray(p.items.map { itemView(p, it) }))
    }

    private fun pathOf(c: Call): Path {
        val user = c.requireUser()
        return c.params["id"]?.toLongOrNull()?.let { paths[it] }?.takeIf { it.userId == user.id }
            ?: throw Halt(error(404, "path_not_found", "学习路径不存在"))
    }

    private fun itemOf(p: Path, c: Call, lockedToo: Boolean = false): Item {
        val i = p.items.firstOrNull { it.id == c.params["item"]?.toLongOrNull() } ?: throw Halt(error(404, "item_not_found", "课程不存在"))
        if (!lockedToo && i.order > p.unlockedOrder) throw Halt(error(403, "item_locked", "请先完成前面的课程"))
        return i
    }

    fun register() {
        s.route("GET", "/api/v1/knowledge/chapters") { _ ->
            ok(buildJsonObject {
                putJsonArray("items") {
                    chapters.forEach { ch ->
                        val grade = ch["grade"]!!.jsonPrimitive.int
                        addJsonObject {
                            put("code", ch.str("code")); put("subject", ch.str("subject")); put("grade", grade); put("name", ch.str("name"))
                            put("stage", if (grade <= 6) "primary" else if (grade <= 9) "junior" else "senior")
                        }
                    }
                }
            })
        }
        s.route("GET", "/api/v1/knowledge/chapters/{code}/points") { c ->
            val ch = chapter(c.params["code"]) ?: return@route error(404, "chapter_not_found", "章节不存在")
            ok(buildJsonObject {
                putJsonArray("items") { pointsOf(ch).forEach { p -> addJsonObject { put("code", p.str("code")); put("name", p.str("name")) } } }
            })
        }
        s.route("POST", "/api/v1/learning-paths/topic-preview") { c ->
            c.requireUser()
            val text = c.json()["text"]?.jsonPrimitive?.content.orEmpty().trim()
            // A chapter whose name matches brings all its points; otherwise only its matching points count.
            val candidates = if (text.isEmpty()) emptyList() else chapters.mapNotNull { ch ->
                val pts = pointsOf(ch).takeIf { matches(ch.str("name"), text) } ?: pointsOf(ch).filter { matches(it.str("name"), text) }
                if (pts.isEmpty()) null else buildJsonObject {
                    put("chapter_code", ch.str("code")); put("chapter_name", ch.str("name"))
                    putJsonArray("kp_codes") { pts.forEach { add(it.str("code")) } }
                    putJsonArray("kp_names") { pts.forEach { add(it.str("name")) } }
                    put("lessons", pts.size); put("estimated_minutes", pts.size * 15)
                }
            }
            ok(buildJsonObject {
                put("status", if (candidates.isEmpty()) "no_match" else "matched")
                put("message", if (candidates.isEmpty()) "没有找到和「$text」相关的章节或知识点，换个说法试试" else "找到 ${candidates.size} 个相关章节，选一个开始学习")
                put("candidates", JsonArray(candidates))
            })
        }
        s.route("POST", "/api/v1/learning-paths") { c ->
            val user = c.requireUser()
            val body = c.json()
            val goalType = body["goal_type"]?.jsonPrimitive?.content.orEmpty()
            val ch = chapter(body["chapter_id"]?.jsonPrimitive?.content) ?: return@route error(404, "chapter_not_found", "章节不存在")
            val pts = when (goalType) {
                "chapter" -> pointsOf(ch)
                "topic" -> body["kp_codes"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty().let { codes -> pointsOf(ch).filter { it.str("code") in codes } }
                else -> return@route error(400, "bad_goal_type", "未知的学习目标")
            }
            if (pts.isEmpty()) return@route error(400, "no_points", "没有可学习的知识点")
            val goal = if (goalType == "chapter") ch.str("name") else pts.joinToString("、") { it.str("name") }
            val prefetch = body["options"]?.jsonObject?.get("prefetch")?.jsonPrimitive?.intOrNull ?: 1
            val path = Path(seq.getAndIncrement(), user.id, goalType, goal, prefetch, pts.mapIndexed { n, kp -> Item(seq.getAndIncrement(), n + 1, kp) })
            paths[path.id] = path
            ok(view(path))
        }
        s.route("GET", "/api/v1/learning-paths/{id}") { c -> ok(view(pathOf(c))) }
        s.route("GET", "/api/v1/learning-paths/{id}/items/{item}") { c ->
            val p = pathOf(c)
            val i = itemOf(p, c)
            val qs = questionsOf(i.kp.str("code"))
            // The first question of the point is the handout's worked example; the rest are the exercises.
            ok(JsonObject(itemView(p, i) + buildJsonObject {
                putJsonArray("assets") { addJsonObject { put("type", "audio"); put("uri", "http://${c.header("Host")}/api/v1/learning-paths/${p.id}/items/${i.id}/audio") } }
                putJsonObject("handout") {
                    put("title", i.kp.str("name"))
                    putJsonArray("sections") {
                        i.kp.str("handout").split(Regex("(?m)^## ")).filter { it.isNotBlank() }.forEach { part ->
                            addJsonObject { put("heading", part.substringBefore('\n').trim()); put("body", part.substringAfter('\n', "").trim()) }
                        }
                    }
                    putJsonArray("examples") { qs.take(1).forEach { q -> addJsonObject { put("stem", q.str("stem")); put("steps", q["steps"]!!) } } }
                }
                putJsonObject("exercises") {
                    putJsonArray("questions") {
                        qs.drop(1).forEach { q ->
                            addJsonObject {
                                put("question_id", q["id"]!!); putJsonObject("stem") { put("text", q.str("stem")) }
                                putJsonArray("options") { q["options"]!!.jsonArray.forEach { o -> addJsonObject { put("label", o.jsonObject.str("key")); put("text", o.jsonObject.str("text")) } } }
                            }
                        }
                    }
                }
            }))
        }
        // The lesson's read-aloud audio. Media players send no token, so the path is looked up by id alone.
        s.route("GET", "/api/v1/learning-paths/{id}/items/{item}/audio") { c ->
            val p = c.params["id"]?.toLongOrNull()?.let { paths[it] } ?: return@route error(404, "path_not_found", "学习路径不存在")
            val i = itemOf(p, c, lockedToo = true)
            val text = i.kp.str("name") + "。" + i.kp.str("handout").replace("## ", "")
            val proc = ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout", text).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            Reply(200, proc.inputStream.use { it.readBytes() }, "audio/wav")
        }
        s.route("POST", "/api/v1/learning-paths/{id}/items/{item}/complete") { c ->
            val user = c.requireUser()
            val p = pathOf(c)
            val i = itemOf(p, c)
            synchronized(p) {
                if (i.state != "Completed") {
                    i.state = "Completed"
                    val next = p.items.firstOrNull { it.order == i.order + 1 }
                    if (next != null && next.state == "Locked") {
                        next.state = "Unlocked"
                        p.unlockedOrder = next.order
                        s.inbox.post(user, "lesson_unlocked", "新课已解锁", "「${next.kp.str("name")}」已解锁，继续学习吧")
                    }
                    if (p.items.all { it.state == "Completed" }) p.status = "Completed"
                }
            }
            ok(buildJsonObject { put("item_id", i.id); put("state", i.state); put("unlocked_order", p.unlockedOrder); put("path_status", p.status) })
        }
    }
}
