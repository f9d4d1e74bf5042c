package com.elvevia.app.home

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 主页"学伴"槽位 schema —— `{ type, props }`。
 * props 按 type 变化（Map 开放式）。
 */
@Serializable
data class HomeCompanionSlot(
    /** 学伴类型 */
    val type: String,
    /** 类型强相关的子属性（开放式，由各 type 自行读取） */
    val props: Map<String, JsonElement>? = null,
)
