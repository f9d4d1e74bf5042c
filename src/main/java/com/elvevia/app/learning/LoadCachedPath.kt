package com.elvevia.app.learning

/**
 * cached is passed unchanged to getPath and may be null.
 */
internal fun loadCachedPath(api: LearningApi, cached: Long?, token: String) =
    api.getPath(cached, token)
