// Stand-in for the backend's wrong book (错题本) and answer grading: POST /api/v1/practice/answers,
// GET /api/v1/wrong-book?state=, DELETE /api/v1/wrong-book/{id}, GET /api/v1/wrong-book/{id}/variants.
// Answers are graded against content.json; a wrong answer creates or updates the wrong item of that
// question, and each knowledge point keeps a streak of right answers in a row.
package com.elvevia.stub

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Keeps one Book per user id, created on first use, and reads or changes its lists while holding
 * that book's lock; item ids come from one counter shared by all users. All answers pass through
 * grade, which logs the answer, raises or resets the knowledge point's streak, and on a wrong
 * answer creates or refreshes that question's item. itemJson derives the review time from the
 * point's streak, not the item's, so a streak of 2 gives wrongAt plus 4 days. DELETE only marks an
 * item mastered, and variants returns at most three other questions of the same point.
 */
class WrongBookArea(private val s: StubServer) {
    private class Item(val id: Long, val question: JsonObject) {
        var state = "active"
        var myAnswer = ""
        var wrongAt = 0L
        var wrongCount = 0
    }

    private class Book {
        val items = mutableListOf<Item>()
        val streaks = mutableMapOf<String, Int>()
        val answers = mutableListOf<JsonObject>()
    }

    private val seq = AtomicLong(1)
    private val books = ConcurrentHashMap<Long, Book>()
    private val day = 24 * 3600 * 1000L

