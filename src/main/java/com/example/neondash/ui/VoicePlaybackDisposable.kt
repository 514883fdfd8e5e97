/*
 * DisposableEffect cleanup: clears the notification helper's active chat id, stops playback,
 * cancels any recording and resets both playing-state values to null.
 */
package com.example.neondash.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.neondash.util.NotificationHelper
import com.example.neondash.voice.VoiceManager

class VoicePlaybackDisposable(
    private val voiceManager: VoiceManager,
    private val currentlyPlayingPath: MutableState<String?>,
    private val currentlyPlayingMsgId: MutableState<Int?>
) : DisposableEffectResult {
    override fun dispose() {
        NotificationHelper.activeChatId = null
        voiceManager.stopPlayback()
        voiceManager.cancelRecording()
        currentlyPlayingPath.value = null
        currentlyPlayingMsgId.value = null
    }
}
