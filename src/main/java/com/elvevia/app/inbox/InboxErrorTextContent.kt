/*
 * Shows a single error message as 13 sp text in the theme's error color, as one lazy list item;
 * the text is fixed when the object is built.
 */
package com.elvevia.app.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class InboxErrorTextContent(
    private val msg: String
) {
            @Composable
            operator fun invoke(itemScope: LazyItemScope) {
                Text(
                    text = msg,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
        }
