/*
 * Sends a gallery picture as a chat image message. Unlike the camera path there is no original
 * file to fall back on, so a null from compression shows a toast and returns early. A successful
 * upload caches the compressed file under the returned media key, appends the message and scrolls
 * to the end, while a failure shows the error text or a default message.
 */
package com.example.neondash.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.neondash.api.ApiClient
import com.example.neondash.api.Message
import com.example.neondash.api.User
import com.example.neondash.media.ImageManager

internal suspend fun sendGalleryImage(
    imageManager: ImageManager,
    uri: Uri,
    token: String,
    chatId: Int,
    partner: User,
    context: Context,
    isSending: MutableState<Boolean>,
    messages: SnapshotStateList<Message>,
    listState: LazyListState
) {
    isSending.value = true
    val compressed = imageManager.compressAndPrepareImage(uri)
    if (compressed == null) {
        Toast.makeText(context, "Не удалось обработать изображение", Toast.LENGTH_SHORT).show()
        // Reset before the early return so the UI does not stay in the sending state.
        isSending.value = false
        return
    }
    ApiClient.sendImageMessage(token, chatId, partner.id, compressed).fold(
        onSuccess = { msg ->
            if (msg.mediaData.isNotBlank()) imageManager.cacheImageFile(compressed, msg.mediaData)
            messages.add(msg)
            listState.animateScrollToItem(messages.size - 1)
        },
        onFailure = { Toast.makeText(context, it.message ?: "Ошибка отправки фото", Toast.LENGTH_SHORT).show() }
    )
    isSending.value = false
}
