/*
 * Calls recent on the api with the caller's token and returns its result unchanged.
 */
package com.elvevia.app.inbox

internal suspend fun reloadRequest(api: InboxApi, token: String) = api.recent(token)
