/*
 * Serializable record of one quota bucket's limit, used amount and remaining count.
 */
package com.elvevia.app.membership

import kotlinx.serialization.Serializable

@Serializable
data class QuotaUsage(
    val bucket:    String,
    val limit:     Int,
    val used:      Int,
    val remaining: Int,
)
