package com.elvevia.app.home

import kotlinx.serialization.Serializable

/**
 * 用户偏好：自定义顺序 / 隐藏按钮 / 尺寸。
 *
 * 字段均可为 null，缺省为 null。
 *
 * 字段定义：
 *   - [order] code 顺序列表
 *   - [hidden] 被隐藏的 code 列表
 *   - [sizes] 自定义 size 覆盖（key=code → size）
 */
@Serializable
public data class UserOverrides(
  val order: List<String>? = null,
  val hidden: List<String>? = null,
  val sizes: Map<String, String>? = null,
)
