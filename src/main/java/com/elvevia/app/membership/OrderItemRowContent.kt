/*
 * Renders one order row in a lazy list. The item at the given index becomes a ListItem showing its
 * SKU, state label, short date, order number, quantity and amount, with an update button trailing
 * and a divider below. The shared states, scope and API are passed through to the button so that
 * its update can replace this order in the list.
 */
package com.elvevia.app.membership

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OrderItemRowContent(
    private val items: List<OrderItem>,
    private val accessToken: String?,
    private val scope: CoroutineScope,
    private val api: MembershipApi,
    private val ordersState: MutableState<List<OrderItem>>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The amount falls back from total to payable to selected price, and shows a placeholder
        // text when all three are null.
        ListItem(
            overlineContent = { Text("${item.skuName} · ${MembershipText.orderState(item.state)} · ${MembershipText.shortDate(item.createdAt)}") },
            headlineContent = { Text("订单 ${item.orderNo}") },
            supportingContent = {
                Text("数量：${item.quantity} · 金额：${item.totalAmount ?: item.payableAmount ?: item.selectedPriceAmount ?: "待核对"}")
            },
            trailingContent = {
                OrderItemButtonContent(item, accessToken, scope, api, ordersState, errorState).invoke()
            },
        )
        HorizontalDivider()
    }
}
