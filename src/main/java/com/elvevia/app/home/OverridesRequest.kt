/*
 * Pairs a revision number with user overrides in one serializable payload.
 */
package com.elvevia.app.home

import kotlinx.serialization.Serializable

@Serializable
data class OverridesRequest(
    val revision: Int,
    val overrides: UserOverrides,
)
