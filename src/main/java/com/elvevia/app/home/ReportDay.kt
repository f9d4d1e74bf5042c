/*
 * Serializable record of one date's attempt and correct counts.
 */
package com.elvevia.app.home

import kotlinx.serialization.Serializable

@Serializable
data class ReportDay(val date: String, val attempts: Int, val correct: Int)
