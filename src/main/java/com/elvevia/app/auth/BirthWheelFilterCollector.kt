/*
 * Wraps a Boolean collector and forwards only false values to it, dropping every true emission.
 */
package com.elvevia.app.auth

import kotlinx.coroutines.flow.FlowCollector

internal class BirthWheelFilterCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) collector.emit(value)
    }
}
