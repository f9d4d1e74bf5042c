package com.elvevia.app.auth

private class BirthWheelItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // p1 must be a valid index into items, otherwise this throws.
        val item = items[p1]
        return key(p1, item)
    }
}
