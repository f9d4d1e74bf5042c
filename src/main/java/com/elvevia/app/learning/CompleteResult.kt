/*
 * Holds a completion result decoded from snake_case JSON keys via kotlinx.serialization; every
 * field is required, since none has a default.
 */
package com.elvevia.app.learning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompleteResult(
    @SerialName("item_id") val itemId: Long,
    val state: String,
    @SerialName("unlocked_order") val unlockedOrder: Int,
    @SerialName("path_status") val pathStatus: String,
)
