package com.elvevia.app.wrongbook

// Maps a list index to the key of the item at that index.
class WrongItemDetailKeyLambda(
    private val key: ((VariantQuestion) -> Any),
    private val items: List<VariantQuestion>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or List indexing throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
