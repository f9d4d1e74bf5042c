package com.elvevia.app.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ListItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<HomeGridCard>,
    draftVisible: MutableState<Boolean>,
    draftHidden: MutableState<Boolean>
) {
    // i must index into items, or this throws.
    val card = items[i]
    // Both draft flags go to the trailing slot in visible, hidden order; ListItemContentAlt takes
    // them reversed.
    ListItem(
        headlineContent = { ListItemHeadline(card) },
        supportingContent = { ListItemSupporting(card) },
        trailingContent = { ListItemTrailing(i, card, draftVisible, draftHidden) },
    )
    HorizontalDivider()
}
