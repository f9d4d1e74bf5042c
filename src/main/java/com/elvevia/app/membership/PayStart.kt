package com.elvevia.app.membership

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The result of starting a payment for an order. */
@Serializable
data class PayStart(
    @SerialName("order_no") val orderNo: String,
    val state: String,
    val channel: String,
    @SerialName("client_params") val clientParams: Map<String, JsonElement>? = null,
)
