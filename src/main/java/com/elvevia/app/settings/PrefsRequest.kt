/*
 * Serializable request body holding boolean preference flags keyed by string.
 */
package com.elvevia.app.settings

import kotlinx.serialization.Serializable

@Serializable
data class PrefsRequest(val prefs: Map<String, Boolean>)
