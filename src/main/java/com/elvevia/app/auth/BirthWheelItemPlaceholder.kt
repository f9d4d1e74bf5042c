package com.elvevia.app.auth

private class BirthWheelItemPlaceholder(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Index access still throws for an out-of-range p1; valid indexes yield null.
        items[p1]
        return null
    }
}
