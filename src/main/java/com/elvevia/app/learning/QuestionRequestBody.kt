package com.elvevia.app.learning

import kotlinx.serialization.Serializable

/** "请求出题"的 body. */
@Serializable
data class QuestionRequestBody(
    val kp: String,
    val qtype: String? = null,
    val difficulty: Int,
)
