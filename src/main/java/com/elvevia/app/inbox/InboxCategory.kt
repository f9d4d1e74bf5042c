package com.elvevia.app.inbox

/**
 * 站内信分类 Tab 枚举 —— 全部 / 学习 / 题库 / 活动 / 系统.
 *
 * label 为显示文案。
 */
internal enum class InboxCategory(public val label: String) {
  /**
   * Ordinals follow declaration order, so reordering entries changes ordinal values.
   */
  All(label = "全部"),
  Study(label = "学习"),
  Practice(label = "题库"),
  Activity(label = "活动"),
  System(label = "系统"),
}
