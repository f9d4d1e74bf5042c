package com.elvevia.app.learning

import kotlinx.serialization.Serializable

/** 章节列表 */
@Serializable
data class ChapterList(
    val items: List<ChapterItem> = emptyList(),
)
