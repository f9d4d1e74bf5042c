@file:JvmName("CompanionSettingsApiKt")

package com.elvevia.app.companion

/** 伴学风格 / 人格（value, 显示名, 一句描述） */
val PERSONAS: List<Triple<String, String, String>> =
    listOf(
        Triple("cheerful", "活力伙伴", "语气活泼，多鼓励"),
        Triple("calm", "耐心伙伴", "一步一步慢慢讲"),
        Triple("strict", "督学伙伴", "简洁直接，督促按计划完成"),
    )
