package com.elvevia.app.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID

// 会员中心 / 我的订单 的阻塞调用（调用方已在 IO 上）与页面小部件。

fun loadStatusAndSkus(api: MembershipApi, token: String): Pair<EntitlementStatus, List<SkuItem>> =
    api.entitlements(token) to api.skus(token)

/** 建单（新幂等键）→ 发起支付 → 交给 [launcher] → 返回订单当前状态与订单。 */
fun startPayment(api: MembershipApi, token: String, sku: SkuItem, launcher: PaymentLauncher, channel: String): Pair<String, OrderItem> {
    val order = api.createOrder(token, sku.skuId, channel, UUID.randomUUID().toString())
    launcher.launch(api.startPay(token, order.orderNo))
    val now = api.order(token, order.orderNo)
    return now.state to now
}

fun loadOrders(api: MembershipApi, token: String): List<OrderItem> = api.orders(token)

fun updateOrderOnIo(api: MembershipApi, accessToken: String, item: OrderItem): OrderItem = api.order(accessToken, item.orderNo)

@Composable
fun membershipTitle() = Text("会员中心")

@Composable
fun membershipBackIcon(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }

@Composable
fun ordersAction(onOpenOrders: () -> Unit) = TextButton(onClick = onOpenOrders) { Text("我的订单") }

@Composable
fun membershipHeader() = Text("我的权益", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
fun entitlementCard(s: EntitlementStatus) = Card(modifier = Modifier.fillMaxWidth()) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(MembershipText.tierName(s.effectiveTier), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (s.tier != s.effectiveTier) Text("购买等级：${MembershipText.tierName(s.tier)}")
        Text("有效期至 ${MembershipText.shortDate(s.expiresAt)}", color = MaterialTheme.colorScheme.secondary)
    }
}

@Composable
fun entitlementFooter() = Text("今日用量", style = MaterialTheme.typography.titleSmall)

@Composable
fun QuotaRow(q: QuotaUsage) = ListItem(
    headlineContent = { Text(MembershipText.bucketName(q.bucket)) },
    supportingContent = { Text("已用 ${q.used} / ${q.limit}") },
    trailingContent = { Text("剩余 ${q.remaining}") },
)

@Composable
fun noEntitlementPlaceholder() = Text("正在读取权益…", color = MaterialTheme.colorScheme.secondary)

@Composable
fun quotaFooter() = Text("用量每天零点重置，超出后当天不能再用。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)

@Composable
fun skuListHeader() = Text("开通会员", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
fun PaymentChannelPicker(channel: String, onChange: (String) -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("wechat" to "微信支付", "alipay" to "支付宝").forEach { (key, label) ->
            FilterChip(selected = channel == key, onClick = { onChange(key) }, label = { Text(label) })
        }
    }

@Composable
fun SkuRow(sku: SkuItem, buying: Boolean, onBuy: () -> Unit) = ListItem(
    headlineContent = { Text(sku.name) },
    supportingContent = { Text("${MembershipText.tierName(sku.tier)}${sku.periodDays?.let { " · $it 天" } ?: ""}") },
    trailingContent = {
        Button(onClick = onBuy, enabled = !buying) {
            if (buying) CircularProgressIndicator(modifier = Modifier.size(16.dp)) else Text("¥${sku.price} 购买")
        }
    },
)

@Composable
fun membershipNotes() = Text(
    "未成年人消费需家长同意。支付结果以「我的订单」为准，未支付的订单不会开通权益。",
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.secondary,
)

@Composable
fun dismissLabel() = Text("知道了")

@Composable
fun ordersTitle() = Text("我的订单")

@Composable
fun errorMessage(msg: String) = Text(msg, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)

@Composable
fun loadingPlaceholder() = CircularProgressIndicator(modifier = Modifier.padding(24.dp))

@Composable
fun emptyOrdersPlaceholder() = Text("暂无订单", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.secondary)
