package com.elvevia.app.membership

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single order entry. */
@Serializable
data class OrderItem(
    @SerialName("order_no") val orderNo: String,
    @SerialName("sku_id") val skuId: String,
    @SerialName("sku_name") val skuName: String,
    val amount: String,
    val channel: String,
    val state: String,
    @SerialName("created_at") val createdAt: String? = null,
    val quantity: Int = 1,
    @SerialName("total_amount") val totalAmount: String? = null,
    @SerialName("payable_amount") val payableAmount: String? = null,
    @SerialName("selected_price_amount") val selectedPriceAmount: String? = null,
)
