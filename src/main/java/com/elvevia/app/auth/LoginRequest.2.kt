package com.elvevia.app.auth

import androidx.compose.runtime.MutableState
import com.elvevia.app.session.AppSession

private fun loginRequest(
    api: AuthApi,
    session: AppSession,
    phone: MutableState<String>,
    code: MutableState<String>,
): LoginResponse {
    // Reads phone and code at call time and sends the session's deviceId.
    return api.login(phone.value, code.value, session.deviceId)
}
