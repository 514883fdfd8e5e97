/*
 * Deletes the given chat through ApiClient with the "all" scope and reports the outcome to the
 * user as a short toast.
 */
package com.example.neondash.ui

import android.content.Context
import android.widget.Toast
import com.example.neondash.api.ApiClient
import com.example.neondash.api.ChatItem

suspend fun deleteChatForAll(
    token: String,
    chat: ChatItem,
    context: Context
) {
    val res = ApiClient.deleteChat(token, chat.chatId, "all")
    res.onSuccess {
        Toast.makeText(context, "Диалог полностью удален у всех", Toast.LENGTH_SHORT).show()
    }
    // The failure toast shows the exception message, which prints as "null" when the exception has
    // none.
    res.onFailure { e ->
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
