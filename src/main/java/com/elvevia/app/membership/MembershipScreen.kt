/*
 * Two Compose screens for buying a membership and listing orders. MembershipScreen loads
 * entitlement status and SKUs on the IO dispatcher whenever the token or reloadTick changes. Its
 * buy function starts a payment on the screen's coroutine scope, turns the order status into a
 * dialog message, and bumps reloadTick so the lists reload. OrdersScreen loads orders once per
 * token and passes its order and error state holders to each row's content. Neither screen loads
 * anything while the token is null.
 */
package com.elvevia.app.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembershipScreen(
    accessToken: String?,
    onBack: () -> Unit,
    onOpenOrders: () -> Unit,
    modifier: Modifier = Modifier,
    api: MembershipApi = remember { MembershipApi() },
    launcher: PaymentLauncher = remember { PaymentLauncher.Default },
) {
    var status by remember { mutableStateOf<EntitlementStatus?>(null) }
    var skus by remember { mutableStateOf<List<SkuItem>>(emptyList()) }
    // The channel is read when a purchase starts and is changed only by PaymentChannelPicker.
    var channel by remember { mutableStateOf("wechat") }
    // Holds the skuId of the purchase in flight, so only the matching SkuRow shows as buying; it
    // is null when idle.
    var buying by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Acts as a LaunchedEffect key, so each increment restarts the status and SKU load.
    var reloadTick by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    fun buy(sku: SkuItem) {
        // Without a token, buy does nothing and no buying state is set.
        val token = accessToken ?: return
        scope.launch {
            // Set before the IO work starts so the row shows progress while startPayment runs.
            buying = sku.skuId
            runCatching {
                withContext(Dispatchers.IO) {
                    startPayment(api, token, sku, launcher, channel)
                }
            }.onSuccess { (orderStatus, _) ->
                message = when (orderStatus) {
                    "Paid" -> "开通成功，会员权益几秒内生效。"
                    "Closed", "Failed" -> "支付未完成，订单已关闭。"
                    else -> "支付处理中，请稍后在「我的订单」查看。"
                }
                // Reload entitlements and SKUs after a purchase attempt
                reloadTick += 1
            }.onFailure { message = it.message }
            // Cleared after both success and failure. A failure whose message is null leaves
            // message null, so no dialog appears.
            buying = null
        }
    }

    // A change to either key cancels the running load and starts a new one.
    LaunchedEffect(accessToken, reloadTick) {
        if (accessToken == null) return@LaunchedEffect
        // The rethrow keeps a cancellation caused by a key change from showing up as an error
        // dialog.
        runCatching {
            withContext(Dispatchers.IO) { loadStatusAndSkus(api, accessToken) }
        }.onSuccess { (s, list) ->
            status = s
            skus = list
        }.onFailure { if (it is CancellationException) throw it; message = it.message }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { membershipTitle() },
                navigationIcon = { membershipBackIcon(onBack) },
                actions = { ordersAction(onOpenOrders) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { membershipHeader() }
            // While status is null, a placeholder replaces the card, footer and quota rows.
            status?.let { s ->
                item { entitlementCard(s) }
                item { entitlementFooter() }
                // Quotas are sorted by bucket, and bucket doubles as the item key, so each bucket
                // must be unique.
                items(s.quotas.values.sortedBy { it.bucket }, key = { it.bucket }) { q ->
                    QuotaRow(q)
                }
            } ?: item { noEntitlementPlaceholder() }
            item { quotaFooter() }
            item { skuListHeader() }
            item { PaymentChannelPicker(channel) { channel = it } }
            // skuId is the item key, so duplicate SKU ids would break the list.
            items(skus, key = { it.skuId }) { sku ->
                SkuRow(sku, buying = buying == sku.skuId, onBuy = { buy(sku) })
            }
            item { membershipNotes() }
        }
    }

    // The dialog stays up while message is non-null; both dismiss paths clear it.
    message?.let { msg ->
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }) { dismissLabel() } },
            text = { Text(msg) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(
    accessToken: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    api: MembershipApi = remember { MembershipApi() },
) {
    // The State object is kept alongside the delegate so row content can read and replace the
    // list.
    val ordersState = remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    var orders by ordersState
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()

    LaunchedEffect(accessToken) {
        // With no token the spinner stops at once and the empty placeholder shows.
        if (accessToken == null) { loading = false; return@LaunchedEffect }
        runCatching {
            withContext(Dispatchers.IO) { loadOrders(api, accessToken) }
        }.onSuccess { orders = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        // Runs after both success and failure, so the spinner always ends once the load finishes.
        loading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { ordersTitle() },
                navigationIcon = { membershipBackIcon(onBack) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
        ) {
            error?.let { msg -> item { errorMessage(msg) } }
            if (loading) item { loadingPlaceholder() }
            // The empty placeholder needs loading to be false, so it also appears below an error.
            if (!loading && orders.isEmpty()) item { emptyOrdersPlaceholder() }
            // Rows are built by index with orderNo as the key. The content function is called with
            // the LazyItemScope and the index.
            items(orders.size, key = { orders[it].orderNo }) { index ->
                OrderItemRowContent(orders, accessToken, scope, api, ordersState, errorState)(this, index)
            }
        }
    }
}
