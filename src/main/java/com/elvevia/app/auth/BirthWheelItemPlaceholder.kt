package com.elvevia.app.auth

private class BirthWheelItemPlaceholder(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index access still throws for an out-of-range index; valid indexes yield null.
        items[index]
        return null
    }
}
