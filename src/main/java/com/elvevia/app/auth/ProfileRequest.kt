/*
 * Serializable holder of one birth year-month string, read and written under the key
 * birth_year_month.
 */
package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileRequest(
    @SerialName("birth_year_month") val birthYearMonth: String,
)
