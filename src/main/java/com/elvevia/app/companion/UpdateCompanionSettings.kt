/*
 * Callable use case that sends persona and name to the settings API. The access token is read from
 * the session on each call, not when the object is constructed.
 */
package com.elvevia.app.companion

import com.elvevia.app.session.AppSession

class UpdateCompanionSettings(
    private val settingsApi: CompanionSettingsApi,
    private val persona: String,
    private val name: String,
    private val session: AppSession,
) {
    suspend operator fun invoke(): CompanionSettings = settingsApi.update(persona, name, session.accessToken)
}
