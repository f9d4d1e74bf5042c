package com.elvevia.app.home

class HiddenContentTypeLambda(private val items: List<HomeGridCard>) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks that the index exists.
        items[index]
        return null
    }
}
