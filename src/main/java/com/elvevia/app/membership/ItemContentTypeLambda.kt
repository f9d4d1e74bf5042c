/*
 * Adapts a per-item content-type function into one that takes a list index and looks the item up
 * in a fixed list.
 */
package com.elvevia.app.membership

import kotlin.jvm.internal.Lambda

internal class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
