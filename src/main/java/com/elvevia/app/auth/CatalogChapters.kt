/*
 * Serializable wrapper holding a list of chapters under the single field items.
 */
package com.elvevia.app.auth

import kotlinx.serialization.Serializable

@Serializable
data class CatalogChapters(val items: List<CatalogChapter>)
