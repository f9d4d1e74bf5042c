/*
 * Renders one companion grid cell by handing the slot and session to CompanionCard and setting the
 * shared tool state to "qa" when its callback fires.
 */
package com.elvevia.app.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elvevia.app.session.AppSession

@Composable
internal fun CompanionCardItem(scope: LazyGridItemScope, slot: HomeCompanionSlot, session: AppSession, tool: MutableState<String?>) {
    CompanionCard(slot, session) { tool.value = "qa" }
}
