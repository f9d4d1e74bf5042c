/*
 * Holds a plan's current step; absent keys decode to order 0 and null kpName.
 */
package com.elvevia.app.companion

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlanCurrent(
    val order: Int = 0,
    @SerialName("kp_name") val kpName: String? = null
)
