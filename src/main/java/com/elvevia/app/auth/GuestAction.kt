package com.elvevia.app.auth

/** What a feature row does when a guest taps it. */
sealed interface GuestAction {
    /** No dedicated action. */
    data object None : GuestAction

    /** Log in, shown with the given label. */
    data class Login(val label: String) : GuestAction

    /** Open the given link, shown with the given label. */
    data class Link(val label: String, val url: String) : GuestAction

    /** Open the catalog. */
    data object Catalog : GuestAction

    /** Call the hotline. */
    data object Hotline : GuestAction
}
