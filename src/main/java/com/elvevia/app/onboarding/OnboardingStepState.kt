/*
 * Serializable record pairing an onboarding step name with its status string.
 */
package com.elvevia.app.onboarding

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingStepState(val step: String, val status: String)
