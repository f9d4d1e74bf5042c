package com.elvevia.app.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 站内信：kind 决定分类与样式（[styleOf]），read 为已读状态。 */
@Serializable
data class InboxMessage(
    val id: Long,
    val kind: String,
    val title: String = "",
    val body: String = "",
    val read: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)
