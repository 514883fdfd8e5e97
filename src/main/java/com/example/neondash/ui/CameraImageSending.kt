/*
 * Sends a camera photo as a chat image message, falling back to the original file when compression
 * returns null. On success the sent file is cached under the returned media key, the message is
 * appended and the list scrolls to it; on failure a toast shows the error. The sending flag
 * brackets the upload, and the temporary camera file state is cleared afterwards.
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

import java.io.File

internal suspend fun sendCameraImage(
    imageManager: ImageManager,
    file: File,
    token: String,
    chatId: Int,
    partner: User,
    isSending: MutableState<Boolean>,
    messages: SnapshotStateList<Message>,
    listState: LazyListState,
    context: Context,
    tempCameraFile: MutableState<File?>
) {
    isSending.value = true
    val compressed = imageManager.compressAndPrepareImage(Uri.fromFile(file))
    // Fall back to the original photo when compression fails
    val fileToSend = compressed ?: file
    // fold handles both outcomes, so the flag reset below follows either branch.
    ApiClient.sendImageMessage(token, chatId, partner.id, fileToSend).fold(
        onSuccess = { msg ->
            if (msg.mediaData.isNotBlank()) imageManager.cacheImageFile(fileToSend, msg.mediaData)
            messages.add(msg)
            listState.animateScrollToItem(messages.size - 1)
        },
        onFailure = { Toast.makeText(context, it.message ?: "Ошибка отправки фото", Toast.LENGTH_SHORT).show() }
    )
    isSending.value = false
    // Cleared after success or failure alike.
    tempCameraFile.value = null
}
