/*
 * Reloads a path by its id through LearningApi.getPath, using the token.
 */
package com.elvevia.app.learning

internal fun refreshPath(api: LearningApi, id: Long, token: String) = api.getPath(id, token)
