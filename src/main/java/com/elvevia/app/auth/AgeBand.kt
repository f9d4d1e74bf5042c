package com.elvevia.app.auth

import androidx.compose.ui.graphics.Color

// 年龄分级：标题、说明、色调、是否未成年
internal data class AgeBand(val title: String, val detail: String, val tint: Color, val minor: Boolean)
