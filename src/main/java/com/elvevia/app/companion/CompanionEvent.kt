/*
 * Models each kind of companion event as one subtype of a sealed interface, so a when over
 * CompanionEvent can cover every case without an else branch.
 */
package com.elvevia.app.companion

sealed interface CompanionEvent {
    data class Delta(val text: String) : CompanionEvent
    data class Citations(val items: List<Citation>) : CompanionEvent
    /**
     * location and language default to null, so callers may leave them out.
     */
    data class Done(val model: String?, val degraded: Boolean, val location: String? = null, val language: String? = null) : CompanionEvent
    data class Hint(val level: Int, val maxLevel: Int, val label: String) : CompanionEvent
    data class Crisis(val text: String, val hotlines: List<Pair<String, String>>) : CompanionEvent
    data class Confirm(val skill: String, val title: String, val args: Map<String, String>) : CompanionEvent
    data class Error(val code: String, val message: String) : CompanionEvent
}
