/*
 * Holds a serializable home-screen layout: identifying metadata, an optional theme pack and source
 * label, and slots holding a companion header plus a grid of cards whose props are JSON values.
 * The companion object builds a hard-coded layout with revision 0 and source "fallback".
 */
package com.elvevia.app.home

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * themePack and source default to null, so JSON lacking those keys still decodes; a missing
 * required field makes decoding fail.
 */
@Serializable
data class HomeLayoutDocument(
    val schemaVersion: String,
    val layoutId: String,
    val revision: Int,
    val themePack: String? = null,
    val source: String? = null,
    val slots: HomeLayoutSlots,
) {
    /**
     * Each call builds a new instance with schema "1.1" and two size "L" grid cards, inbox before
     * today's tasks.
     */
    companion object {
        /** 内置的默认首页布局 */
        fun bundledFallback(): HomeLayoutDocument = HomeLayoutDocument(
            schemaVersion = "1.1",
            layoutId = "home",
            revision = 0,
            themePack = "junior_default",
            source = "fallback",
            slots = HomeLayoutSlots(
                companion = HomeCompanionSlot(
                    type = "CompanionHeader",
                    props = mapOf("greeting" to JsonPrimitive("你好")),
                ),
                grid = listOf(
                    HomeGridCard(
                        id = "c_inbox",
                        type = "Inbox",
                        size = "L",
                        props = mapOf("title" to JsonPrimitive("学习通知")),
                    ),
                    HomeGridCard(
                        id = "c_today",
                        type = "TodayTasks",
                        size = "L",
                        props = mapOf("title" to JsonPrimitive("今日学习")),
                    ),
                ),
            ),
        )
    }
}
