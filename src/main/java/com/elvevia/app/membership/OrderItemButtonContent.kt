/*
 * Shows an update text button only for orders whose state is Created or Paying. Pressing it runs
 * an OrderUpdateAction, which refreshes the order and writes into the shared orders and error
 * states.
 */
package com.elvevia.app.membership

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class OrderItemButtonContent(
    private val item: OrderItem,
    private val accessToken: String?,
    private val scope: CoroutineScope,
    private val api: MembershipApi,
    private val ordersState: MutableState<List<OrderItem>>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        if (item.state in setOf("Created", "Paying")) {
            // Remembered so the same click handler is reused across recompositions until the
            // token, scope, api or item changes.
            val onClick = remember(accessToken, scope, api, item) {
                OrderUpdateAction(accessToken, scope, api, item, ordersState, errorState)
            }
            TextButton(onClick = onClick) { Text("更新") }
        }
    }
}
