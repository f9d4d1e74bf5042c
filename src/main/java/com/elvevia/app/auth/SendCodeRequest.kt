package com.elvevia.app.auth

internal fun sendCodeRequest(
    api: AuthApi,
    phone: String,
): SendCodeResponse {
    // Reads phone at call time; requestLoginCode runs this on Dispatchers.IO.
    return api.sendCode(phone)
}
