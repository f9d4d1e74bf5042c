package com.elvevia.app.learning

internal class LearningItemType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Reading the item still makes an out-of-range index throw.
        items[index]
        return null
    }
}
