/*
 * Serializable stats record mapping snake_case JSON keys onto Kotlin properties.
 */
package com.elvevia.app.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing correct_rate decodes as null and a missing open_wrong as 0.
 */
@Serializable
data class ReportKp(
    @SerialName("kp_code") val kpCode: String,
    @SerialName("kp_name") val kpName: String,
    val attempts: Int, val correct: Int,
    @SerialName("correct_rate")   val correctRate: Int? = null,
    @SerialName("open_wrong") val openWrong: Int = 0,
    val level: String,
)
