/*
 * Reports the wheel's current pick. Each emission, true or false, passes the value at the centered
 * index to the latest callback.
 */
package com.elvevia.app.auth

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到（上游已过滤的）状态时，把当前居中项在 [latestValues] 中的值回传给 [latestOnSelected]。
 */
private class BirthWheelSelectionCollector(
    private val latestOnSelected: State<(Int) -> Unit>,
    private val latestValues: State<List<Int>>,
    private val centered: State<Int>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // All three States are read at emit time. The centered index must be valid for
        // latestValues, or this throws.
        latestOnSelected.value(latestValues.value[centered.value])
    }
}
