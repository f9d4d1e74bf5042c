/*
 * Wraps the list response; a missing items field decodes as an empty list.
 */
package com.elvevia.app.privacy

import kotlinx.serialization.Serializable

@Serializable
internal data class MemoryList(val items: List<MemoryEntry> = emptyList())
