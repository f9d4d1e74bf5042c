package com.elvevia.app.wrongbook

// Gives every item the same (null) content type.
object WrongItemDetailDefaultContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored; the Nothing? return type allows null only.
     */
    override fun invoke(item: Any?): Nothing? = null
}
