/*
 * Immutable record of one chat message between a sender and a recipient; reaction, edit flag, type
 * and media default when omitted.
 */
package com.example.neondash.api

data class Message(
    val id: Int,
    val chatId: Int,
    val senderId: Int,
    val recipientId: Int,
    val text: String,
    val isRead: Boolean,
    val createdAt: Long,
    val reaction: String? = null,
    val isEdited: Boolean = false,
    val type: String = "text",
    val mediaData: String = ""
)
