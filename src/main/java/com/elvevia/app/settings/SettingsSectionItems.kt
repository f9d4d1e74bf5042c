/*
 * Renders one settings section as an optionally titled, rounded card of rows, and connects each
 * row's callbacks to shared state. The class holds the section together with MutableState holders
 * for prefs, message, navigation targets and logout confirmation. Calling the instance builds the
 * card. Toggling a keyed row writes the new value into prefs at once, reports it through
 * onPrefChanged, then launches syncPreference. If that call fails, syncPreference restores the
 * earlier map and sets a message, and the caller reports the inverse value.
 */
package com.elvevia.app.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.BuildConfig
import com.elvevia.app.ui.LegalViewer
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// 一组设置的整张圆角卡片：带分组标题 + 一排行（行间分割线）。
// 清单下发的改动开关立即做乐观更新并同步后端。
class SettingsSectionItems(
    private val section: SettingsSection,
    private val onPrefChanged: (key: String, value: Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val api: SettingsApi,
    private val accessToken: String?,
    private val context: Context,
    private val prefs: MutableState<Map<String, JsonElement>>,
    private val message: MutableState<String?>,
    private val nativeRoute: MutableState<String?>,
    private val nestedPageId: MutableState<String?>,
    private val confirmLogout: MutableState<Boolean>,
) {
    /**
     * Being an operator invoke, the instance is called like a function from a lazy item block; the
     * passed scope is ignored.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null, empty or whitespace-only title draws no header, so the card sits directly at
            // the top of the column.
            if (!section.title.isNullOrBlank()) {
                Text(
                    text = section.title,
                    color = Brand.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
            // Shadow comes before clip so it is drawn outside the rounded shape; background
            // follows clip so the surface colour fills only the 18dp-rounded area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(elevation = 4.dp, shape = RoundedCornerShape(18.dp))
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.Top,
            ) {
                // The checked state falls back in order: stored pref, then item.default, then
                // false; an item without a key never reads prefs.
                section.items.forEachIndexed { index, item ->
                    val currentValue = item.key?.let { prefs.value[it]?.asBooleanOrNull() }
                        ?: item.default ?: false
                    // The lambda is rebuilt only when these keys change; prefs and message are
                    // read through .value at call time, so it always sees the current map.
                    val onChanged = remember(item, onPrefChanged, scope, api, accessToken) {
                        { value: Boolean ->
                            item.key?.let { key ->
                                val snapshot = prefs.value
                                // The snapshot is taken before this write so a failed sync can
                                // undo it; e.g. {a:true} toggling b to true becomes {a:true,
                                // b:true} and returns to {a:true} on failure.
                                prefs.value = snapshot + (key to JsonPrimitive(value))
                                onPrefChanged(key, value)
                                // The request runs in the coroutine so the click returns
                                // immediately with the optimistic value already shown.
                                scope.launch {
                                    // A rolled-back value is handed on too, so the theme follows it.
                                    if (!syncPreference(api, key, value, accessToken, prefs, snapshot, message)) onPrefChanged(key, !value)
                                }
                            }
                            Unit
                        }
                    }
                    // Routes starting with "native/" are stored unchanged; otherwise the last path
                    // segment gets a "settings_" prefix unless it has one, e.g. "pages/privacy"
                    // gives "settings_privacy".
                    val nav = remember {
                        { route: String ->
                            if (route.startsWith("native/")) {
                                nativeRoute.value = route
                            } else {
                                val id = route.substringAfterLast('/')
                                nestedPageId.value = if (id.startsWith("settings_")) id else "settings_$id"
                            }
                            Unit
                        }
                    }
                    // Keyed on context so a new context yields a lambda that starts activities
                    // from it.
                    val openUrl = remember(context) {
                        { url: String ->
                            // Legal pages open in the in-app viewer, as on the login page; other links in a browser.
                            if (LegalViewer.isLegalPage(url)) LegalViewer.open(url)
                            else context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            Unit
                        }
                    }
                    // Only the "logout" key has an effect, and it just raises the confirmation
                    // flag; any other key is ignored.
                    val action = remember {
                        { key: String ->
                            if (key == "logout") confirmLogout.value = true
                            Unit
                        }
                    }
                    SettingsRow(
                        item = item,
                        checked = currentValue,
                        onToggle = onChanged,
                        onNavigate = nav,
                        onLink = openUrl,
                        onAction = action,
                        appVersion = BuildConfig.VERSION_NAME,
                    )
                    // Dividers go only between rows: with three items, lastIndex is 2, so dividers
                    // follow indexes 0 and 1.
                    if (index < section.items.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 60.dp),
                            color = Brand.border.copy(alpha = 0.6f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * 把一个开关写回服务端；失败时恢复 [snapshot] 并给出提示。返回是否写入成功。
 */
suspend fun syncPreference(
    api: SettingsApi,
    key: String,
    value: Boolean,
    accessToken: String?,
    prefs: MutableState<Map<String, JsonElement>>,
    snapshot: Map<String, JsonElement>,
    message: MutableState<String?>,
): Boolean = runCatching { api.putPrefs(PrefsRequest(mapOf(key to value)), accessToken) }
    .onFailure {
        // The whole captured map is restored, so any pref written after the snapshot was taken is
        // replaced as well.
        prefs.value = snapshot
        // The text shows the exception's own message, or a fixed retry hint when that is null.
        message.value = "同步失败：${it.message ?: "请稍后再试"}"
    }.isSuccess
