package com.elvevia.app.companion

import androidx.compose.runtime.DisposableEffectResult

/** Releases the speech player when this composition leaves the tree. */
internal class SpeechPlayerDisposable(private val speech: SpeechPlayer) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts on new keys.
     */
    override fun dispose() = speech.release()
}
