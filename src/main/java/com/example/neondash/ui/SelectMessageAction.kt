/*
 * Long-press callback that stores the bound message as the one selected for the context menu; the
 * press offset is ignored.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.example.neondash.api.Message

internal class SelectMessageAction(
    private val selectedMessageForMenu: MutableState<Message?>,
    private val msg: Message
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        selectedMessageForMenu.value = msg
    }
}
