/*
 * File-private holder of scene and title with nullable subject and first.
 */
package com.elvevia.app.companion

private data class QAChat(
    val scene: String,
    val subject: String?,
    val title: String,
    val first: String?
)
