package com.elvevia.app.auth

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlin.math.abs

// Scrolling wheel picker for birth-date values: snaps to the centered row and
// reports the centered value once scrolling has settled.
@Composable
internal fun BirthWheel(
    values: List<Int>,
    selected: Int,
    label: (Int) -> String,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // If selected is not in values, indexOf gives -1 and the wheel starts at the first value.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = values.indexOf(selected).coerceAtLeast(0))
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState, snapPosition = SnapPosition.Center)
    // Index into values of the row closest to the viewport center; the two leading spacer rows are skipped.
    val centeredInfo by remember(values) { derivedStateOf { val visibleInfo = listState.layoutInfo; val center = visibleInfo.viewportSize.height / 2; ((visibleInfo.visibleItemsInfo.minByOrNull { abs(it.offset + (it.size / 2) - center) }?.index ?: 2) - 2).coerceIn(0, values.lastIndex) } }
    // Keeps the long-running collector below on the latest callback and list without relaunching
    // it.
    val currentOnSelected by rememberUpdatedState(onSelected)
    val currentValues by rememberUpdatedState(values)
    val haptic = LocalHapticFeedback.current

    // Ticks once per change of the centered row, and once on first composition.
    LaunchedEffect(centeredInfo) { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }

    LaunchedEffect(listState) {
        // drop(1) skips the initial false emission, so onSelected runs only when a real scroll
        // ends. The callback and list are read through updated state, so this effect never
        // restarts.
        snapshotFlow { listState.isScrollInProgress }.drop(1).filter { !it }.collect { currentOnSelected(currentValues.getOrElse(centeredInfo) { currentValues.first() }) }
    }

    LaunchedEffect(selected, values) {
        val targetIndex = values.indexOf(selected)
        // Skipped while the user is scrolling, so an outside change of selected never fights a
        // drag. Also skipped when that value is already centered.
        if (targetIndex >= 0 && targetIndex != centeredInfo && !listState.isScrollInProgress) listState.animateScrollToItem(targetIndex)
    }

    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        flingBehavior = flingBehavior,
    ) {
        // Two padding rows of WHEEL_ROW let the first and last values reach the viewport center; with
        // every row WHEEL_ROW tall, first visible index i puts values[i] in the centre of the five rows.
        items(2) { Spacer(Modifier.height(WHEEL_ROW)) }
        // index here is the position in values, not the list position, so it compares directly
        // with centeredInfo.
        itemsIndexed(values) { index, value ->
            val distance = abs(index - centeredInfo)
            val selectedItem = distance == 0
            val nearItem = distance == 1
            // The centered row is 1.22x, its neighbours 1x and the rest 0.84x.
            val scale by animateFloatAsState(targetValue = when { selectedItem -> 1.22f; nearItem -> 1f; else -> 0.84f }, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow), label = "birth-wheel-scale")
            val rotation by animateFloatAsState(targetValue = when { selectedItem -> 0f; nearItem -> 0f; else -> 4f }, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow), label = "birth-wheel-rotation")
            val alpha by animateFloatAsState(targetValue = when { selectedItem -> 1f; nearItem -> 0.74f; else -> 0.36f }, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow), label = "birth-wheel-alpha")
            // The centered row uses the full onSurface color, and every other row is faded by
            // alpha.
            Text(text = label(value), modifier = Modifier.height(WHEEL_ROW).wrapContentHeight().graphicsLayer { scaleX = scale; scaleY = scale; rotationX = rotation; transformOrigin = TransformOrigin(0.5f, 0.5f) }, color = if (selectedItem) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = alpha), fontWeight = if (selectedItem) FontWeight.Black else FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
        }
        items(2) { Spacer(Modifier.height(WHEEL_ROW)) }
    }
}
