/*
 * Serializable membership entitlement holding a tier, an effective tier, an optional expiry and
 * quota usage.
 */
package com.elvevia.app.membership

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntitlementStatus(
    val tier: String,
    @SerialName("effective_tier") val effectiveTier: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    val quotas: Map<String, QuotaUsage> = emptyMap(),
)
