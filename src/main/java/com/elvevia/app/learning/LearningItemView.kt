package com.elvevia.app.learning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 单个学习路径项（对应一个知识点），按 list_order 排序。
 */
@Serializable
data class LearningItemView(
    @SerialName("item_id") val itemId: Long,
    @SerialName("list_order") val listOrder: Int,
    @SerialName("kp_code") val kpCode: String,
    @SerialName("kp_name") val kpName: String,
    val state: String,
    val openable: Boolean,
    val progress: Int? = null,
)
