package com.elvevia.app.membership

import kotlin.jvm.internal.Lambda

internal object ItemsDefaultKeyLambda : Lambda<Any?>(1),
    Function1<Any?, Any?> {
    /**
     * A null key lets the lazy list key items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
