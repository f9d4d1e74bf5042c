// Stand-in for the backend's practice and study-insight services: the question bank by knowledge point
// (GET /api/v1/practice/questions), question requests (POST /api/v1/practice/question-requests), the photo
// stem match (POST /api/v1/practice/stem-match), the plan summary (GET /api/v1/me/learning-plan), the study
// report (GET /api/v1/me/study-report) and explanation videos (POST /api/v1/media/explain-videos, whose
// renderer here only serves the placeholder stubs/data/explain-video.mp4 at GET /api/v1/media/videos/{file}).
// Answers are graded by WrongBookArea; the report and plan are computed from its answers and the user's path.
package com.elvevia.stub

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class PracticeArea(private val s: StubServer) {
    /** A user's request: the bank's questions of the point (and type) are offered to them at [difficulty] too. */
    private class Request(val id: Long, val kp: String, val qtype: String?, val difficulty: Int)

    private val seq = AtomicLong(1)
    private val requests = ConcurrentHashMap<Long, MutableList<Request>>()
    private val videos = ConcurrentHashMap<Long, String>()
    private val zone = ZoneId.of("Asia/Shanghai")
    private val levels = mapOf(1 to "基础", 2 to "提高", 3 to "拓展")

    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content
    private fun questions() = s.content["questions"]!!.jsonArray.map { it.jsonObject }
    private fun chapters() = s.content["chapters"]!!.jsonArray.map { it.jsonObject }
    private fun point(code: String?) = chapters().flatMap { it["points"]!!.jsonArray.map { p -> p.jsonObject } }.firstOrNull { it.str("code") == code }

    /** VariantQuestion shape: {question_id, qtype, stem:{text}, options:[{label,text}]}. */
    private fun questionJson(q: JsonObject) = buildJsonObject {
        put("question_id", q["id"]!!.jsonPrimitive.long); put("qtype", q.str("type"))
        putJsonObject("stem") { put("text", q.str("stem")) }
        putJsonArray("options") { q["options"]!!.jsonArray.forEach { o -> addJsonObject { put("label", o.jsonObject.str("key")); put("text", o.jsonObject.str("text")) } } }
    }

    /** Letters, digits and CJK only, as character pairs: OCR spacing and punctuation do not count. */
    private fun pairs(text: String) = text.filter { it.isLetterOrDigit() }.lowercase().windowed(2).toSet()

    private fun correct(answers: List<JsonObject>) = answers.count { it["correct"]!!.jsonPrimitive.boolean }
    private fun rate(answers: List<JsonObject>) = if (answers.isEmpty()) null else correct(answers) * 100 / answers.size

    private fun kpJson(code: String, answers: List<JsonObject>, minAttempts: Int) = buildJsonObject {
        val attempts = answers.size
        val rate = rate(answers)
        put("kp_code", code); put("kp_name", point(code)?.str("name") ?: code)
        put("attempts", attempts); put("correct", correct(answers)); put("correct_rate", rate)
        // Questions whose latest answer was wrong.
        put("open_wrong", answers.groupBy { it["question_id"]!!.jsonPrimitive.long }.values.count { !it.last()["correct"]!!.jsonPrimitive.boolean })
        put("level", when {
            attempts < minAttempts -> "待评估"
            rate!! >= 80 -> "掌握"
            rate >= 60 -> "一般"
            else -> "薄弱"
        })
    }

    fun register() {
        s.route("GET", "/api/v1/practice/questions") { c ->
            val user = c.requireUser()
            val kp = c.query["kp"]?.takeIf { point(it) != null } ?: return@route error(404, "kp_not_found", "知识点不存在")
            val difficulty = c.query["difficulty"]?.toIntOrNull() ?: return@route error(400, "bad_request", "difficulty 必填")
            val count = (c.query["count"]?.toIntOrNull() ?: 5).coerceIn(1, 20)
            val qtype = c.query["qtype"]
            val exclude = c.queryAll("exclude").mapNotNull { it.toLongOrNull() }.toSet()
            val asked = requests[user.id]?.let { synchronized(it) { it.toList() } }.orEmpty().filter { it.kp == kp && it.difficulty == difficulty }
            val items = questions().filter { q ->
                q.str("point") == kp && (qtype == null || q.str("type") == qtype) && q["id"]!!.jsonPrimitive.long !in exclude &&
                    (q["difficulty"]!!.jsonPrimitive.int == difficulty || asked.any { it.qtype == null || it.qtype == q.str("type") })
            }.take(count)
            ok(buildJsonObject { putJsonArray("items") { items.forEach { add(questionJson(it)) } } })
        }
        s.route("POST", "/api/v1/practice/question-requests") { c ->
            val user = c.requireUser()
            val body = runCatching { c.json() }.getOrNull()
            val kp = point(body?.get("kp")?.jsonPrimitive?.contentOrNull) ?: return@route error(404, "kp_not_found", "知识点不存在")
            val qtype = body?.get("qtype")?.jsonPrimitive?.contentOrNull
            val difficulty = body?.get("difficulty")?.jsonPrimitive?.intOrNull?.takeIf { it in levels }
                ?: return@route error(400, "bad_difficulty", "难度只能是 1–3")
            val made = questions().count { it.str("point") == kp.str("code") && (qtype == null || it.str("type") == qtype) }
            if (made == 0) return@route error(422, "no_source", "这个知识点暂时出不了这类题")
            val list = requests.getOrPut(user.id) { mutableListOf() }
            val (req, merged) = synchronized(list) {
                list.firstOrNull { it.kp == kp.str("code") && it.qtype == qtype && it.difficulty == difficulty }?.let { it to true }
                    ?: (Request(seq.getAndIncrement(), kp.str("code"), qtype, difficulty).also { list.add(it) } to false)
            }
            val name = "「${kp.str("name")}」${levels[difficulty]}"
            if (!merged) s.inbox.post(user, "questions_ready", "练习题已出好", "${name}练习题已出好 $made 道，去题库练习看看吧")
            ok(buildJsonObject {
                put("request_id", req.id); put("state", "ready"); put("merged", merged)
                put("message", if (merged) "${name}的题之前已经出好了，直接去练吧" else "伙伴已出好${name}练习题 $made 道，消息中心也有通知")
            })
        }
        s.route("POST", "/api/v1/practice/stem-match") { c ->
            val user = c.requireUser()
            val text = runCatching { c.json()["text"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            if (text.isNullOrBlank()) return@route error(400, "bad_request", "text 必填")
            if (!s.mine.consume(user, "photo")) return@route error(429, "quota_exceeded", "今日拍照识题次数已用完，可在 我的 → 会员中心 升级")
            // Share of the stem's character pairs found in the photo text (the photo may hold the options too).
            val seen = pairs(text)
            val best = questions().map { q -> q to pairs(q.str("stem")).let { p -> p.count { it in seen }.toDouble() / p.size.coerceAtLeast(1) } }
                .maxByOrNull { it.second }?.takeIf { it.second >= 0.6 }
            ok(buildJsonObject {
                put("matched", best != null)
                best?.let { put("matched_by", "stem"); put("question", questionJson(it.first)) }
            })
        }
        s.route("GET", "/api/v1/me/learning-plan") { c ->
            val path = s.learning.currentPath(c.requireUser())
                ?: return@route error(404, "no_plan", "还没有学习计划，去「学习」选一个章节开始吧")
            val items = path["items"]!!.jsonArray.map { it.jsonObject }.sortedBy { it["list_order"]!!.jsonPrimitive.int }
            val current = items.firstOrNull { it.str("state") != "Completed" }
            ok(buildJsonObject {
                put("path_id", path["path_id"]!!); put("goal", path["goal"]!!); put("unlocked_order", path["unlocked_order"]!!)
                put("total", items.size); put("completed", items.count { it.str("state") == "Completed" })
                current?.let { putJsonObject("current") { put("order", it["list_order"]!!); put("kp_name", it["kp_name"]!!) } }
            })
        }
        s.route("GET", "/api/v1/me/study-report") { c ->
            val user = c.requireUser()
            val window = 7
            val minAttempts = 3
            val today = LocalDate.now(zone)
            fun dayOf(a: JsonObject) = Instant.ofEpochMilli(a["at"]!!.jsonPrimitive.long).atZone(zone).toLocalDate()
            val answers = s.wrongBook.answers(user).filter { !dayOf(it).isBefore(today.minusDays(window - 1L)) }
            val byPoint = answers.groupBy { it.str("point") }
            val kps = byPoint.map { (code, list) -> kpJson(code, list, minAttempts) }
            val lessons = s.learning.currentPath(user)?.get("items")?.jsonArray?.count { it.jsonObject.str("state") == "Completed" } ?: 0
            ok(buildJsonObject {
                put("window_days", window); put("min_attempts", minAttempts)
                putJsonObject("week") {
                    put("attempts", answers.size); put("correct", correct(answers)); put("correct_rate", rate(answers))
                    put("lessons_completed", lessons); put("active_days", answers.map { dayOf(it) }.distinct().size)
                }
                putJsonArray("days") {
                    (window - 1 downTo 0).map { today.minusDays(it.toLong()) }.forEach { d ->
                        val list = answers.filter { dayOf(it) == d }
                        addJsonObject { put("date", d.toString()); put("attempts", list.size); put("correct", correct(list)) }
                    }
                }
                putJsonArray("chapters") {
                    chapters().forEach { ch ->
                        val codes = ch["points"]!!.jsonArray.map { it.jsonObject.str("code") }.filter { it in byPoint }
                        if (codes.isNotEmpty()) addJsonObject {
                            put("chapter_code", ch.str("code")); put("chapter_name", ch.str("name"))
                            putJsonArray("kps") { codes.forEach { code -> add(kps.first { it.str("kp_code") == code }) } }
                        }
                    }
                }
                putJsonArray("weak_points") {
                    kps.filter { it.str("level") == "薄弱" }.sortedBy { it["correct_rate"]!!.jsonPrimitive.int }.forEach { add(it) }
                }
            })
        }
        s.route("POST", "/api/v1/media/explain-videos") { c ->
            val user = c.requireUser()
            val kp = point(runCatching { c.json()["kp"]?.jsonPrimitive?.contentOrNull }.getOrNull())
                ?: return@route error(404, "kp_not_found", "知识点不存在")
            if (!s.mine.consume(user, "video_gen")) return@route error(429, "quota_exceeded", "今日生成讲解视频的次数已用完，可在 我的 → 会员中心 升级")
            val id = seq.getAndIncrement()
            videos[id] = kp.str("code")
            s.log("explain video $id for ${kp.str("code")} (placeholder render)")
            ok(buildJsonObject { put("type", "video"); put("uri", "http://${c.header("Host")}/api/v1/media/videos/$id.mp4") })
        }
        // Media players send no token, so a video is looked up by its id alone.
        s.route("GET", "/api/v1/media/videos/{file}") { c ->
            if (c.params["file"]!!.removeSuffix(".mp4").toLongOrNull()?.let { videos.containsKey(it) } != true) return@route error(404, "video_not_found", "视频不存在")
            Reply(200, File(StubServer.dataDir, "explain-video.mp4").readBytes(), "video/mp4")
        }
    }
}
