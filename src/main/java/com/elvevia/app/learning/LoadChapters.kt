/*
 * Fetches the chapter list from LearningApi for the given token.
 */
package com.elvevia.app.learning

internal fun loadChapters(api: LearningApi, token: String): List<ChapterItem> = api.chapters(token)
