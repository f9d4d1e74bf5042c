package com.elvevia.app.auth

import kotlinx.serialization.Serializable

/**
 * Serialized wrapper whose items field holds the list; private, so only this file uses it.
 */
@Serializable
private data class CatalogPoints(val items: List<CatalogPoint>)
