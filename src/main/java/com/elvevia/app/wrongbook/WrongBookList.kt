package com.elvevia.app.wrongbook

import kotlinx.serialization.Serializable

/** 错题列表 API 返回 envelope {"items":[...]} */
@Serializable
data class WrongBookList(val items: List<WrongItem> = emptyList())
