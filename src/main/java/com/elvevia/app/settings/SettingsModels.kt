/*
 * Serializable settings section model, plus a lenient JSON-to-boolean helper.
 */
package com.elvevia.app.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Objects, arrays and non-boolean primitives all give null instead of throwing.
 */
internal fun JsonElement.asBooleanOrNull(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull

/** 设置页的一组行；title 为空时不显示分组标题。 */
@Serializable
data class SettingsSection(val id: String, val title: String? = null, val items: List<SettingsItem> = emptyList())
