package com.elvevia.app.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Code and name are read from snake_case keys.
 */
@Serializable
data class ReportChapter(
    @SerialName("chapter_code") val chapterCode: String,
    @SerialName("chapter_name") val chapterName: String,
    val kps: List<ReportKp>,
)
