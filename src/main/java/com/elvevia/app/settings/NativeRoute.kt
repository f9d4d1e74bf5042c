/*
 * Maps a route string to a native screen composable. Five routes hand their screens the access
 * token, which may be null; inbox and wrong-book need a session and, when it is null, fall through
 * to the update notice. Every screen receives onBack, and only membership can switch routes.
 * Unmatched routes show that same notice.
 */
package com.elvevia.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elvevia.app.inbox.HomeInboxScreen
import com.elvevia.app.membership.MembershipScreen
import com.elvevia.app.membership.OrdersScreen
import com.elvevia.app.privacy.MemoriesScreen
import com.elvevia.app.privacy.ProfileBirthInfoScreen
import com.elvevia.app.privacy.StudyLimitsScreen
import com.elvevia.app.session.AppSession
import com.elvevia.app.wrongbook.WrongBookScreen

/**
 * 「我的」tab 叶子页的原生实现分派（权益/订单/记忆/学习偏好/资料与生日/收件箱/错题本）。
 * 收件箱与错题本需要 session；未知路由或缺少 session 时显示「升级后可用」提示。
 */
@Composable
fun NativeRoute(
  route: String,
  accessToken: String?,
  onRouteChanged: (String) -> Unit,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
  session: AppSession? = null,
) {
  // Conditions are tested top to bottom, and the first true one picks the screen; route strings
  // must match exactly, with no prefix or case folding.
  when {
    // Membership gets a callback that opens the orders route, so orders is reachable from it
    // through onRouteChanged.
    route == "native/membership" -> MembershipScreen(accessToken, onBack, { onRouteChanged("native/orders") }, modifier)
    route == "native/orders" -> OrdersScreen(accessToken, onBack, modifier)
    route == "native/profile-birth" -> ProfileBirthInfoScreen(accessToken, onBack, modifier)
    route == "native/study-limits" -> StudyLimitsScreen(accessToken, onBack, modifier)
    route == "native/memories" -> MemoriesScreen(accessToken, onBack, modifier)
    // For example, native/inbox with session null fails this check and the next, so it reaches
    // else.
    route == "native/inbox" && session != null -> HomeInboxScreen(session, modifier, onBack)
    route == "native/wrong-book" && session != null -> WrongBookScreen(session, onBack, modifier)
    else -> Column(
      modifier.fillMaxSize().padding(24.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text("升级后可用", style = MaterialTheme.typography.titleMedium)
      Text("当前版本不支持这个页面，请更新 App。", color = MaterialTheme.colorScheme.secondary)
      // The notice offers only onBack, so a user leaves it the same way as any screen.
      TextButton(onClick = onBack) { Text("返回") }
    }
  }
}
