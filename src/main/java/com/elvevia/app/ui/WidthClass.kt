package com.elvevia.app.ui

/**
 * Declared narrowest to widest; reordering changes ordinal-based compareTo results.
 */
enum class WidthClass { Compact, Medium, Expanded }
