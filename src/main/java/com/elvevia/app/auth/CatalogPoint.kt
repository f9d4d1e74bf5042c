/*
 * Serializable record whose only property is a point's name string.
 */
package com.elvevia.app.auth

import kotlinx.serialization.Serializable

@Serializable
data class CatalogPoint(val name: String)
