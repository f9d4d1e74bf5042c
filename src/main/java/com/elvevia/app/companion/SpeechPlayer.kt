package com.elvevia.app.companion

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.mutableStateOf
import com.elvevia.app.BuildConfig
import com.elvevia.app.robot.RobotSpeaker
import com.elvevia.app.robot.RobotStore
import com.elvevia.app.session.Analytics
import com.elvevia.app.session.Http
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A text-to-speech player for companion replies.
 *  Prefers the server's TTS (`POST ai/v1/media/tts`, gated by the `tts` capability);
 *  falls back to the on-device [TextToSpeech] engine when the capability is off or the call fails.
 *  Plays on tap; telemetry is `tts_play {voice}`. */
class SpeechPlayer(context: Context, private val tokenProvider: () -> String?) : RobotSpeaker {
    private val appContext = context.applicationContext
    /**
     * Main dispatcher, so state writes and MediaPlayer calls run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private var media: MediaPlayer? = null
    /** The temp audio file [media] plays, deleted when playback is stopped before it completes. */
    private var mediaFile: File? = null
    private val tts: TextToSpeech = TextToSpeech(appContext) { status ->
        ttsReady = status == TextToSpeech.SUCCESS
        if (ttsReady) { tts.language = Locale.SIMPLIFIED_CHINESE; tts.setSpeechRate(0.95f) }
    }
    private var ttsReady = false
    private var serverEnabled: Boolean? = null // cached after the first probe

    /** Scene whose robot voice is used for playback. Set per [toggle] call from the message's scene. */
    private var scene = "companion"

    /** Apply the robot voice preset (pitch/rate) for [scene] and the configured TTS locale to the
     *  on-device fallback voice. */
    private fun applyRobotVoice() {
        val preset = RobotStore.voiceFor(scene)
        val locale = Locale.forLanguageTag(RobotStore.ttsLocale)
        val result = tts.setLanguage(locale)
        // Fall back to Simplified Chinese when the configured locale can't be spoken.
        if (result == TextToSpeech.LANG_NOT_SUPPORTED ||
            result == TextToSpeech.LANG_MISSING_DATA) {
            tts.setLanguage(Locale.SIMPLIFIED_CHINESE)
        }
        tts.setPitch((preset?.pitch ?: 1.0).toFloat())
        // The preset rate is scaled by 0.95, so a rate of 1.2 becomes 1.14.
        tts.setSpeechRate((preset?.rate ?: 1.0).toFloat() * 0.95f)
    }

    private val speakingIdState = mutableStateOf<String?>(null)
    override val speakingId: String? get() = speakingIdState.value

    init {
        // Clear the speaking marker once the on-device engine finishes or fails the utterance.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onDone(utteranceId: String?) {
                // Clear the marker only if this utterance is still the current one. The state
                // change is posted to the Main scope.
                scope.launch { if (speakingId == utteranceId) speakingIdState.value = null }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                scope.launch { if (speakingId == utteranceId) speakingIdState.value = null }
            }

