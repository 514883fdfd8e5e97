/*
 * Sends a wake-up request for the chat through ApiClient and reports the result to the user as a
 * short toast.
 */
package com.example.neondash.ui

import android.content.Context
import android.widget.Toast
import com.example.neondash.api.ApiClient
import com.example.neondash.api.ChatItem

suspend fun wakeUser(
    token: String,
    chat: ChatItem,
    context: Context
) {
    val wakeRes = ApiClient.wakeUpUser(token, chat.chatId)
    wakeRes.onSuccess {
        // The success toast names the partner by username, while the failure toast shows the
        // exception message.
        Toast.makeText(context, "🔔 Сигнал отправлен @${chat.partner.username}!", Toast.LENGTH_SHORT).show()
    }
    wakeRes.onFailure { e ->
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
