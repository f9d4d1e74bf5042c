/*
 * Keeps robot catalogs per language in a Compose snapshot map, and user preferences in Compose
 * state that is written to SharedPreferences once init has run. Reading catalog tries uiLanguage
 * first, then the preference language, then the bundled catalog. adopt sets a temporary UI
 * language and then calls load. load fetches on the IO dispatcher only when that language is not
 * cached or force is set, and it caches only a response with non-empty scenes and robots. update
 * writes all four preferences together and clears the temporary language when the language
 * changes.
 */
package com.elvevia.app.robot

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 机器人目录持有者（单例）：拉取 /ai/v1/robots、持久化用户偏好、解析"生效语音/语言"。
 *
 * 持久化：语言/语音/对话模型/自动朗读 存 SharedPreferences。
 * 拉取：[load] 取云端目录；失败不抛，目录回退到 [RobotCatalog.BUNDLED]。
 *
 * [init] 前调用任何读写都安全（退化为内存态 + 内置目录）。
 */
object RobotStore {
    /**
     * SharedPreferences file name shared by init and save.
     */
    private const val PREFS = "dxb_robot"

    /**
     * Null until init runs; while it is null, save returns without writing, so updates made before
     * init stay in memory only.
     */
    private var appContext: Context? = null

    /** 恢复持久化偏好。多次调用幂等。 */
    fun init(context: Context) {
        // Only the first call restores preferences; later calls, even with another context, are
        // ignored.
        if (appContext != null) return
        appContext = context.applicationContext
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        language = sp.getString("language", "zh-CN") ?: "zh-CN"
        voice = sp.getString("voice", null)
        modelPref = sp.getString("model_pref", "auto") ?: "auto"
        autoSpeak = sp.getBoolean("auto_speak", true)
    }

    /**
     * Writes all four fields on every call; apply persists them asynchronously.
     */
    private fun save() {
        val app = appContext ?: return
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("language", language)
            .putString("voice", voice)
            .putString("model_pref", modelPref)
            .putBoolean("auto_speak", autoSpeak)
            .apply()
    }

    // ── 目录（无本地存储，内存态） ──────────────────────────
    private val catalogs: SnapshotStateMap<String, RobotCatalog> = mutableStateMapOf()

    /** 已加载目录（缺省回退内置）。 */
    val catalog: RobotCatalog get() = catalogs[uiLanguage] ?: catalogs[language] ?: RobotCatalog.BUNDLED

    // 偏好：自管 + save()。setter 变异使 UI 重组。
    var language: String by mutableStateOf("zh-CN"); private set
    /**
     * Temporary UI language set by adopt; null means uiLanguage follows language.
     */
    private var activeLanguage: String? by mutableStateOf(null); private set
    var voice: String? by mutableStateOf(null); private set
    var modelPref: String by mutableStateOf("auto"); private set
    var autoSpeak: Boolean by mutableStateOf(true); private set

    /** 外壳 UI 的观察语言：默认跟偏好，可被 [adopt] 临时覆盖。 */
    val uiLanguage: String get() = activeLanguage ?: language
    val strings: ChatStrings get() = ChatStrings.of(uiLanguage)
    val uiLanguageLabel: String get() = catalog.language(uiLanguage)?.label ?: uiLanguage

    /** 写入最新偏好并持久化；语言变更时清除临时语言。 */
    fun update(
        language: String = this.language,
        voice: String? = this.voice,
        modelPref: String = this.modelPref,
        autoSpeak: Boolean = this.autoSpeak,
    ) {
        // Must compare before the assignment below, or the check would always see equal values;
        // for example, changing "zh-CN" to "en" clears an adopted "ja".
        if (language != this.language) activeLanguage = null
        this.language = language
        this.voice = voice
        this.modelPref = modelPref
        this.autoSpeak = autoSpeak
        save()
    }

    /** 实际生效语音：用户所选 → 当前场景机器人默认。 */
    fun voiceFor(scene: String): RobotCatalog.Voice? =
        catalog.voice(voice) ?: catalog.voice(catalog.robotFor(scene).defaultVoice)

    /** platform TTS 用的 locale（从目录语言表取，回退内置目录，再回退 uiLanguage 本身）。 */
    val ttsLocale: String get() = catalog.language(uiLanguage)?.ttsLocale
        ?: RobotCatalog.BUNDLED.language(uiLanguage)?.ttsLocale ?: uiLanguage

    /**
     * 采用回复语言作为临时界面语言并加载对应目录；语言为空或未变化时返回 false。
     */
    suspend fun adopt(replyLanguage: String?, token: String?): Boolean {
        // For example, with uiLanguage "zh-CN" and reply "zh-CN", this returns false and nothing
        // is loaded.
        if (replyLanguage.isNullOrEmpty() || replyLanguage == uiLanguage) return false
        // Adopting the preference language clears the override instead of storing a copy of it, so
        // uiLanguage falls back to language.
        activeLanguage = if (replyLanguage == language) null else replyLanguage
        // load reads uiLanguage, so activeLanguage has to be set before this call.
        load(token, force = false)
        return true
    }

    /**
     * Does not reload; the catalog getter then resolves through language and the bundled fallback.
     */
    fun resetActiveLanguage() { activeLanguage = null }

    /**
     * 拉取目录（按语言分缓存）。失败或目录为空时保留内置回退。
     * force=true 强制刷新；语言已缓存且 force=false 则跳过。
     */
    suspend fun load(token: String?, force: Boolean = false) {
        // Captured once, so the cache key matches the language the request was made for even if
        // uiLanguage changes while suspended.
        val lang = uiLanguage
        if (!force && catalogs.containsKey(lang)) return
        val res = withContext(Dispatchers.IO) {
            // Exceptions from URL parsing, the network or decoding become null, so load never
            // throws.
            runCatching {
                val url = "${BuildConfig.AI_BASE_URL}/v1/robots".toHttpUrl()
                    .newBuilder().addQueryParameter("language", lang).build()
                val req = Request.Builder().url(url).apply {
                    // Without a token, the request is sent with no Authorization header.
                    if (token != null) header("Authorization", "Bearer $token")
                }.build()
                // use closes the response on both the failure and the decode paths.
                client.newCall(req).execute().use {
                    if (!it.isSuccessful) null
                    else json.decodeFromString(RobotCatalog.serializer(), it.body?.string() ?: "")
                }
            }.getOrNull()
        }
        // A failed or rejected response leaves any earlier entry for lang in place, so catalog
        // keeps resolving to it or to the bundled catalog.
        if (res != null && res.scenes.isNotEmpty() && res.robots.isNotEmpty()) catalogs[lang] = res
    }

    /**
     * ignoreUnknownKeys lets extra server fields decode without errors.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }
    /**
     * Built from the shared Http.client, keeping its setup but with a 5 s connect and 10 s read
     * timeout.
     */
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
}
