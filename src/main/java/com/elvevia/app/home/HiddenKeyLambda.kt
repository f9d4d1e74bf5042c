/*
 * Maps a grid index to a key by passing the index and its card to key.
 */
package com.elvevia.app.home

class HiddenKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<HomeGridCard>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
