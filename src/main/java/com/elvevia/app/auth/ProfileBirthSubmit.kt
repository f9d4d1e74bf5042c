/*
 * Sends a chosen birth year and month to the API on the IO dispatcher. On success, the returned
 * status replaces the session's status. On failure, a message goes into the error state, and busy
 * is cleared either way.
 */
package com.elvevia.app.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitProfileBirth(
    busy: MutableState<Boolean>,
    api: AuthApi,
    month: Int,
    token: String,
    year: MutableIntState,
    session: AppSession,
    error: MutableState<String?>,
) {
    busy.value = true
    val r = runCatching {
        withContext(Dispatchers.IO) {
            // Zero-padded year-month, e.g. year 2015 and month 4 give "2015-04".
            val ym = String.format("%04d-%02d", year.intValue, month)
            api.declareBirth(ym, token)
        }
    }
    r.onSuccess { profile ->
        session.updateStatus(profile.status)
    }
    // A failure with no message falls back to the fixed text. This function never resets error to
    // null.
    r.onFailure { e -> error.value = e.message ?: "提交失败，请稍后再试" }
    busy.value = false
}
