/*
 * Pairs a page document with raw preference values by key; prefs defaults to empty.
 */
package com.elvevia.app.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SettingsPageResponse(
    val page: SettingsPageDocument,
    val prefs: Map<String, JsonElement> = emptyMap(),
)
