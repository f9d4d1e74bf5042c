package com.elvevia.app.companion

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * ACTION_DIAL only fills in the dialer, so the user still places the call.
 */
private fun DialNumberAction(context: Context, number: String): () -> Unit = {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
}
