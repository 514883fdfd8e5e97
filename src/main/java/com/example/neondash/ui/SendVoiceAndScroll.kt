/*
 * Uploads a recorded voice file to the chat partner. On success it caches the file under the
 * returned media key when that key is not blank, appends the server's message and scrolls to it.
 * On failure it shows the error text, or a default text, in a toast.
 */
package com.example.neondash.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.neondash.api.ApiClient
import com.example.neondash.api.Message
import com.example.neondash.api.User
import com.example.neondash.voice.VoiceManager
import java.io.File

internal suspend fun sendVoiceAndScroll(
    token: String,
    chatId: Int,
    partner: User,
    audioFile: File,
    duration: Int,
    voiceManager: VoiceManager,
    messages: SnapshotStateList<Message>,
    listState: LazyListState,
    context: Context
) {
    ApiClient.sendVoiceMessage(token, chatId, partner.id, audioFile, duration)
        .onSuccess { m: Message ->
            if (m.mediaData.isNotBlank()) voiceManager.cacheVoiceFile(audioFile, m.mediaData)
            messages.add(m)
            // The new message is now last, so index size - 1 targets it; the call suspends until
            // the scroll animation ends.
            listState.animateScrollToItem(messages.size - 1)
        }
        .onFailure { Toast.makeText(context, it.message ?: "Ошибка отправки аудио", Toast.LENGTH_SHORT).show() }
}
