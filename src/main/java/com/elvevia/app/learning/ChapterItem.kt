package com.elvevia.app.learning

import kotlinx.serialization.Serializable

/** 章节项 */
@Serializable
data class ChapterItem(
    val code: String,
    val subject: String,
    val stage: String,
    val grade: Int,
    val name: String,
)
