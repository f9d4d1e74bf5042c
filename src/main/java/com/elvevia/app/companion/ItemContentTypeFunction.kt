/*
 * Adapts a per-item content-type lambda to an index lookup over items.
 */
package com.elvevia.app.companion

class ItemContentTypeFunction(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
