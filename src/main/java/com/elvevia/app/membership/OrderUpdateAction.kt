/*
 * Click handler that starts an order update in the given coroutine scope. It does nothing when no
 * access token is present.
 */
package com.elvevia.app.membership

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrderUpdateAction(
    private val accessToken: String?,
    private val scope: CoroutineScope,
    private val api: MembershipApi,
    private val item: OrderItem,
    private val ordersState: MutableState<List<OrderItem>>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A null token returns before launching, so no request is made and no error is set.
        val token = accessToken ?: return
        scope.launch { updateOrder(api, token, item, ordersState, errorState) }
    }
}
