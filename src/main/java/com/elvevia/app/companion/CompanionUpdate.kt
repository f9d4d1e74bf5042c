package com.elvevia.app.companion

/**
 * PUT /api/v1/me/companion 请求体。两字段均可选。
 */
@kotlinx.serialization.Serializable
internal data class CompanionUpdate(
    val persona: String? = null,
    val name: String? = null,
)
