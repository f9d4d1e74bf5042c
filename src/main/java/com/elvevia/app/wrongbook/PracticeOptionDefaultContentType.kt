/*
 * A content-type function that returns null for every option it gets.
 */
package com.elvevia.app.wrongbook

internal object PracticeOptionDefaultContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
