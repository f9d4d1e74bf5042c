/*
 * A Boolean flow that, when collected, passes the upstream's false values to the collector and
 * drops the true ones, using BirthWheelFilterCollector.
 */
package com.elvevia.app.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BirthWheelFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BirthWheelFilterCollector(collector))
    }
}
