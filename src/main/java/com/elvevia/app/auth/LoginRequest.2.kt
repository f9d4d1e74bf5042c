package com.elvevia.app.auth

import com.elvevia.app.session.AppSession

internal fun loginRequest(
    api: AuthApi,
    session: AppSession,
    phone: String,
    code: String,
): LoginResponse {
    // Reads phone and code at call time and sends the session's deviceId.
    return api.login(phone, code, session.deviceId)
}
