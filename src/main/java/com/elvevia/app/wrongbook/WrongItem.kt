package com.elvevia.app.wrongbook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 错题本条目。 */
@Serializable
data class WrongItem(
    @SerialName("wrong_item_id") val wrongItemId: Long,
    @SerialName("question_id") val questionId: Long? = null,
    @SerialName("kp_code") val kpCode: String,
    @SerialName("kp_name") val kpName: String,
    val state: String,
    /** 该 KP 当前连续答对次数。 */
    @SerialName("correct_streak") val correctStreak: Int = 0,
    /** 下一次复习时间，null 表示未安排。 */
    @SerialName("next_review_at") val nextReviewAt: String? = null,
    val due: Boolean = false,
    @SerialName("error_layers") val errorLayers: ErrorLayers? = null,
    /** 上次答错时的答案。 */
    @SerialName("my_answer") val myAnswer: String? = null,
    /** 题目快照。 */
    val question: QuestionSnapshot? = null,
)
