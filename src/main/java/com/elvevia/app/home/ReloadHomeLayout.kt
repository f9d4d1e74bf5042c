/*
 * Fetches the home layout from the API using the session's access token.
 */
package com.elvevia.app.home

import com.elvevia.app.session.AppSession

internal suspend fun reloadHomeLayout(api: HomeLayoutApi, session: AppSession): HomeLayoutResponse {
    return api.fetchHome(session.accessToken)
}
