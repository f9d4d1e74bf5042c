/*
 * Binds one home grid card to HomeCard, turning its inbox, wrong-book and tool callbacks into
 * writes on state owned by the caller.
 */
package com.elvevia.app.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elvevia.app.session.AppSession

@Composable
internal fun HomeCardItem(
    scope: LazyGridItemScope,
    card: HomeGridCard,
    session: AppSession,
    showInbox: MutableState<Boolean>,
    showWrongBook: MutableState<Boolean>,
    tool: MutableState<String?>
) {
    // The inbox and wrong-book callbacks only ever set their flags to true, while onTool forwards
    // the tool id it receives unchanged.
    HomeCard(
        card,
        onInbox = { showInbox.value = true },
        onWrongBook = { showWrongBook.value = true },
        onTool = { tool.value = it },
        session = session,
    )
}
