/*
 * Maps one path entry to a PathNode. The node is current when its order equals the path's unlocked
 * order and its state is not "Completed", and last when it is at the path's final index.
 */
package com.elvevia.app.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.LearningPathItemContent(
    items: List<LearningItemView>,
    index: Int,
    p: LearningPathView,
    selectedItemId: MutableState<String?>,
) {
    val item = items[index]
    // The unlocked item is current unless it is already completed.
    val isCurrent = item.listOrder == p.unlockedOrder && item.state != "Completed"
    val isLast = index == p.items.lastIndex
    // Remembered per item, so recomposition keeps the same click handler.
    val onClick = remember(item) { selectPathItemAction(item, selectedItemId) }
    PathNode(item = item, isCurrent = isCurrent, isLast = isLast, onClick = onClick)
}
