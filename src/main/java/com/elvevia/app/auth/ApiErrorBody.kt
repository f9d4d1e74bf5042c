package com.elvevia.app.auth

import kotlinx.serialization.Serializable

/**
 * 统一错误信封 {code,message}.
 */
@Serializable data class ApiErrorBody(val code: String? = null, val message: String? = null)
