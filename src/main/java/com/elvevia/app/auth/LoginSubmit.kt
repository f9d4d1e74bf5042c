package com.elvevia.app.auth

import androidx.compose.runtime.MutableState
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitLogin(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: AuthApi,
    session: AppSession,
    phone: MutableState<String>,
    code: MutableState<String>,
    onClose: (() -> Unit)?,
) {
    busy.value = true
    error.value = null
    // Failures are captured instead of thrown, so busy is always reset and the message goes into
    // error.
    val r = runCatching {
        withContext(Dispatchers.IO) { loginRequest(api, session, phone, code) }
    }
    r.onSuccess { lr ->
        session.applyLogin(lr.accessToken, lr.userId, lr.status, lr.refreshToken, lr.expiresIn)
        // Runs only after the session holds the new tokens.
        onClose?.invoke()
    }
    r.onFailure { error.value = it.message }
    busy.value = false
}