    private fun book(user: User) = books.getOrPut(user.id) { Book() }
    private fun str(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    private fun questions() = s.content["questions"]!!.jsonArray.map { it.jsonObject }
    private fun question(id: Long) = questions().firstOrNull { it["id"]?.jsonPrimitive?.longOrNull == id }
    private fun chapterOf(point: String) = s.content["chapters"]!!.jsonArray.map { it.jsonObject }
        .firstOrNull { ch -> ch["points"]!!.jsonArray.any { str(it.jsonObject, "code") == point } }
    private fun pointOf(code: String) = chapterOf(code)?.get("points")!!.jsonArray.map { it.jsonObject }.first { str(it, "code") == code }
    private fun optionText(q: JsonObject, key: String) =
        q["options"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { str(it, "key") == key }?.let { str(it, "text") }

    /** The app's question snapshot: {stem:{text}, options:[{label,text}]}. */
    private fun snapshot(q: JsonObject) = buildJsonObject {
        putJsonObject("stem") { put("text", str(q, "stem")) }
        putJsonArray("options") {
            q["options"]?.jsonArray?.forEach { o -> add(buildJsonObject { put("label", str(o.jsonObject, "key")); put("text", str(o.jsonObject, "text")) }) }
        }
    }

    private fun itemJson(b: Book, i: Item, now: Long): JsonObject {
        val q = i.question
        val point = str(q, "point")
        val p = pointOf(point)
        val streak = b.streaks[point] ?: 0
        // Review again after 1, 2, 4... days: each right answer in a row doubles the wait.
        val next = if (i.state == "active") i.wrongAt + (day shl streak.coerceAtMost(10)) else null
        val answer = str(q, "answer")
        return buildJsonObject {
            put("wrong_item_id", i.id); put("question_id", q["id"]!!.jsonPrimitive.long)
            put("kp_code", point); put("kp_name", str(p, "name")); put("state", i.state)
            put("correct_streak", streak); put("next_review_at", next?.let { Instant.ofEpochMilli(it).toString() })
            put("due", next != null && now >= next); put("my_answer", i.myAnswer)
            putJsonObject("error_layers") {
                put("knowledge", "${str(p, "name")}：${str(p, "summary")}")
                put("method", str(q, "analysis"))
                put("misconception", "选了 ${i.myAnswer}（${optionText(q, i.myAnswer) ?: "无此选项"}），正确是 $answer（${optionText(q, answer)}）")
                putJsonArray("tags") { add(chapterOf(point)?.let { str(it, "name") }); add("难度 ${str(q, "difficulty")}"); add("错 ${i.wrongCount} 次") }
            }
            put("question", snapshot(q))
        }
    }

    /** Grades one answer (AnswerResult shape), records it and creates or updates the wrong item. */
    fun grade(user: User, questionId: Long, answer: String): JsonObject {
        val q = question(questionId) ?: throw Halt(error(404, "question_not_found", "题目不存在"))
        val point = str(q, "point")
        val correct = answer.trim().equals(str(q, "answer"), ignoreCase = true)
        val now = System.currentTimeMillis()
        val b = book(user)
        val wrongItem = synchronized(b) {
            b.answers.add(buildJsonObject { put("question_id", questionId); put("correct", correct); put("at", now); put("point", point) })
            var item = b.items.firstOrNull { it.question == q }
            if (correct) {
                b.streaks[point] = (b.streaks[point] ?: 0) + 1
            } else {
                b.streaks[point] = 0
                if (item == null) {
                    item = Item(seq.getAndIncrement(), q).also { b.items.add(it) }
                    s.inbox.post(user, "wrong_review", "新错题已收录", "「${str(pointOf(point), "name")}」的一道错题已加入错题本，记得复习。")
                }
                item.state = "active"; item.myAnswer = answer.trim(); item.wrongAt = now; item.wrongCount++
            }
            // A right answer to a variant reports the wrong item it practises: the latest of the same point.
            (item ?: b.items.filter { it.state == "active" && str(it.question, "point") == point }.maxByOrNull { it.wrongAt })
                ?.let { itemJson(b, it, now) }
        }
        return buildJsonObject {
            put("question_id", questionId); put("correct", correct)
            putJsonObject("correct_answer") { put("value", str(q, "answer")) }
            putJsonObject("solution") { putJsonArray("steps") { q["steps"]?.jsonArray?.forEach { add(it) } } }
            wrongItem?.let { put("wrong_item", it) }
        }
    }

    /** Every graded answer of the user: {"question_id","correct","at"(epoch ms),"point"}. */
    fun answers(user: User): List<JsonObject> = book(user).let { b -> synchronized(b) { b.answers.toList() } }

    private fun item(c: Call): Pair<Book, Item> {
        val b = book(c.requireUser())
        val id = c.params["id"]?.toLongOrNull()
        return b to (synchronized(b) { b.items.firstOrNull { it.id == id } } ?: throw Halt(error(404, "wrong_item_not_found", "错题不存在")))
    }

    fun register() {
        s.route("POST", "/api/v1/practice/answers") { c ->
            val user = c.requireUser()
            val body = runCatching { c.json() }.getOrNull()
            val qid = body?.get("question_id")?.jsonPrimitive?.longOrNull
            val answer = body?.get("answer")?.jsonPrimitive?.contentOrNull
            if (qid == null || answer.isNullOrBlank()) return@route error(400, "bad_request", "question_id 和 answer 必填")
            ok(grade(user, qid, answer))
        }
        s.route("GET", "/api/v1/wrong-book") { c ->
            val state = c.query["state"] ?: "active"
            if (state !in listOf("active", "mastered", "all")) return@route error(400, "bad_state", "state 只能是 active / mastered / all")
            val b = book(c.requireUser())
            val now = System.currentTimeMillis()
            ok(buildJsonObject {
                putJsonArray("items") {
                    synchronized(b) {
                        b.items.filter { state == "all" || it.state == state }.sortedByDescending { it.wrongAt }.forEach { add(itemJson(b, it, now)) }
                    }
                }
            })
        }
        s.route("DELETE", "/api/v1/wrong-book/{id}") { c ->
            val (b, i) = item(c)
            synchronized(b) { i.state = "mastered"; ok(itemJson(b, i, System.currentTimeMillis())) }
        }
        s.route("GET", "/api/v1/wrong-book/{id}/variants") { c ->
            val (_, i) = item(c)
            val point = str(i.question, "point")
            val others = questions().filter { str(it, "point") == point && it != i.question }.take(3)
            ok(buildJsonObject {
                putJsonArray("items") {
                    others.forEach { q ->
                        add(buildJsonObject { put("question_id", q["id"]!!.jsonPrimitive.long); put("qtype", str(q, "type")); snapshot(q).forEach { (k, v) -> put(k, v) } })
                    }
                }
                put("insufficient", others.size < 2)
            })
        }
    }
}