            override fun onStart(utteranceId: String?) {}
        })
    }

    /** Tap to play (or stop) the reply [id] with [text]. Only one reply speaks at a time;
     *  tapping a new one supersedes the old. */
    fun toggle(text: String, id: String) = toggle(text, id, "companion")

    override fun toggle(text: String, id: String, scene: String) {
        this.scene = scene
        // Tapping the reply that is speaking stops it; any other id stops the current one first.
        if (speakingId == id) { stop(); return }
        stop()
        val plain = plain(text)
        if (plain.isEmpty()) return
        // The marker is set before launching so that play() can tell whether it was superseded.
        speakingIdState.value = id
        scope.launch { play(plain, id) }
    }

    fun stop() {
        // stop() may throw in some player states, but release() still runs.
        media?.let { runCatching { it.stop() }; it.release() }
        media = null
        mediaFile?.delete()
        mediaFile = null
        // The engine is only touched once its init callback has reported success.
        if (ttsReady) tts.stop()
        speakingIdState.value = null
    }

    fun release() {
        stop()
        tts.shutdown()
    }

    private suspend fun play(text: String, id: String) {
        val bytes = if (serverAvailable()) serverSpeech(text) else null
        // A tap on another reply, or stop(), changes speakingId while the audio is being fetched;
        // returning here keeps the older reply from starting over the newer one.
        if (speakingId != id) return // superseded while fetching
        if (bytes != null) {
            val file = File.createTempFile("dxb_tts", ".mp3", appContext.cacheDir)
            withContext(Dispatchers.IO) { file.writeBytes(bytes) }
            // Checked again: a tap or stop() during the write supersedes this reply too.
            if (speakingId != id) { file.delete(); return }
            val player = MediaPlayer()
            try {
                player.setDataSource(file.absolutePath)
                player.setOnCompletionListener {
                    if (speakingId == id) speakingIdState.value = null
                    // Clear media only if it still points at this player, because a newer playback
                    // may already have replaced it.
                    it.release(); if (media === it) media = null; file.delete()
                }
                // media is assigned only after start() succeeds; if setup throws, the catch
                // releases the player and deletes the file, and playback falls through to the
                // on-device voice.
                player.prepare(); player.start(); media = player; mediaFile = file
                Analytics.track("tts_play", mapOf("voice" to "server")); return
            } catch (_: Throwable) { player.release(); file.delete() }
        }
        if (ttsReady) {
            applyRobotVoice()
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
            Analytics.track("tts_play", mapOf("voice" to "system"))
        } else { speakingIdState.value = null }
    }

    /** Whether the server's TTS capability is on (cached after the first probe). */
    private suspend fun serverAvailable(): Boolean {
        // The cached result, false included, holds for the life of this player.
        serverEnabled?.let { return it }
        // A missing token returns false without caching it, so a later call with a token still
        // probes.
        val key = tokenProvider() ?: return false
        val on = withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url("${BuildConfig.AI_BASE_URL}/v1/media/capabilities")
                    .header("Authorization", "Bearer $key").build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@use false
                    val text = resp.body?.string().orEmpty()
                    val items = json.parseToJsonElement(text).jsonObject["items"]!!.jsonArray
                    items.any {
                        val o = it.jsonObject
                        (o["capability"] as? JsonPrimitive)?.contentOrNull == "tts" &&
                            (o["enabled"] as? JsonPrimitive)?.booleanOrNull == true
                    }
                }
            }.getOrDefault(false)
        }
        serverEnabled = on
        return on
    }

    private suspend fun serverSpeech(text: String): ByteArray? {
        val key = tokenProvider() ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val voice = RobotStore.voiceFor(scene)?.id // robot voice for this scene (nullable)
                val payload = buildJsonObject {
                    // Only the first 600 characters go to the server voice.
                    put("text", text.take(600))
                    if (voice != null) put("robot_voice", voice)
                    put("language", RobotStore.uiLanguage)
                }.toString()
                val request = Request.Builder()
                    .url("${BuildConfig.AI_BASE_URL}/v1/media/tts")
                    .post(payload.toRequestBody("application/json".toMediaType()))
                    .header("Authorization", "Bearer $key").build()
                client.newCall(request).execute().use { resp ->
                    if (resp.code == 503) serverEnabled = false // service unavailable: stop using the server voice
                    if (resp.isSuccessful) resp.body?.bytes() else null
                }
            }.getOrNull()
        }
    }

    companion object {
        /** Strip the simple markdown that looks bad when spoken, keep the readable text. */
        fun plain(text: String): String {
            var s = text
            // For example, "## Tip: **go**" becomes "Tip: go" after trimming.
            for (sign in listOf("**", "__", "`", "#", "\\(", "\\)", "\\[", "\\]", "$")) s = s.replace(sign, "")
            return s.trim()
        }
    }
}
