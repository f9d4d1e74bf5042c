package com.elvevia.app.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Parameters come draftHidden first, then draftVisible, and the row has no supporting text.
 */
@Composable
internal fun ListItemContentAlt(
    scope: LazyItemScope,
    i: Int,
    items: List<HomeGridCard>,
    draftHidden: MutableState<Boolean>,
    draftVisible: MutableState<Boolean>
) {
    // i must index into items, or this throws.
    val card = items[i]
    ListItem(
        headlineContent = { ListItemHeadlineAlt(card) },
        trailingContent = { ListItemTrailingAlt(i, card, draftHidden, draftVisible) },
    )
    HorizontalDivider()
}
