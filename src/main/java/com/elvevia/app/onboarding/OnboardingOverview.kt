/*
 * Holds onboarding progress decoded from the API; absent fields default to no steps, unfinished,
 * and no next step.
 */
package com.elvevia.app.onboarding

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OnboardingOverview(
    val steps: List<OnboardingStepState> = emptyList(),
    val finished: Boolean = false,
    @SerialName("next_step") val nextStep: String? = null,
)
