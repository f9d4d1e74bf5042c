/*
 * Builds a click handler that makes this item's card the pending confirmation.
 */
package com.elvevia.app.companion

import androidx.compose.runtime.MutableState

internal fun ConfirmAction(
    item: ChatItem.Confirm,
    pendingConfirm: MutableState<CompanionEvent.Confirm?>,
): () -> Unit = { pendingConfirm.value = item.card }
