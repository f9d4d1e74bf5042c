// Stand-in for the backend's AI buddy service: the streamed chat (POST /ai/v1/companion/chat:stream,
// server-sent events computed from the message and the question bank in content.json), the buddy
// settings (GET/PUT /api/v1/me/companion), the robot catalogue (GET /ai/v1/robots?language=, from
// stubs/data/companion.json) and the server voice (GET /ai/v1/media/capabilities, POST /ai/v1/media/tts,
// spoken by Debian's espeak-ng).
package com.elvevia.stub

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CompanionArea(private val s: StubServer) {
    private class Settings(@Volatile var persona: String? = null, @Volatile var name: String? = null)

    private val data = s.json.parseToJsonElement(File(StubServer.dataDir, "companion.json").readText()).jsonObject
    private val settings = ConcurrentHashMap<Long, Settings>()
    private val skus by lazy {
        s.json.parseToJsonElement(File(StubServer.dataDir, "mine.json").readText()).jsonObject["skus"]!!.jsonArray.map { it.jsonObject }
    }

    /** The program that speaks for the server voice; the voice is off when it cannot run. */
    @Volatile var ttsCommand = "espeak-ng"

    /** Pause between streamed events, so a reply can be stopped halfway. */
    @Volatile var eventPauseMillis = 120L

    private fun str(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    private fun words(key: String) = data[key]!!.jsonArray.map { it.jsonPrimitive.content }
    private fun chapters() = s.content["chapters"]!!.jsonArray.map { it.jsonObject }
    private fun points() = chapters().flatMap { c -> c["points"]!!.jsonArray.map { c to it.jsonObject } }
    private fun text(lang: String, key: String) =
        str((data["texts"]!!.jsonObject[lang] ?: data["texts"]!!.jsonObject["zh-CN"]!!).jsonObject, key)

    /** The reply language follows the message's script; a message with no letters keeps the asked one. */
    private fun replyLanguage(message: String, asked: String?): String = when {
        message.any { it in '\u3040'..'\u30ff' } -> "ja-JP"
        message.any { it in "嘅咩唔佢喺啲冇乜嗰" } -> "yue-HK"
        message.any { it in '\u4e00'..'\u9fff' } -> "zh-CN"
        message.any { it in 'a'..'z' || it in 'A'..'Z' } -> "en-US"
        else -> asked ?: "zh-CN"
    }

    private fun bigrams(t: String) = t.filterNot { it.isWhitespace() }.windowed(2).toSet()

    /** The bank question whose stem shares the most character pairs with [t] (at least 40% of the stem's). */
    private fun matchQuestion(t: String): JsonObject? {
        val m = bigrams(t)
        return s.content["questions"]!!.jsonArray.map { it.jsonObject }
            .map { q -> q to bigrams(str(q, "stem")).let { b -> if (b.isEmpty()) 0.0 else b.count { it in m }.toDouble() / b.size } }
            .filter { it.second >= 0.4 }.maxByOrNull { it.second }?.first
    }

    private fun citation(chapter: JsonObject, point: JsonObject) = buildJsonObject {
        put("items", buildJsonArray {
            add(buildJsonObject {
                put("index", 1); put("title", str(point, "name"))
                put("source", "${str(chapter, "name")} · ${str(point, "code")}"); put("snippet", str(point, "summary"))
            })
        })
    }

    /** The events of one reply, in order, computed from the message, the bank and the user's state. */
    private fun reply(user: User, req: JsonObject): List<Pair<String, JsonObject>> {
        val message = str(req, "message")
        val level = req["hint_level"]?.jsonPrimitive?.intOrNull?.coerceIn(1, 3) ?: 1
        val lang = replyLanguage(message, req["language"]?.jsonPrimitive?.contentOrNull)
        val lower = message.lowercase()
        val out = mutableListOf<Pair<String, JsonObject>>()
        var answer = ""
        val crisis = data["crisis"]!!.jsonObject
        if (crisis["words"]!!.jsonArray.any { it.jsonPrimitive.content in lower }) {
            out += "crisis" to buildJsonObject {
                put("text", str(crisis["text"]!!.jsonObject, lang).ifEmpty { str(crisis["text"]!!.jsonObject, "zh-CN") })
                put("hotlines", crisis["hotlines"]!!)
            }
        } else {
            val skill = data["skills"]!!.jsonObject.entries.firstOrNull { (_, w) -> w.jsonArray.any { it.jsonPrimitive.content in lower } }?.key
            val chapter = chapters().firstOrNull { str(it, "name") in message || str(it, "code") in lower }
            // The earlier question is used only by a follow-up that asks for a hint of it.
            val question = matchQuestion(message) ?: req["history"]?.jsonArray?.takeIf { words("hint_words").any { it in lower } }
                ?.map { it.jsonObject }?.lastOrNull { str(it, "role") == "user" }?.let { matchQuestion(str(it, "text")) }
            val memory = s.mine.rememberFromChat(user, message)
            val persona = data["personas"]!!.jsonObject[settings[user.id]?.persona]?.jsonObject?.let { str(it, lang).ifEmpty { str(it, "zh-CN") } }.orEmpty()
            when {
                memory != null -> answer = text(lang, "remember").format(str(memory, "text"))
                skill == "path.create" && chapter == null ->
                    answer = text(lang, "no_chapter").format(chapters().joinToString("、") { str(it, "name") })
                skill != null -> {
                    answer = text(lang, "confirm")
                    out += "confirm" to buildJsonObject {
                        put("skill", skill); put("title", message.take(20))
                        putJsonObject("args") {
                            when (skill) {
                                "path.create" -> put("chapter", str(chapter!!, "code"))
                                "order.preview" -> put("sku", str(skus.firstOrNull { str(it, "name") in message } ?: skus[0], "sku_id"))
                                else -> put("text", chapter?.let { str(it, "name") } ?: message)
                            }
                        }
                    }
                }
                words("ai_words").any { it in lower } -> answer = text(lang, "ai")
                question != null -> {
                    val steps = question["steps"]!!.jsonArray.map { it.jsonPrimitive.content }
                    answer = persona + when (level) {
                        1 -> text(lang, "hint1").format(steps.first())
                        2 -> text(lang, "hint2").format(steps.take(maxOf(2, steps.size - 1)).joinToString("；"))
                        else -> text(lang, "hint3").format(steps.joinToString("；"), str(question, "answer"), str(question, "analysis"))
                    }
                    out += "hint" to buildJsonObject { put("level", level); put("max_level", 3); put("label", "$level/3") }
                    val (c, p) = points().first { str(it.second, "code") == str(question, "point") }
                    out += "citation" to citation(c, p)
                }
                points().any { str(it.second, "name") in message } -> {
                    val (c, p) = points().filter { str(it.second, "name") in message }.maxBy { str(it.second, "name").length }
                    answer = persona + text(lang, "point").format(str(p, "name"), str(p, "summary"))
                    out += "citation" to citation(c, p)
                }
                else -> answer = text(lang, "none").format(message.take(30), chapters().first().let { str(it, "name") })
            }
        }
        // The text streams in small pieces ahead of the cards, as a model would write it.
        val deltas = answer.chunked(6).map { "delta" to buildJsonObject { put("text", it) } }
        val model = if (str(req, "model_pref") == "local" && data["models"]!!.jsonObject["local"]!!.jsonPrimitive.content == "true") "local" else "cloud"
        return deltas + out + ("done" to buildJsonObject {
            put("model", model); put("degraded", model != str(req, "model_pref") && str(req, "model_pref") != "auto"); put("language", lang)
        })
    }

    private fun catalogue(lang: String): JsonObject {
        val scenes = data["scenes"]!!.jsonObject
        return buildJsonObject {
            put("default_scene", "companion")
            put("languages", JsonArray(data["languages"]!!.jsonArray.map { l ->
                buildJsonObject { put("code", str(l.jsonObject, "code")); put("label", str(l.jsonObject, "label")); put("tts_locale", str(l.jsonObject, "tts_locale")) }
            }))
            put("voices", JsonArray(data["voices"]!!.jsonArray.map { v ->
                val o = v.jsonObject
                buildJsonObject {
                    put("id", str(o, "id")); put("label", if (lang == "en-US") str(o, "en") else str(o, "label"))
                    put("pitch", o["pitch"]!!); put("rate", o["rate"]!!)
                }
            }))
            put("robots", data["robots"]!!)
            put("scenes", JsonArray((scenes[lang] ?: scenes["zh-CN"]!!).jsonArray.map { sc ->
                val a = sc.jsonArray
                buildJsonObject {
                    put("id", a[0]); put("label", a[1]); put("robot", a[2]); put("greeting", a[3]); put("prompts", a[4])
                }
            }))
            put("models", data["models"]!!)
        }
    }

    private fun ttsAvailable() = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, ttsCommand).canExecute() }

    private fun settingsJson(st: Settings?) = buildJsonObject { put("persona", st?.persona); put("name", st?.name) }

    fun register() {
        s.route("POST", "/ai/v1/companion/chat:stream") { c ->
            val user = c.requireUser()
            if (!s.mine.consume(user, "companion")) return@route error(429, "quota_exceeded", "今日伙伴对话次数已用完，可在「我的 → 会员」升级")
            val events = reply(user, c.json())
            s.log("companion -> user ${user.id}: ${events.joinToString(" ") { it.first }}")
            Reply(200, ByteArray(0), "text/event-stream; charset=utf-8") { out ->
                for ((e, d) in events) {
                    out.write("event: $e\ndata: $d\n\n".toByteArray()); out.flush()
                    Thread.sleep(eventPauseMillis)
                }
            }
        }
        s.route("GET", "/api/v1/me/companion") { c -> ok(settingsJson(settings[c.requireUser().id])) }
        s.route("PUT", "/api/v1/me/companion") { c ->
            val user = c.requireUser()
            val body = c.json()
            val persona = body["persona"]?.jsonPrimitive?.contentOrNull
            val name = body["name"]?.jsonPrimitive?.contentOrNull?.trim()
            if (persona != null && persona !in data["personas"]!!.jsonObject) return@route error(400, "bad_persona", "没有这种说话风格")
            if (name != null && name.length > 8) return@route error(400, "bad_name", "名字最多 8 个字")
            val st = settings.getOrPut(user.id) { Settings() }
            if (persona != null) st.persona = persona
            if (name != null) st.name = name.ifEmpty { null }
            ok(settingsJson(st))
        }
        s.route("GET", "/ai/v1/robots") { c -> ok(catalogue(c.query["language"] ?: "zh-CN")) }
        s.route("GET", "/ai/v1/media/capabilities") { c ->
            c.requireUser()
            ok(buildJsonObject { put("items", buildJsonArray { add(buildJsonObject { put("capability", "tts"); put("enabled", ttsAvailable()) }) }) })
        }
        s.route("POST", "/ai/v1/media/tts") { c ->
            c.requireUser()
            val body = c.json()
            val text = str(body, "text").take(600)
            if (text.isBlank()) return@route error(400, "empty_text", "没有要朗读的文字")
            if (!ttsAvailable()) return@route error(503, "tts_unavailable", "服务器语音暂不可用")
            val voice = data["voices"]!!.jsonArray.map { it.jsonObject }.firstOrNull { str(it, "id") == str(body, "robot_voice") }
            val espeakVoice = data["languages"]!!.jsonArray.map { it.jsonObject }
                .firstOrNull { str(it, "code") == str(body, "language") }?.let { str(it, "espeak") } ?: "cmn"
            val pitch = ((voice?.get("pitch")?.jsonPrimitive?.doubleOrNull ?: 1.0) * 50).toInt().coerceIn(0, 99)
            val speed = ((voice?.get("rate")?.jsonPrimitive?.doubleOrNull ?: 1.0) * 175).toInt()
            val p = ProcessBuilder(ttsCommand, "-v", espeakVoice, "-p", "$pitch", "-s", "$speed", "--stdout", text).start()
            val wav = p.inputStream.readBytes()
            if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0 || wav.isEmpty()) return@route error(503, "tts_failed", "服务器语音暂不可用")
            Reply(200, wav, "audio/wav")
        }
    }
}
