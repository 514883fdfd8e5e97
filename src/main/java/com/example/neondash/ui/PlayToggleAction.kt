/*
 * Toggles voice playback for one message. If the caller reports it as playing, playback stops and
 * the playing id is cleared at once; otherwise playback starts in a coroutine on the supplied
 * scope.
 */
package com.example.neondash.ui

import android.content.Context
import androidx.compose.runtime.MutableState

import com.example.neondash.api.Message
import com.example.neondash.voice.VoiceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isPlaying is fixed when the action is built, so the caller must build a new action when playback
 * state changes.
 */
internal class PlayToggleAction(
    private val isPlaying: Boolean,
    private val voiceManager: VoiceManager,
    private val scope: CoroutineScope,
    private val currentlyPlayingMsgId: MutableState<Int?>,
    private val msg: Message,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        if (isPlaying) {
            voiceManager.stopPlayback()
            currentlyPlayingMsgId.value = null
        } else {
            // Launched because playVoiceMessage suspends while it gets the file; invoke itself
            // returns immediately.
            scope.launch {
                playVoiceMessage(voiceManager, msg, context, currentlyPlayingMsgId)
            }
        }
    }
}
