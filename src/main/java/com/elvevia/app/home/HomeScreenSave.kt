/*
 * Turns the edited visible and hidden card drafts into the ordered id list, hidden id list and
 * per-card size map for putOverrides, sent with the revision and access token.
 */
package com.elvevia.app.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.elvevia.app.session.AppSession

suspend fun saveOverrides(
    api: HomeLayoutApi,
    rev: Int,
    session: AppSession,
    draftVisibleDelegate: MutableState<List<HomeGridCard>>,
    draftHiddenDelegate: MutableState<List<HomeGridCard>>,
): HomeLayoutResponse {
    val draftVisible by draftVisibleDelegate
    val draftHidden by draftHiddenDelegate
    val order = draftVisible.map { it.id }
    val hidden = draftHidden.map { it.id }
    // Sizes come only from visible cards, so hidden cards send no size; if an id repeats,
    // associate keeps the last card's size.
    val sizes = draftVisible.associate { it.id to it.size }
    return api.putOverrides(
        rev,
        order,
        hidden,
        sizes,
        session.accessToken,
    )
}
