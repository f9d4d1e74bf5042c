package com.elvevia.app.inbox

/**
 * Sends all ids in one call, using the caller's token.
 */
internal suspend fun markReadRequest(api: InboxApi, token: String, ids: List<Long>) {
    api.markRead(token, ids)
}
