/*
 * Keeps a usage snapshot for the signed-in session up to date. start() launches one coroutine that
 * fetches usage once and then posts a heartbeat in a loop until it is cancelled. Each successful
 * reply replaces snapshot as a whole. stop() cancels that coroutine and clears the snapshot, and
 * start() calls stop() first, so a restart cancels the old loop before launching a new one. A
 * failed call or a non-success reply keeps the previous value.
 */
package com.elvevia.app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 青少年模式守护：启动时按 GET /api/v1/me/usage 拉取当日用量，之后每 60 秒
 * 上报距上次心跳经过的秒数（限制在 1–180 之间）。
 * enforced 且 blocked_now 或 daily_exceeded 时 [Snapshot.blocked] 为真。
 */
class YouthModeGuard(private val session: AppSession) {
    /**
     * Missing JSON fields fall back to the defaults, so a reply without enforced decodes with
     * blocked false.
     */
    @Serializable
    data class Snapshot(
        val enforced: Boolean = false,
        @SerialName("blocked_now") val blockedNow: Boolean = false,
        @SerialName("daily_exceeded") val dailyExceeded: Boolean = false,
        @SerialName("daily_minutes") val dailyMinutes: Int = 0,
        @SerialName("used_minutes") val usedMinutes: Int = 0,
        @SerialName("remaining_minutes") val remainingMinutes: Int = 0,
        @SerialName("reason_code") val reasonCode: String? = null,
        val message: String? = null,
    ) {
        val blocked: Boolean
            get() = enforced && (blockedNow || dailyExceeded)
    }

    private var job: Job? = null

    @Volatile
    var snapshot: Snapshot? = null
        private set

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http: OkHttpClient = Http.client
    /**
     * Baseline for the heartbeat's elapsed seconds. start() resets it so that time spent stopped
     * is not reported.
     */
    private var lastBeat = System.currentTimeMillis()

    fun start(scope: CoroutineScope) {
        stop()
        lastBeat = System.currentTimeMillis()
        job = scope.launch {
            refresh()
            while (isActive) {
                // The delay comes before the heartbeat, so no heartbeat is sent right after
                // refresh(). Cancelling the job throws out of this wait and ends the loop.
                delay(60_000)
                heartbeat()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        snapshot = null
    }

    private suspend fun refresh() {
        // Without an access token the fetch is skipped, and snapshot keeps its current value.
        val access = session.accessToken ?: return
        runCatching {
            withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url("${session.baseUrl}/api/v1/me/usage")
                    .header("Authorization", "Bearer $access")
                    .get().build()
                http.newCall(request).execute().use {
                    // A non-success status yields null, so the let below is skipped and the old
                    // snapshot stays.
                    if (it.isSuccessful) json.decodeFromString<Snapshot>(it.body!!.string()) else null
                }
            // Written back here, after withContext, which throws once stop() has cancelled the job,
            // so a reply that lands after the stop leaves the cleared snapshot alone.
            }?.let { snapshot = it }
        }
    }

    private suspend fun heartbeat() {
        val access = session.accessToken ?: return
        // For example, 61,500 ms elapsed gives 61, a stalled loop at 250 s reports 180, and under
        // one second reports 1.
        val seconds = ((System.currentTimeMillis() - lastBeat) / 1000).toInt().coerceIn(1, 180)
        // The baseline moves before the request, so the seconds from a failed post are not sent
        // again.
        lastBeat = System.currentTimeMillis()
        runCatching {
            withContext(Dispatchers.IO) {
                val body = """{"delta_seconds":$seconds}"""
                    .toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("${session.baseUrl}/api/v1/me/usage/heartbeat")
                    .header("Authorization", "Bearer $access")
                    .post(body).build()
                http.newCall(request).execute().use {
                    if (it.isSuccessful) json.decodeFromString<Snapshot>(it.body!!.string()) else null
                }
            // Written back after withContext, as in refresh().
            }?.let { snapshot = it }
        }
    }
}
