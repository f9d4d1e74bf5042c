/*
 * Turns a per-option key function into a key lookup by index over a list.
 */
package com.elvevia.app.wrongbook

internal class PracticeOptionKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
