package com.example.neondash.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.neondash.api.ApiClient
import com.example.neondash.api.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sets "❤️" when [reaction] is null, else clears it (sends ""). On success the message is replaced
 * in [messages] with the reaction the server answered; on failure the message stays as it is.
 */
internal fun handleToggleReaction(
    scope: CoroutineScope,
    token: String,
    chatId: Int,
    messages: SnapshotStateList<Message>,
    msg: Message,
    reaction: String?
) {
    scope.launch {
        val value = if (reaction == null) "❤️" else ""
        ApiClient.setReaction(token, chatId, msg.id, value).onSuccess { answer ->
            val index = messages.indexOfFirst { it.id == msg.id }
            if (index >= 0) messages[index] = messages[index].copy(reaction = answer)
        }
    }
}
