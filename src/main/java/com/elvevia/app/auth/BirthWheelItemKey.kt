package com.elvevia.app.auth

private class BirthWheelItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must be a valid index into items, otherwise this throws.
        val item = items[index]
        return key(index, item)
    }
}
