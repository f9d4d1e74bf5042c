/*
 * Collects app events in an in-memory queue and uploads them in batches to the session's events
 * endpoint. bind stores the session and starts one timer loop that calls flush every 15 seconds,
 * and track enqueues on a background coroutine. flush copies a batch under the mutex, posts it
 * without holding the lock, then removes the sent events by id depending on the HTTP status.
 * Nothing is sent until bind has supplied a session with an access token.
 */
package com.elvevia.app.session

import com.elvevia.app.BuildConfig
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Analytics pipeline. Batched POST /api/v1/events, each event carrying its
 * own event id. Events are queued in memory (at most 200, oldest dropped),
 * flushed on a 15s timer OR when the queue holds 20 items, whichever comes
 * first. State is in memory only, so a crash loses unflushed events.
 */
object Analytics {

    private data class Event(
        val id: String,
        val name: String,
        val props: Map<String, String>,
        val at: String,
    )

    /**
     * Replaced on every bind, and flush reads it fresh each time, so a new session's base URL and
     * token apply from the next flush.
     */
    @Volatile private var session: AppSession? = null
    @Volatile private var started: Boolean = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val queue = ArrayDeque<Event>()
    private const val MAX_QUEUE = 200
    private const val BATCH = 50

    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun bind(session: AppSession) {
        this.session = session
        // Only the first bind starts the timer loop; later calls just swap the session.
        if (started) return
        started = true
        scope.launch {
            while (true) {
                delay(15_000)
                flush()
            }
        }
    }

    fun track(name: String, props: Map<String, String> = emptyMap()) {
        // Property values are cut to 64 characters, while keys are kept as given.
        val ev = Event(
            id = UUID.randomUUID().toString().replace("-", ""),
            name = name,
            props = props.mapValues { it.value.take(64) },
            at = Instant.now().toString(),
        )
        scope.launch {
            val current = lock.withLock {
                queue.addLast(ev)
                // Trims from the front, so with 200 queued, adding one more drops the oldest
                // event.
                while (queue.size > MAX_QUEUE) queue.removeFirst()
                queue.size
            }
            // The size is read inside the lock, but flush runs only after it is released, since
            // flush takes the same non-reentrant Mutex.
            if (current >= 20) flush()
        }
    }

    suspend fun flush() {
        val s = session ?: return
        val token = s.accessToken ?: return
        // take copies up to 50 events from the head without removing them, so they stay queued
        // until the response decides their fate.
        val batch = lock.withLock { queue.take(BATCH) }
        if (batch.isEmpty()) return

        val body = buildJsonObject {
            put("platform", "android")
            put("app_version", BuildConfig.VERSION_NAME)
            putJsonArray("events") {
                for (e in batch) {
                    add(
                        buildJsonObject {
                            put("event_id", e.id)
                            put("name", e.name)
                            put("occurred_at", e.at)
                            put(
                                "props",
                                buildJsonObject {
                                    for ((k, v) in e.props) put(k, v)
                                },
                            )
                        },
                    )
                }
            }
        }

        val request = Request.Builder()
            .url("${s.baseUrl}/api/v1/events")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token")
            .build()

        val status = try {
            client.newCall(request).execute().use { it.code }
        } catch (_: Throwable) {
            null
        }
        // An exception, including a network failure, leaves the batch queued for the next attempt.
        if (status == null) return
        // Drop the sent batch on success or client errors; keep it for retry on server errors.
        if (status in 200..499) {
            // Removal is by id rather than position because track may add or trim events while the
            // request is in flight; with 60 queued, a 201 removes the first 50 and leaves 10,
            // while a 503 keeps all 60.
            val ids = batch.map { it.id }.toSet()
            lock.withLock {
                queue.removeAll { it.id in ids }
            }
        }
    }
}
