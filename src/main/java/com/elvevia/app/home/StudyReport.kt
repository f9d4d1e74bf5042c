package com.elvevia.app.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 学习效果报告。 */
@Serializable
data class StudyReport(
    @SerialName("window_days") val windowDays: Int,
    @SerialName("min_attempts") val minAttempts: Int,
    val week: ReportWeek,
    val days: List<ReportDay>,
    val chapters: List<ReportChapter>,
    @SerialName("weak_points") val weakPoints: List<ReportKp>,
)
