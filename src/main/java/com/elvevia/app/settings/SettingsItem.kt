/*
 * Holds one settings entry as a serializable data record, where every field other than id, type
 * and title is optional.
 */
package com.elvevia.app.settings

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing id, type or title raises an error, and any optional field that is left
 * out becomes null.
 */
@Serializable
data class SettingsItem(
    val id: String,
    val type: String,
    val title: String,
    val subtitle: String? = null,
    val icon: String? = null,
    val minClient: String? = null,
    val route: String? = null,
    val key: String? = null,
    val default: Boolean? = null,
    val action: String? = null,
    val style: String? = null,
    val valueFrom: String? = null,
    val value: String? = null,
    val url: String? = null
)
