package com.elvevia.app.auth

import kotlinx.coroutines.CoroutineScope

/** Block that loads the catalog chapters with their points from [baseUrl]. */
internal fun catalogBlock(baseUrl: String): suspend CoroutineScope.() -> List<Pair<CatalogChapter, List<String>>> =
    { fetchCatalog(baseUrl) }
