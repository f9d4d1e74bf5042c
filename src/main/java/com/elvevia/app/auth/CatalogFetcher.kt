/*
 * Loads the guest catalog on the IO dispatcher: the chapter list, then each chapter's points,
 * pairing chapters with point names; catalogBlock wraps this as a coroutine block.
 */
package com.elvevia.app.auth

import com.elvevia.app.session.Http
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request

/** Block that loads the catalog chapters with their points from [baseUrl]. */
internal fun catalogBlock(baseUrl: String): suspend CoroutineScope.() -> List<Pair<CatalogChapter, List<String>>> =
    { fetchCatalog(baseUrl) }

/**
 * Unknown JSON fields are ignored, so extra server keys don't break decoding.
 */
private val catalogJson = Json { ignoreUnknownKeys = true }

/** 游客目录：章节及其知识点名，无需登录。 */
internal suspend fun fetchCatalog(baseUrl: String): List<Pair<CatalogChapter, List<String>>> = withContext(Dispatchers.IO) {
    fun get(path: String): String = Http.client.newCall(Request.Builder().url(baseUrl + path).build()).execute().use {
        // Any non-success status aborts the whole catalog load.
        if (!it.isSuccessful) throw IllegalStateException("请求失败（${it.code}）")
        it.body!!.string()
    }
    // Calls run one after another: 3 chapters cost 4 requests.
    catalogJson.decodeFromString<CatalogChapters>(get("/api/v1/guest/chapters")).items.map { ch ->
        ch to catalogJson.decodeFromString<CatalogPoints>(get("/api/v1/guest/chapters/${ch.code}/points")).items.map { it.name }
    }
}
