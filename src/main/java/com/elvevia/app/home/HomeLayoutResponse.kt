/*
 * Pairs a layout with optional user overrides, read from the JSON key user_overrides, defaulting
 * to null.
 */
package com.elvevia.app.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeLayoutResponse(
    val layout: HomeLayoutDocument,
    @SerialName("user_overrides") val userOverrides: UserOverrides? = null,
)
