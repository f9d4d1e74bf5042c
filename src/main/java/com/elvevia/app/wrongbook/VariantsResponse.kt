package com.elvevia.app.wrongbook

import kotlinx.serialization.Serializable

/** 变式题列表返回。 */
@Serializable
data class VariantsResponse(
    val items: List<VariantQuestion> = emptyList(),
    val insufficient: Boolean = false,
)
