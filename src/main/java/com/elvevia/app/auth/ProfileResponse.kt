/*
 * Serializable pair of a status string and an age band, the age band mapped to the key age_band.
 */
package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val status: String,
    @SerialName("age_band") val ageBand: String,
)
