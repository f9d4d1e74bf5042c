/*
 * Shows one tile per PERSONAS entry; clicking stores its key in persona, and tiles whose key
 * equals persona.value show as selected.
 */
package com.elvevia.app.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.PersonaTiles(persona: MutableState<String>) {
    PERSONAS.forEach { p ->
        OnbOptionTile(
            icon = p.icon,
            title = p.title,
            sub = p.sub,
            selected = persona.value == p.key,
            onClick = { persona.value = p.key },
        )
    }
}
