// Stand-in for the app's backend (API, AI and trade hosts), which cannot be had here: an in-memory
// server on the JDK's HTTP server, seeded from stubs/data, serving only what the app's clients call.
// Tests and the start run it in-process on 127.0.0.1; `main` runs it alone.
package com.elvevia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class User(val id: Long, val phone: String) {
    @Volatile var status = "PendingProfile"
    @Volatile var deviceId: String? = null
    @Volatile var birthYear: Int? = null
    @Volatile var birthMonth: Int? = null
}

/** With [stream] set, the body is written (and flushed) by it as it goes, chunked, instead of [body]. */
class Reply(val status: Int, val body: ByteArray, val contentType: String, val stream: ((OutputStream) -> Unit)? = null)

class Halt(val reply: Reply) : Exception()

fun ok(body: JsonElement, status: Int = 200): Reply = ok(body.toString(), status)

fun ok(jsonText: String, status: Int = 200): Reply =
    Reply(status, jsonText.toByteArray(), "application/json; charset=utf-8")

fun error(status: Int, code: String, message: String): Reply =
    ok(buildJsonObject { put("code", code); put("message", message) }, status)

class Call(val server: StubServer, private val ex: HttpExchange, val params: Map<String, String>) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    private val pairs = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        decode(k) to decode(v)
    }
    val query: Map<String, String> = pairs.toMap()
    fun queryAll(name: String): List<String> = pairs.filter { it.first == name }.map { it.second }
    val body: String = ex.requestBody.readBytes().decodeToString()
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun json(): JsonObject = server.json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject
    val bearer: String? = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    val user: User? by lazy { server.auth.userForToken(bearer) }
    fun requireUser(): User = user ?: throw Halt(error(401, "unauthorized", "登录已过期，请重新登录"))
}

private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

class StubServer {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    val content: JsonObject = json.parseToJsonElement(File(dataDir, "content.json").readText()).jsonObject
    val users = ConcurrentHashMap<Long, User>()

    private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Reply)
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null

    val auth = AuthArea(this)
    val gate = GateArea(this)
    val home = HomeArea(this)
    val inbox = InboxArea(this)
    val practice = PracticeArea(this)
    val wrongBook = WrongBookArea(this)
    val learning = LearningArea(this)
    val companion = CompanionArea(this)
    val mine = MineArea(this)

    init {
        auth.register(); gate.register(); home.register(); inbox.register(); practice.register()
        wrongBook.register(); learning.register(); companion.register(); mine.register()
    }

    /** [pattern] is a path whose `{name}` segments match any one segment, given to the handler as params. */
    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, pattern.split('/'), handler)
    }

    fun log(msg: String) = println("[stub] $msg")

    private fun dispatch(ex: HttpExchange) {
        val parts = ex.requestURI.rawPath.split('/')
        val reply = try {
            val hit = routes.asSequence().mapNotNull { r ->
                if (r.method != ex.requestMethod || r.parts.size != parts.size) return@mapNotNull null
                val params = mutableMapOf<String, String>()
                for ((p, s) in r.parts.zip(parts)) {
                    if (p.startsWith("{") && p.endsWith("}")) params[p.trim('{', '}')] = decode(s)
                    else if (p != s) return@mapNotNull null
                }
                r to params
            }.firstOrNull()
            if (hit == null) error(404, "not_found", "no route ${ex.requestMethod} ${ex.requestURI.rawPath}")
            else hit.first.handler(Call(this, ex, hit.second))
        } catch (h: Halt) {
            h.reply
        } catch (e: Exception) {
            log("${ex.requestMethod} ${ex.requestURI}: $e")
            error(500, "internal", e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.contentType)
        val stream = reply.stream
        if (stream != null) {
            ex.sendResponseHeaders(reply.status, 0)
            ex.responseBody.use { runCatching { stream(it) } }
            return
        }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    /** Starts on 127.0.0.1 with a free port, points the app at it (elvevia.api.base) and returns its base. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { dispatch(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.start()
        http = server
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("elvevia.api.base", base)
        log("listening on $base")
        return base
    }

    fun stop() {
        http?.stop(0)
    }

    companion object {
        /** stubs/data, found from the working directory (the repository root or one of its modules). */
        val dataDir: File = listOf("stubs/data", "../stubs/data").map(::File).firstOrNull { it.isDirectory }
            ?: File("stubs/data")
    }
}

/** Runs the stand-in alone: `main [port]`. */
fun main(args: Array<String>) {
    StubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    Thread.currentThread().join()
}
