/*
 * Sends a login-code request. sendCodeAction launches requestLoginCode in the given scope. That
 * call runs the API request on the IO dispatcher and reports the outcome through the callbacks.
 */
package com.elvevia.app.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 「获取验证码」：发送不依赖是否勾选协议。 */
internal fun sendCodeAction(
    scope: CoroutineScope,
    isAgreed: Boolean,
    tip: (String) -> Unit,
    sending: (Boolean) -> Unit,
    api: AuthApi,
    phone: String,
    resendAfter: (Int) -> Unit,
    error: (String?) -> Unit,
) {
    scope.launch { requestLoginCode(sending, api, phone, resendAfter, tip, error) }
}

private suspend fun requestLoginCode(
    sending: (Boolean) -> Unit,
    api: AuthApi,
    phone: String,
    resendAfter: (Int) -> Unit,
    tip: (String) -> Unit,
    error: (String?) -> Unit,
) {
    sending(true)
    runCatching {
        withContext(Dispatchers.IO) { sendCodeRequest(api, phone) }
    }.onSuccess {
        resendAfter(it.resendAfter.toInt())
        // expiresIn is divided by 60 to give minutes, so 300 becomes 5.
        tip("验证码已发送，${it.expiresIn / 60} 分钟内有效")
    }.onFailure {
        // The exception message may be null and is passed on as it is.
        error(it.message)
    }
    // This runs after either branch, because runCatching catches the failure.
    sending(false)
}
