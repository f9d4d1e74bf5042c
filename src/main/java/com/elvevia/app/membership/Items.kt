package com.elvevia.app.membership

import kotlinx.serialization.Serializable

/** `{ items: [...] }` 列表响应（skus / orders）。 */
@Serializable
data class Items<T>(val items: List<T> = emptyList())
