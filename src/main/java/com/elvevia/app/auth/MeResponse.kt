/*
 * Reads the user profile JSON, mapping its snake_case keys.
 */
package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    @SerialName("user_id") val userId: Long,
    @SerialName("tenant_id") val tenantId: Long,
    val status: String,
    @SerialName("birth_year_month") val birthYearMonth: String? = null,
) {
    /**
     * For example, "2015-04" gives birthYear 2015 and birthMonth 4. A missing value or a
     * non-numeric part gives null.
     */
    val birthYear: Int? get() = birthYearMonth?.substringBefore('-')?.toIntOrNull()
    val birthMonth: Int? get() = birthYearMonth?.substringAfter('-')?.toIntOrNull()
}
