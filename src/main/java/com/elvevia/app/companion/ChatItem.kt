/*
 * Models chat stream entries as four sealed variants sharing an id, so an exhaustive when must
 * cover each case.
 */
package com.elvevia.app.companion

/** 聊天流条目（UI 用）。 */
sealed interface ChatItem {
    val id: String

    /**
     * Plain messages need only id, sender flag and text; other fields default to zero, null or
     * empty.
     */
    data class Text(
        override val id: String,
        val fromUser: Boolean,
        val text: String,
        val hintLevel: Int = 0,
        val question: String? = null,
        /** 附带的原文引用。 */
        val citations: List<Citation> = emptyList(),
    ) : ChatItem

    data class Confirm(override val id: String, val card: CompanionEvent.Confirm) : ChatItem

    data class Error(override val id: String, val message: String) : ChatItem

    data class Crisis(
        override val id: String,
        val text: String,
        val hotlines: List<Pair<String, String>>,
    ) : ChatItem
}
