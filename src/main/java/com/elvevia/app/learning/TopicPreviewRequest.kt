/*
 * Wraps one text string for JSON serialization under the key "text".
 */
package com.elvevia.app.learning

import kotlinx.serialization.Serializable

@Serializable
data class TopicPreviewRequest(val text: String)
