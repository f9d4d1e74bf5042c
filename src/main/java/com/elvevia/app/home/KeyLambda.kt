/*
 * Builds a lazy-list key lookup: each index and the card at that index go to key.
 */
package com.elvevia.app.home

class KeyLambda(private val key: (Int, Any?) -> Any, private val items: List<HomeGridCard>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
