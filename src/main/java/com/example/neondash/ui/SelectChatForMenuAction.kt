/*
 * A click callback stores its chat in selectedChatForMenu, which makes that chat the current menu
 * target.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableState
import com.example.neondash.api.ChatItem

class SelectChatForMenuAction(private val chat: ChatItem, private val selectedChatForMenu: MutableState<ChatItem?>) : () -> Unit {
    override fun invoke() {
        selectedChatForMenu.value = chat
    }
}
