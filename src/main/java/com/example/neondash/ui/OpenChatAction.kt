/*
 * Wraps a chat as a no-argument click callback that opens it by passing its id and partner to
 * onOpenChat.
 */
package com.example.neondash.ui

import com.example.neondash.api.ChatItem
import com.example.neondash.api.User

class OpenChatAction(private val onOpenChat: (Int, User) -> Unit, private val chat: ChatItem) : () -> Unit {
    override fun invoke() {
        onOpenChat(chat.chatId, chat.partner)
    }
}
