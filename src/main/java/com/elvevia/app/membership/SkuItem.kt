/*
 * Serializable SKU entry whose sku_id and period_days keys map to camelCase properties.
 */
package com.elvevia.app.membership

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SkuItem(
    @SerialName("sku_id")    val skuId: String,
    val tier:                String,
    val name:                String,
    val price:               String,
    @SerialName("period_days") val periodDays: Int? = null,
)
