package com.elvevia.app.inbox

/**
 * Sends all ids, 50 per call (the most one request carries), using the caller's token.
 */
internal suspend fun markReadRequest(api: InboxApi, token: String, ids: List<Long>) {
    ids.chunked(50).forEach { api.markRead(token, it) }
}
