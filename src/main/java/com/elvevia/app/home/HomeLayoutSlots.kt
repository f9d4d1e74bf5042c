package com.elvevia.app.home

import kotlinx.serialization.Serializable

/** 布局槽位 */
@Serializable
data class HomeLayoutSlots(
    val companion: HomeCompanionSlot? = null,
    val grid: List<HomeGridCard> = emptyList(),
)
