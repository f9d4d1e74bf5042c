/*
 * Data for one guest feature row, with optional points and tap action.
 */
package com.elvevia.app.auth

data class Feature(
    val img: Int,
    val title: String,
    val detail: String,
    val points: List<String> = emptyList(),
    val action: GuestAction = GuestAction.None,
)
