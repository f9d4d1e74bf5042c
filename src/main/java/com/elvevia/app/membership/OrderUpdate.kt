/*
 * Fetches a refreshed order on the IO dispatcher and swaps it into the orders list, or stores the
 * failure message as the error.
 */
package com.elvevia.app.membership

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateOrder(
    api: MembershipApi,
    accessToken: String,
    item: OrderItem,
    ordersState: MutableState<List<OrderItem>>,
    errorState: MutableState<String?>,
) {
    // On success, matching is by order number, so every entry with that number is replaced and the
    // list keeps its order.
    runCatching {
        withContext(Dispatchers.IO) {
            updateOrderOnIo(api, accessToken, item)
        }
    }.onSuccess { updated ->
        ordersState.value = ordersState.value.map { if (it.orderNo == updated.orderNo) updated else it }
    }.onFailure { error -> errorState.value = error.message }
}
