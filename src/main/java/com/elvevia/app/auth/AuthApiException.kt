/*
 * Failure type pairing an HTTP status code with the message text.
 */
package com.elvevia.app.auth

class AuthApiException(val httpCode: Int, override val message: String) : RuntimeException(message)
