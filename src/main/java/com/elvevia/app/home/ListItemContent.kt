/*
 * Draws one row of the layout editor: the card's title, its type and size, and buttons that
 * reorder the visible draft or move the card into the hidden draft. The index i reads the card
 * from items and also edits draftVisible.value, so both lists are expected to be in the same
 * order. Each edit assigns a new list to the state, which is how Compose notices the change.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ListItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<HomeGridCard>,
    draftVisible: MutableState<List<HomeGridCard>>,
    draftHidden: MutableState<List<HomeGridCard>>
) {
    val card = items[i]
    // Both draft states go to the trailing slot in visible, hidden order; HiddenListItemContent takes
    // them reversed.
    ListItem(
        headlineContent = { ListItemHeadline(card) },
        supportingContent = { ListItemSupporting(card) },
        trailingContent = { ListItemTrailing(i, card, draftVisible, draftHidden) },
    )
    HorizontalDivider()
}

@Composable
internal fun ListItemHeadline(card: HomeGridCard) {
    Text(card.title)
}

@Composable
internal fun ListItemSupporting(card: HomeGridCard) {
    Text("${card.type} · ${card.size}", color = MaterialTheme.colorScheme.secondary)
}

/** 上移 / 下移 / 隐藏（移入隐藏草稿）。 */
@Composable
internal fun ListItemTrailing(
    i: Int,
    card: HomeGridCard,
    draftVisible: MutableState<List<HomeGridCard>>,
    draftHidden: MutableState<List<HomeGridCard>>,
) {
    // With a single card last is 0, so both arrow buttons are disabled.
    val last = draftVisible.value.lastIndex
    Row {
        // Moves the card up one slot: for i = 2 in [A,B,C], removeAt(2) returns C and add(1, C)
        // gives [A,C,B]. The button is enabled only when i > 0, so i - 1 is always a valid index.
        IconButton(onClick = { draftVisible.value = draftVisible.value.toMutableList().apply { add(i - 1, removeAt(i)) } }, enabled = i > 0) {
            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "上移")
        }
        // Moves the card down one slot: for i = 0 in [A,B,C], removing A leaves [B,C] and add(1,
        // A) gives [B,A,C]. The i < last check keeps i + 1 within the shortened list.
        IconButton(onClick = { draftVisible.value = draftVisible.value.toMutableList().apply { add(i + 1, removeAt(i)) } }, enabled = i < last) {
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "下移")
        }
        // Drops index i from the visible draft and appends the card to the end of the hidden
        // draft.
        IconButton(onClick = {
            draftVisible.value = draftVisible.value.filterIndexed { j, _ -> j != i }
            draftHidden.value = draftHidden.value + card
        }) { Icon(Icons.Filled.VisibilityOff, contentDescription = "隐藏") }
    }
}
