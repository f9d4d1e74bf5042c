package com.elvevia.app.inbox

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; actionTitle and target both default to null.
 */
private data class KindStyle(
    val icon: ImageVector,
    val color: Color,
    val label: String,
    val category: InboxCategory,
    /** 可选的跳转按钮标题 */
    val actionTitle: String? = null,
    /** actionTitle 对应的跳转 target */
    val target: String? = null,
)
