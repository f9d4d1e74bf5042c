/*
 * Maps server codes for tiers, usage buckets and order states to Chinese labels; any code not
 * listed is returned unchanged.
 */
package com.elvevia.app.membership

/**
 * 等级 / 用量分桶 / 订单状态 → 中文。
 */
object MembershipText {
    fun tierName(tier: String) = when (tier) {
        "L1" -> "免费版"
        "L2" -> "七天体验卡"
        "L3" -> "学习会员"
        "L4" -> "进阶会员"
        else -> tier
    }

    fun bucketName(bucket: String) = when (bucket) {
        "companion" -> "伙伴对话"
        "companion_primary" -> "深度讲解"
        "qa" -> "答疑"
        "photo" -> "拍照识题"
        "video_gen" -> "生成讲解视频"
        else -> bucket
    }

    /**
     * Paying and Verifying both map to "支付中", so the label alone cannot tell them apart.
     */
    fun orderState(state: String) = when (state) {
        "Created" -> "待支付"
        "Paying", "Verifying" -> "支付中"
        "Paid" -> "已支付"
        "Failed" -> "失败"
        "Closed" -> "已关闭"
        "Refunding" -> "退款中"
        "Refunded" -> "已退款"
        else -> state
    }

    /** ISO 时间取前 10 位（日期）；null → "—"。 */
    fun shortDate(iso: String?): String = iso?.take(10) ?: "—"
}
