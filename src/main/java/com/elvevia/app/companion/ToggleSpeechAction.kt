/*
 * Builds a click handler that calls speech.toggle with the shown text, item id and scene.
 */
package com.elvevia.app.companion

internal fun ToggleSpeechAction(
    speech: SpeechPlayer,
    shown: String,
    item: ChatItem.Text,
    sceneId: String,
): () -> Unit = { speech.toggle(shown, item.id, sceneId) }
