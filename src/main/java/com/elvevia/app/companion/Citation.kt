package com.elvevia.app.companion

/** 一条引用摘录。 */
data class Citation(
    val index: Int,
    val source: String,
    val title: String,
    val snippet: String,
)
