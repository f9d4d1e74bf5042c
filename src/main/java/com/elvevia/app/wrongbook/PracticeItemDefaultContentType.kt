/*
 * A content-type function that returns null for every item it gets.
 */
package com.elvevia.app.wrongbook

internal object PracticeItemDefaultContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
