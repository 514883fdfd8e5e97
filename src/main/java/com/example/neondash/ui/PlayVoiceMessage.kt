/*
 * Gets the audio file for a voice message through VoiceManager, plays it and marks the message as
 * playing. If no file comes back, or the file is missing on disk, it shows a toast instead and
 * leaves the playing id unchanged.
 */
package com.example.neondash.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

import com.example.neondash.api.Message
import com.example.neondash.voice.VoiceManager

internal suspend fun playVoiceMessage(
    voiceManager: VoiceManager,
    msg: Message,
    context: Context,
    currentlyPlayingMsgId: MutableState<Int?>
) {
    val localFile = voiceManager.getOrFetchVoice(msg.mediaData)
    if (localFile != null && localFile.exists()) {
        voiceManager.playVoice(localFile.absolutePath, ClearPlayingMessageAction(currentlyPlayingMsgId))
        // The ClearPlayingMessageAction handed to playVoice resets this id to null whenever
        // VoiceManager invokes it.
        currentlyPlayingMsgId.value = msg.id
    } else {
        Toast.makeText(context, "Не удалось загрузить голосовое сообщение", Toast.LENGTH_SHORT).show()
    }
}
