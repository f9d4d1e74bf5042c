/*
 * Serializable time period with string bounds, sent in the request's blocked_periods list.
 */
package com.elvevia.app.privacy

import kotlinx.serialization.Serializable

/**
 * JSON keys default to the property names, start and end.
 */
@Serializable
data class StudyPeriod(val start: String, val end: String)
