package com.elvevia.app.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand

/** 分类胶囊条 */
internal class HomeInboxCategoryRow(
    private val unread: Int,
    private val messages: MutableState<List<InboxMessage>>,
    private val category: MutableState<InboxCategory>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one chip per InboxCategory entry, in declaration order. The row scrolls
            // horizontally when the chips overflow.
            InboxCategory.entries.forEach { c ->
                val count = if (c == InboxCategory.All) unread else {
                    messages.value.count { !it.read && styleOf(it.kind).category == c }
                }
                // Clicking writes the shared category state, so exactly one chip is highlighted at
                // a time.
                val selected = c == category.value
                // Clip comes before background and clickable so that the fill and the ripple both
                // stay inside the circle.
                Row(
                    Modifier
                        .clip(CircleShape)
                        .then(
                            if (selected) Modifier.background(Brand.buttonGradient)
                            else Modifier
                                .background(Color.White)
                                .border(1.dp, Brand.border, CircleShape),
                        )
                        .clickable { category.value = c }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label turns white on the gradient fill of the selected chip.
                    Text(
                        c.label,
                        color = if (selected) Color.White else Brand.navy,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The badge is left out at zero, so a category with no unread messages shows
                    // only its label.
                    if (count > 0) {
                        Text(
                            "$count",
                            Modifier
                                .clip(CircleShape)
                                .background(if (selected) Color.White.copy(alpha = 0.25f) else Color(0x1FE04F4F))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            color = if (selected) Color.White else Color(0xFFE04F4F),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
