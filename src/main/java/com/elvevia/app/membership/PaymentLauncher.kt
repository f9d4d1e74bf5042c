package com.elvevia.app.membership

/**
 * Hands a started payment, including its opaque `client_params`, to the
 * platform payment flow.
 */
fun interface PaymentLauncher {
    fun launch(pay: PayStart)

    /**
     * Calls to Default have no effect, so no payment flow starts.
     */
    companion object {
        /** Launcher that does nothing. */
        val Default = PaymentLauncher { }
    }
}
