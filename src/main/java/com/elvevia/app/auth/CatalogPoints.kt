package com.elvevia.app.auth

import kotlinx.serialization.Serializable

/**
 * Serialized wrapper whose items field holds the list; internal to the module.
 */
@Serializable
internal data class CatalogPoints(val items: List<CatalogPoint>)
