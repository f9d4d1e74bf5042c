/*
 * Logs in with a phone number and code, then stores the result in the session. loginAction starts
 * submitLogin in the caller's scope. submitLogin marks busy and clears the old error, runs
 * loginRequest on the IO dispatcher, and hands the tokens to the session. On failure it passes the
 * exception message to error.
 */
package com.elvevia.app.auth

import com.elvevia.app.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 「登录 / 注册」按钮。 */
internal fun loginAction(
    scope: CoroutineScope,
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    api: AuthApi,
    session: AppSession,
    phone: String,
    code: String,
    onClose: (() -> Unit)?,
) {
    scope.launch { submitLogin(busy, error, api, session, phone, code, onClose) }
}

internal suspend fun submitLogin(
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    api: AuthApi,
    session: AppSession,
    phone: String,
    code: String,
    onClose: (() -> Unit)?,
) {
    busy(true)
    error(null)
    val r = runCatching {
        withContext(Dispatchers.IO) { loginRequest(api, session, phone, code) }
    }
    r.onSuccess { lr ->
        session.applyLogin(lr.accessToken, lr.userId, lr.status, lr.refreshToken, lr.expiresIn)
        // onClose may be null, in which case nothing is closed after a successful login.
        onClose?.invoke()
    }
    r.onFailure { error(it.message) }
    // runCatching catches every failure, so busy is reset after both outcomes.
    busy(false)
}
