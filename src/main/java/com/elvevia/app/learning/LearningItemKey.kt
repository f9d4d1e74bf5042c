/*
 * Turns a two-argument key function into a per-index lookup over items.
 */
package com.elvevia.app.learning

internal class LearningItemKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
