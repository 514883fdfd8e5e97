/*
 * Defines the screens the app can show. Only Chat carries data: the chat id and its partner user.
 */
package com.example.neondash.ui

import com.example.neondash.api.User

sealed class Screen {
    object Auth : Screen()
    object SetupProfile : Screen()
    object Chats : Screen()
    data class Chat(val chatId: Int, val partner: User) : Screen()
    object Profile : Screen()
}
