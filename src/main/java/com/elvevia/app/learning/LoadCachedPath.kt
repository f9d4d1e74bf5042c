package com.elvevia.app.learning

/**
 * A null cached id loads nothing and gives null.
 */
internal fun loadCachedPath(api: LearningApi, cached: Long?, token: String) =
    cached?.let { api.getPath(it, token) }
