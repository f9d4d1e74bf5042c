/*
 * Serializable record pairing a chapter's code and name with an integer grade.
 */
package com.elvevia.app.auth

import kotlinx.serialization.Serializable

@Serializable
data class CatalogChapter(
    val code: String,
    val grade: Int,
    val name: String,
)
