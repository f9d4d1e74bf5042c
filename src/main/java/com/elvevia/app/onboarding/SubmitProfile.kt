package com.elvevia.app.onboarding

/**
 * Saves the learner profile and returns the saved [LearningProfile].
 */
suspend fun submitProfile(
    profileApi: LearningProfileApi,
    accessToken: String,
    profile: ProfileFormState,
): LearningProfile {
    // The result from save is returned, not the submitted form fields.
    return profileApi.save(accessToken, profile.fields())
}
