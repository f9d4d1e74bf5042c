/*
 * Carries the HTTP status and the displayable message from a failed membership call.
 */
package com.elvevia.app.membership

class MembershipApiException(val httpCode: Int, override val message: String) : RuntimeException(message)
