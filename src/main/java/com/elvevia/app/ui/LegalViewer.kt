package com.elvevia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object LegalViewer {
    /**
     * Compose state, so readers recompose on open and close; only this object assigns it.
     */
    var page: Page? by mutableStateOf(null)
        private set

    data class Page(val title: String, val url: String)

    fun open(url: String, title: String = titleFor(url)) {
        page = Page(title, url)
    }

    fun close() {
        page = null
    }

    /**
     * Checked in order, so a URL containing both "privacy" and "terms" gets the privacy title.
     */
    fun titleFor(url: String): String =
        when {
            "privacy" in url -> "隐私政策"
            "terms" in url -> "用户协议"
            "children" in url -> "儿童个人信息保护规则"
            else -> "启航"
        }

    internal fun isLegalPage(url: String): Boolean {
        return url.startsWith("https://www.studyhub.example/legal/")
    }
}
