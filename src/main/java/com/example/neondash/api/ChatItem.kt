/*
 * Describes one chat: partner, optional last message, unread count, update time.
 */
package com.example.neondash.api

data class ChatItem(
    val chatId: Int,
    val partner: User,
    val lastMessage: Message?,
    val unreadCount: Int,
    val updatedAt: Long
)
