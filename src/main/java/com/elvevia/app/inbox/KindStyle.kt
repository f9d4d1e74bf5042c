package com.elvevia.app.inbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.elvevia.app.ui.theme.Brand

/**
 * actionTitle and target both default to null.
 */
internal data class KindStyle(
    val icon: ImageVector,
    val color: Color,
    val label: String,
    val category: InboxCategory,
    /** 可选的跳转按钮标题 */
    val actionTitle: String? = null,
    /** actionTitle 对应的跳转 target */
    val target: String? = null,
)

/** kind → 图标、颜色、标签、分类；target 为 native/ 路由或首页工具 key。未知 kind 归入系统通知。 */
internal fun styleOf(kind: String): KindStyle = when (kind) {
    "lesson_unlocked" -> KindStyle(Icons.Filled.School, Brand.teal, "课程解锁", InboxCategory.Study)
    "study_reminder" -> KindStyle(Icons.Filled.School, Brand.teal, "学习提醒", InboxCategory.Study, "学习计划", "plan")
    "questions_ready" -> KindStyle(Icons.Filled.Quiz, Color(0xFF8B5CF6), "题目就绪", InboxCategory.Practice, "去练习", "bank")
    "wrong_review" -> KindStyle(Icons.Filled.Bookmark, Color(0xFFF08C2E), "错题复习", InboxCategory.Practice, "去错题本", "native/wrong-book")
    "activity" -> KindStyle(Icons.Filled.Celebration, Brand.gold, "活动", InboxCategory.Activity)
    "order" -> KindStyle(Icons.Filled.ShoppingCart, Brand.navy, "订单", InboxCategory.System, "查看订单", "native/orders")
    "membership" -> KindStyle(Icons.Filled.WorkspacePremium, Brand.gold, "会员", InboxCategory.System, "会员中心", "native/membership")
    else -> KindStyle(Icons.Filled.Notifications, Brand.navy, "通知", InboxCategory.System)
}
