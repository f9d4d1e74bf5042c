/*
 * Maps a list index to a key by applying the key function to the item at that index in the
 * captured list.
 */
package com.elvevia.app.membership

import kotlin.jvm.internal.Lambda

internal class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Lambda<Any>(1),
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
