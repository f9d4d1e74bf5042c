/*
 * Renders one row of the hidden-cards list while editing: the card title in the secondary colour,
 * an eye button, and a divider below. The button moves the card out of the hidden draft and back
 * into the visible draft. The row changes only the two draft states passed in.
 */
package com.elvevia.app.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Parameters come draftHidden first, then draftVisible, and the row has no supporting text.
 */
@Composable
internal fun HiddenListItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<HomeGridCard>,
    draftHidden: MutableState<List<HomeGridCard>>,
    draftVisible: MutableState<List<HomeGridCard>>
) {
    // i must index into items, or this throws.
    val card = items[i]
    ListItem(
        headlineContent = { HiddenListItemHeadline(card) },
        trailingContent = { HiddenListItemTrailing(i, card, draftHidden, draftVisible) },
    )
    HorizontalDivider()
}

@Composable
internal fun HiddenListItemHeadline(card: HomeGridCard) {
    Text(card.title, color = MaterialTheme.colorScheme.secondary)
}

/** 显示：从隐藏草稿移回可见草稿末尾。 */
@Composable
internal fun HiddenListItemTrailing(
    i: Int,
    card: HomeGridCard,
    draftHidden: MutableState<List<HomeGridCard>>,
    draftVisible: MutableState<List<HomeGridCard>>,
) {
    // Removal goes by position i, not by equality, so two equal cards in the hidden draft are kept
    // apart. The card is appended, so it lands at the end of the visible order. For example, with
    // hidden [A, B, C] and i = 1, hidden becomes [A, C] and B follows the last visible card.
    IconButton(onClick = {
        draftHidden.value = draftHidden.value.filterIndexed { j, _ -> j != i }
        draftVisible.value = draftVisible.value + card
    }) { Icon(Icons.Filled.Visibility, contentDescription = "显示") }
}
