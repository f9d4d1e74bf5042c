/*
 * Creates a learning path from a chosen topic candidate through LearningApi, using the token.
 */
package com.elvevia.app.learning

internal fun confirmTopicPath(api: LearningApi, candidate: TopicCandidate, token: String) = api.createTopicPath(candidate, token)
