/*
 * Adapts a per-item key lambda to an index lookup over items.
 */
package com.elvevia.app.companion

class ItemKeyFunction(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
