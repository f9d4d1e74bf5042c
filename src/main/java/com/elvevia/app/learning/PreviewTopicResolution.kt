/*
 * Asks LearningApi to preview which topic the entered text resolves to.
 */
package com.elvevia.app.learning

internal fun previewTopicResolution(api: LearningApi, text: String, token: String) = api.previewTopic(text, token)
