package com.elvevia.app.auth

import androidx.compose.runtime.MutableState

internal fun sendCodeRequest(
    api: AuthApi,
    phone: MutableState<String>,
): SendCodeResponse {
    // Reads phone at call time; requestLoginCode runs this on Dispatchers.IO.
    return api.sendCode(phone.value)
}
