/*
 * Carries the HTTP status of a failed wrong-book request with its message.
 */
package com.elvevia.app.wrongbook

class WrongBookApiException(val httpCode: Int, override val message: String) : RuntimeException(message)
