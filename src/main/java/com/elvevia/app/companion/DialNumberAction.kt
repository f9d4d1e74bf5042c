package com.elvevia.app.companion

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * ACTION_DIAL only fills in the dialer, so the user still places the call. FLAG_ACTIVITY_NEW_TASK
 * lets the intent start even when context is not an Activity.
 */
internal fun DialNumberAction(context: Context, number: String): () -> Unit = {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
