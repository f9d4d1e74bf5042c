/*
 * Serializable wrapper around a list of knowledge point items; if the items field is absent when
 * decoding, it becomes an empty list.
 */
package com.elvevia.app.learning

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgePointList(
    val items: List<KnowledgePointItem> = emptyList(),
)
