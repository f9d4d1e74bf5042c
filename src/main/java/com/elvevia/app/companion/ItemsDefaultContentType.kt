/*
 * Content-type lambda that returns null for every item, whatever it holds.
 */
package com.elvevia.app.companion

object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
