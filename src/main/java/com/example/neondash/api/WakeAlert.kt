/*
 * Immutable record of an alert sent by one user within a chat.
 */
package com.example.neondash.api

data class WakeAlert(
    val id: Int,
    val chatId: Int,
    val fromUserId: Int,
    val message: String,
    val createdAt: Long
)
