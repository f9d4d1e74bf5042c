/*
 * Holds which legal page is open as app-wide Compose state and draws it full-screen in a WebView.
 * Callers change that state through open and close. LegalViewerHost reads it and composes nothing
 * while it is null; otherwise it shows a title bar and the page, and both the close button and
 * system back clear the state. A main-frame load error shows a retry button that reloads the same
 * WebView.
 */
package com.elvevia.app.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.elvevia.app.ui.theme.Brand

object LegalViewer {
    var page: Page? by mutableStateOf(null)
        private set

    data class Page(val title: String, val url: String)

    /**
     * With no title given, it is derived from the URL, e.g. Brand.PRIVACY_URL hits the first
     * branch of titleFor. Because Page is a data class compared by value, opening an equal page
     * again changes nothing.
     */
    fun open(url: String, title: String = titleFor(url)) {
        page = Page(title, url)
    }

    fun close() {
        page = null
    }

    /**
     * Substrings match anywhere in the URL and are checked in order, so a URL containing both
     * privacy and terms gets the first title; anything unmatched gets the fallback.
     */
    fun titleFor(url: String): String =
        when {
            "privacy" in url -> "隐私政策"
            "terms" in url -> "用户协议"
            "children" in url -> "儿童个人信息保护规则"
            else -> "启航"
        }

    /**
     * The prefix match is case-sensitive and covers the scheme, host and path exactly.
     */
    internal fun isLegalPage(url: String): Boolean {
        return url.startsWith("https://www.studyhub.example/legal/")
    }
}

/** Shows [LegalViewer.page] over everything: its title, the page in a WebView, close, and retry after a load error. */
@Composable
fun LegalViewerHost() {
    // Returning early also leaves out the BackHandler, so back presses go to the usual handlers
    // while no page is open.
    val page = LegalViewer.page ?: return
    // Keyed on page, so a different page starts with failed cleared and no view held.
    var failed by remember(page) { mutableStateOf(false) }
    var view by remember(page) { mutableStateOf<WebView?>(null) }
    BackHandler { LegalViewer.close() }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.statusBarsPadding()) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(page.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // The flag is cleared before the reload; if the reload fails again,
                // onReceivedError sets it back and the button reappears.
                if (failed) TextButton(onClick = { failed = false; view?.reload() }, content = retryButtonText)
                TextButton(onClick = { LegalViewer.close() }, content = closeButtonText)
            }
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        webViewClient = object : WebViewClient() {
                            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                                // Only main-frame failures count; failed images or scripts leave
                                // the page shown without a retry button.
                                if (req.isForMainFrame) failed = true
                            }
                        }
                        loadUrl(page.url)
                        // The WebView is kept so the retry button, outside this factory, can call
                        // reload on it.
                        view = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Built once at top level as RowScope content for TextButton, like the retry text below.
 */
internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭", color = Brand.teal)
}

internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "重试", color = Brand.teal)
}
