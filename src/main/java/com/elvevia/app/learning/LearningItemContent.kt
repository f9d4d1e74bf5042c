/*
 * Draws one tappable chapter card in a lazy list: a path icon, the chapter name with its number
 * and subject, and a start pill. The card builds a ChapterStartAction from the item and the shared
 * session, API and state holders, keeps it across recompositions, and runs it when the card is
 * tapped. The shared loading flag gates taps, so the card ignores taps while that flag is true.
 */
package com.elvevia.app.learning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvevia.app.R
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope

/**
 * Built once at file level and reused as the start of each card's modifier chain.
 */
private val learningListFrame = Modifier.fillMaxWidth()

/**
 * Renders the entry at index within items; the remaining parameters go unchanged into the chapter
 * action.
 */
@Composable
internal fun LazyItemScope.LearningItemContent(
    items: List<ChapterItem>,
    index: Int,
    token: String,
    scope: CoroutineScope,
    api: LearningApi,
    session: AppSession,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    path: MutableState<LearningPathView?>,
    choosing: MutableState<Boolean>,
) {
    // Indexing throws if index is outside items, so the caller must pass an index from this same
    // list.
    val item = items[index]
    // Keyed on token, scope, api, session and item, so the action is rebuilt only when one of
    // these changes, not on every recomposition.
    val openChapter = remember(token, scope, api, session, item) {
        ChapterStartAction(
            item = item, token = token, scope = scope,
            loading = loading, message = message, api = api,
            session = session, path = path, choosing = choosing,
        )
    }
    // Row: book badge + name/chapter + a "开始 →" gradient pill.
    Row(
        learningListFrame
            .shadow(5.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp)) // clip the ripple & clicks to the rounded chip
            .background(MaterialTheme.colorScheme.surface)
            .clickable(enabled = !loading.value) { openChapter() }   // tap the whole chapter to study it
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Path icon badge.
        Image(
            painter = painterResource(R.drawable.img_icon_path),
            contentDescription = null,
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(14.dp)),
        )
        // Weight 1f gives the text column all the width left after the 52dp badge and the pill,
        // which pushes the pill to the row's end.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                item.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // Chapter number is the part of the code after the last '-'.
            val chapterNo = item.code.substringAfterLast('-')
            // For a code "MATH-3", chapterNo is "3"; a code without '-' is shown whole, since
            // substringAfterLast then returns the full string.
            Text(
                // "第 N 章 · <subject>"
                "第 $chapterNo 章 · ${subjectName(item.subject)}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // "开始 →" gradient pill.
        Text(
            text = "开始 →",
            modifier = Modifier
                .clip(CircleShape)
                .background(Brand.buttonGradient)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
