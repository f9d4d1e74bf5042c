/*
 * Content-type function that returns null for every item, whatever it is given.
 */
package com.elvevia.app.membership

import kotlin.jvm.internal.Lambda

internal object ItemsDefaultContentTypeLambda : Lambda<Any?>(1),
    Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
