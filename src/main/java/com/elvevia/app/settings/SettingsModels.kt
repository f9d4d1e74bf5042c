package com.elvevia.app.settings

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Yields null rather than throwing for objects, arrays, JsonNull and primitives whose content
 * doesn't read as a boolean.
 */
internal fun JsonElement.asBooleanOrNull(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
