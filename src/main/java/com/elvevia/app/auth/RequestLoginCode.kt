package com.elvevia.app.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun requestLoginCode(
    sending: MutableState<Boolean>,
    api: AuthApi,
    phone: MutableState<String>,
    resendAfter: MutableIntState,
    tip: MutableState<String>,
    error: MutableState<String?>,
) {
    sending.value = true
    runCatching {
        withContext(Dispatchers.IO) { sendCodeRequest(api, phone) }
    }.onSuccess {
        resendAfter.intValue = it.resendAfter.toInt()
        // For example, an expiresIn of 300 shows 5 分钟.
        tip.value = "验证码已发送，${it.expiresIn / 60} 分钟内有效"
    }.onFailure {
        error.value = it.message
    }
    // Runs after either outcome because runCatching captures the failure rather than rethrowing.
    sending.value = false
}
