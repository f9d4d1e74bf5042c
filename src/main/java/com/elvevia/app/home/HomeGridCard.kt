package com.elvevia.app.home

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 主页"网格卡"槽位 schema。
 *
 * 每条挂 id/type/size/props，props 是开放式 Map，内带该卡自有属性。
 */
@Serializable
data class HomeGridCard(
    val id: String,
    val type: String,
    val size: String,
    /** 该卡要求的最低客户端版本 */
    val minClient: String? = null,
    /** 该卡自身 props（开放式） */
    val props: Map<String, JsonElement>? = null,
) {
    /** props.title，缺失退 type 本身 */
    val title: String
        get() = (props?.get("title") as? JsonPrimitive)
            ?.contentOrNull
            ?: type
}
