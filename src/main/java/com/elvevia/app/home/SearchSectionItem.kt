package com.elvevia.app.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SearchSectionItem(scope: LazyGridItemScope, tool: MutableState<String?>) {
    // The query travels inside the tool id: query "abc" yields "ask:abc".
    HomeSearchSection { q -> tool.value = "ask:$q" }
}
