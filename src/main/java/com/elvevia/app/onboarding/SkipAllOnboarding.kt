package com.elvevia.app.onboarding

import kotlinx.serialization.json.buildJsonObject

// ── submission ──

/** Skip-all submits a skipped marker with an empty answer for each onboarding step. */
suspend fun skipAll(api: OnboardingApi, accessToken: String) {
    // Steps are sent in order; if one call throws, later steps are not sent.
    listOf("goal", "diagnosis", "contract").forEach { step ->
        api.submit(
            token = accessToken,
            step = step,
            skip = true,
            answers = buildJsonObject { },
        )
    }
}
