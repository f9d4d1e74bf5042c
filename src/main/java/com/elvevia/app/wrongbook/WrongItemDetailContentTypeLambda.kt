package com.elvevia.app.wrongbook

// Maps a list index to the content type of the item at that index.
class WrongItemDetailContentTypeLambda(
    private val contentType: ((VariantQuestion) -> Any?),
    private val items: List<VariantQuestion>,
) : (Int) -> Any? {
    /**
     * Reads the same list by index; a null result is allowed.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
