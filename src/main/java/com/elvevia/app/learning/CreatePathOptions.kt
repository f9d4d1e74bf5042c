/*
 * Serializable options object whose prefetch count defaults to 1 when omitted.
 */
package com.elvevia.app.learning

import kotlinx.serialization.Serializable

@Serializable
data class CreatePathOptions(val prefetch: Int = 1)
