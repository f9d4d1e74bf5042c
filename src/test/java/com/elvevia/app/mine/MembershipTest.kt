/*
 * Buys a membership from 会员中心 and follows the order: one used qa counts as 已用 1 / 10 on the free
 * plan. The purchase leaves the order Paying until the test marks it Paid on the server, after
 * which 更新 shows it paid and the limit reads 30.
 */
package com.elvevia.app.mine

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Membership, quotas, SKUs, an unpaid purchase and the orders list. */
class MembershipTest : MineTestBase() {
    @Test fun buyingLeavesTheOrderUnpaidUntilAPaymentMarksItPaid() {
        val user = signIn()
        // One qa use, so the usage line shows 1.
        server.mine.consume(user, "qa")
        openMine()
        click("会员中心")
        waitText("免费版")
        scrollTo("已用 1 / 10")
        scrollTo("¥9.90 购买")
        click("¥9.90 购买")
        waitText("支付处理中，请稍后在「我的订单」查看。")
        click("知道了")
        click("我的订单")
        waitText("七天体验卡 · 支付中", substring = true)
        val order = server.mine.orders.values.single { it.userId == user.id }
        assertEquals("Paying", order.state)
        order.state = "Paid" // what a completed payment does; only a test may
        click("更新")
        waitText("七天体验卡 · 已支付", substring = true)
        compose.onNodeWithContentDescription("返回").performClick()
        click("会员中心")
        waitText("七天体验卡")
        scrollTo("已用 1 / 30")
    }
}
