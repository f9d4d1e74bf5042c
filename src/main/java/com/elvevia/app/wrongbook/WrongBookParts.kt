/*
 * Small composables for the wrong-answer book's list and detail screens. Most take plain values
 * and callbacks and hold no state. WrongItemDetailPracticeClick is the exception: it writes a
 * PracticeTarget into a shared MutableState. The filter keys in WRONG_FILTERS are what
 * WrongFilterBar hands to its caller and what EmptyFilterHint matches on.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.elvevia.app.robot.RobotSceneBanner

/** 错题本的筛选：状态值即列表请求的 state。 */
private val WRONG_FILTERS = listOf("active" to "未掌握", "mastered" to "已掌握", "all" to "全部")

/**
 * The icon's content description gives the button a spoken label.
 */
@Composable
internal fun BackIcon(onClick: () -> Unit) =
    IconButton(onClick = onClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }

@Composable
internal fun AskRobotBanner(onClick: () -> Unit) =
    RobotSceneBanner("wrongbook", null, Modifier.padding(8.dp), compact = true, onClick = onClick)

/**
 * The chip whose key equals `filter` is selected, and tapping any chip passes its key. A filter
 * value not in the list leaves no chip selected.
 */
@Composable
internal fun WrongFilterBar(filter: String, onChange: (String) -> Unit) =
    Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        WRONG_FILTERS.forEach { (key, label) ->
            FilterChip(selected = filter == key, onClick = { onChange(key) }, label = { Text(label) })
        }
    }

/**
 * "active" and "mastered" get their own texts. "all" and any other value fall to the general
 * empty-book text.
 */
@Composable
internal fun EmptyFilterHint(filter: String) = Text(
    when (filter) { "active" -> "暂无未掌握的错题"; "mastered" -> "暂无已掌握的错题"; else -> "错题本还是空的" },
    modifier = Modifier.padding(16.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/**
 * The headline falls back to kpCode when the question or its stem text is missing. The supporting
 * line appends the review marker only when `due` is true; for example, state active, streak 2 and
 * due gives "active · 连对 2 · 待复习". The mark-mastered button is hidden once the state is
 * "mastered".
 */
@Composable
internal fun WrongItemRow(item: WrongItem, onOpen: (WrongItem) -> Unit, onMastered: () -> Unit) = ListItem(
    overlineContent = { Text(item.kpName) },
    headlineContent = { Text(item.question?.stem?.text ?: item.kpCode, maxLines = 2) },
    supportingContent = { Text("${item.state} · 连对 ${item.correctStreak}" + if (item.due) " · 待复习" else "") },
    trailingContent = { if (item.state != "mastered") TextButton(onClick = onMastered) { Text("标记掌握") } },
    modifier = Modifier.clickable { onOpen(item) },
)

@Composable
internal fun WrongDetailTitle(item: WrongItem) = Text(item.kpName)

@Composable
internal fun WrongStemText(item: WrongItem) = Text(item.question?.stem?.text.orEmpty(), style = MaterialTheme.typography.bodyLarge)

@Composable
internal fun WrongMyAnswer(item: WrongItem) = Text("我的答案：${item.myAnswer ?: "—"}")

/** 错因分层：知识、方法、误区和标签。 */
@Composable
internal fun WrongExplain(item: WrongItem) {
    // Draws nothing when errorLayers is null. Each layer line appears only when that field is
    // present, and tags appear only when the list is non-empty, joined with " · ".
    val l = item.errorLayers ?: return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("解析", style = MaterialTheme.typography.titleSmall)
        l.knowledge?.let { Text("知识点：$it") }
        l.method?.let { Text("方法：$it") }
        l.misconception?.let { Text("误区：$it") }
        l.tags?.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/**
 * The test tag lets UI tests find each practice button by tag rather than by its label.
 */
@Composable
internal fun PracticeButton(label: String, tag: String, target: PracticeTarget, onPractice: (PracticeTarget) -> Unit) =
    Button(onClick = { onPractice(target) }, modifier = Modifier.fillMaxWidth().testTag(tag)) { Text(label) }

/** 点一道变式题：整屏进入练习。 */
internal class WrongItemDetailPracticeClick(
    private val question: VariantQuestion,
    private val practiceState: MutableState<PracticeTarget?>,
) : Function0<Unit> {
    /**
     * A null stem gives empty text and null options give an empty list. The source is always
     * "wrong_book_variant".
     */
    override fun invoke() {
        practiceState.value = PracticeTarget(question.questionId, question.stem?.text.orEmpty(), question.options.orEmpty(), "wrong_book_variant")
    }
}
