/*
 * Wraps the learning backend's HTTP endpoints for chapters, knowledge points, practice questions,
 * question requests and learning paths, each as a blocking call that returns decoded models. Every
 * request carries the caller's access token as a Bearer header. The responses are read with the
 * same steps each time: read the body as text, then either throw AuthApiException with the
 * server's message or decode the success type. The generic get and post helpers build requests
 * that share this decoding in execute, while the older methods repeat the same logic inline.
 */
package com.elvevia.app.learning

import com.elvevia.app.BuildConfig
import com.elvevia.app.auth.ApiErrorBody
import com.elvevia.app.auth.AuthApiException
import com.elvevia.app.session.Http
import com.elvevia.app.wrongbook.VariantQuestion
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client comes from the shared Http.client, keeping its settings but with a 5-second
 * connect timeout and a 15-second read timeout.
 */
class LearningApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        /**
         * Unknown response keys are skipped, so new server fields don't break decoding.
         */
        ignoreUnknownKeys = true
        /**
         * Properties still at their default values are written into request bodies too, so the
         * server sees every field.
         */
        encodeDefaults = true
        isLenient = true
    },
) {
    // Returns the items of the decoded ChapterList rather than the wrapper.
    fun chapters(accessToken: String): List<ChapterItem> {
        val req = Request.Builder()
            .url("$baseUrl/api/v1/knowledge/chapters").get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        return client.newCall(req).execute().use {
            // The body is read before the status check so an error body can still be parsed. A
            // missing body becomes an empty string, which fails to decode on the success path.
            val text = it.body?.string().orEmpty()
            // If the error body isn't an ApiErrorBody or has no message, the fallback text carries
            // the status code. For example, a 403 with an HTML body yields a message containing
            // 403.
            if (!it.isSuccessful) throw AuthApiException(it.code, runCatching { json.decodeFromString<ApiErrorBody>(text) }.getOrNull()?.message ?: "请求失败（${it.code}）")
            json.decodeFromString<ChapterList>(text).items
        }
    }

    // chapterCode is pasted into the path as is, so it must already be a valid path segment.
    fun points(chapterCode: String, accessToken: String): List<KnowledgePointItem> {
        val req = Request.Builder()
            .url("$baseUrl/api/v1/knowledge/chapters/$chapterCode/points").get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        return client.newCall(req).execute().use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw AuthApiException(it.code, runCatching { json.decodeFromString<ApiErrorBody>(text) }.getOrNull()?.message ?: "请求失败（${it.code}）")
            json.decodeFromString<KnowledgePointList>(text).items
        }
    }

    /**
     * 按知识点 [kp]、可选题型 [qtype] 和难度 [difficulty] 拉取练习题；
     * [exclude] 中最多前 200 个题目 id 会作为 exclude 参数传给服务器。
     */
    fun practiceQuestions(
        kp: String,
        qtype: String?,
        difficulty: Int,
        exclude: List<Long>,
        accessToken: String,
        count: Int = 5,
    ): List<VariantQuestion> {
        // Query values are added through HttpUrl's builder, which percent-encodes them.
        val url = "$baseUrl/api/v1/practice/questions".toHttpUrl().newBuilder().apply {
            addQueryParameter("kp", kp)
            addQueryParameter("difficulty", difficulty.toString())
            addQueryParameter("count", count.toString())
            // A null qtype omits the parameter altogether.
            if (qtype != null) addQueryParameter("qtype", qtype)
            // Each id becomes its own repeated parameter. For example, exclude [7, 9] gives
            // exclude=7&exclude=9, and only the first 200 ids are sent.
            for (id in exclude.take(200)) addQueryParameter("exclude", id.toString())
        }.build()
        val req = Request.Builder()
            .url(url).get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        return client.newCall(req).execute().use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw AuthApiException(it.code, runCatching {
                json.decodeFromString<ApiErrorBody>(text)
            }.getOrNull()?.message ?: "请求失败（${it.code}）")
            json.decodeFromString<PracticeQuestionList>(text).items
        }
    }

    /**
     * 没有合适题目时，向服务器提交一条出题需求。
     */
    fun requestQuestions(
        kp: String,
        qtype: String?,
        difficulty: Int,
        accessToken: String,
    ): QuestionRequestResult {
        // qtype may be null here and goes into the body as the model serializes it.
        val body = QuestionRequestBody(kp = kp, qtype = qtype, difficulty = difficulty)
        val req = Request.Builder()
            .url("$baseUrl/api/v1/practice/question-requests")
            .post(json.encodeToString(body).toRequestBody(JSON))
            .header("Authorization", "Bearer $accessToken")
            .build()
        return client.newCall(req).execute().use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw AuthApiException(it.code, runCatching {
                json.decodeFromString<ApiErrorBody>(text)
            }.getOrNull()?.message ?: "请求失败（${it.code}）")
            json.decodeFromString<QuestionRequestResult>(text)
        }
    }

    // Shares the endpoint with createTopicPath; only the body type tells the two apart.
    fun createChapterPath(chapterId: String, accessToken: String): LearningPathView =
        post("/api/v1/learning-paths", CreatePathRequest(chapterId = chapterId), accessToken)

    fun previewTopic(text: String, accessToken: String): TopicResolution =
        post("/api/v1/learning-paths/topic-preview", TopicPreviewRequest(text), accessToken)

    // The candidate's chapterCode is sent as chapterId, together with its kpCodes.
    fun createTopicPath(c: TopicCandidate, accessToken: String): LearningPathView =
        post(
            "/api/v1/learning-paths",
            CreateTopicPathRequest(chapterId = c.chapterCode, kpCodes = c.kpCodes),
            accessToken,
        )

    fun getPath(pathId: Long, accessToken: String): LearningPathView =
        get("/api/v1/learning-paths/$pathId", accessToken)

    fun openItem(pathId: Long, itemId: Long, accessToken: String): LearningItemDetail =
        get("/api/v1/learning-paths/$pathId/items/$itemId", accessToken)

    fun completeItem(pathId: Long, itemId: Long, accessToken: String): CompleteResult {
        // The completion endpoint takes an empty JSON object as its body.
        val req = Request.Builder()
            .url("$baseUrl/api/v1/learning-paths/$pathId/items/$itemId/complete")
            .post("{}".toRequestBody(JSON))
            .header("Authorization", "Bearer $accessToken")
            .build()
        return execute(req)
    }

    // Req and Res are reified so the serializers for the body and the response are resolved at
    // each call site; that is why the function is inline.
    private inline fun <reified Req, reified Res> post(path: String, body: Req, token: String): Res {
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(json.encodeToString(body).toRequestBody(JSON))
            .header("Authorization", "Bearer $token")
            .build()
        return execute(req)
    }

    private inline fun <reified Res> get(path: String, token: String): Res {
        val req = Request.Builder()
            .url("$baseUrl$path").get()
            .header("Authorization", "Bearer $token")
            .build()
        return execute(req)
    }

    // Runs on the calling thread, and use closes the response. Network failures surface as
    // exceptions from execute(), non-2xx statuses as AuthApiException, and malformed success
    // bodies as serialization exceptions.
    private inline fun <reified Res> execute(req: Request): Res =
        client.newCall(req).execute().use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw AuthApiException(it.code, runCatching {
                json.decodeFromString<ApiErrorBody>(text)
            }.getOrNull()?.message ?: "请求失败（${it.code}）")
            json.decodeFromString<Res>(text)
        }

    companion object {
        /**
         * The content type for every POST body in this class.
         */
        private val JSON = "application/json".toMediaType()
    }
}
