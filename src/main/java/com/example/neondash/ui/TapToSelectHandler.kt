/*
 * Pointer-input handler that watches for taps on a message and, on a long press, selects that
 * message for the menu through SelectMessageAction.
 */
package com.example.neondash.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.neondash.api.Message

internal class TapToSelectHandler(
    private val selectedMessageForMenu: MutableState<Message?>,
    private val msg: Message
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onLongPress is given, so ordinary taps do nothing here; detectTapGestures keeps
        // listening until the pointer input is cancelled.
        detectTapGestures(onLongPress = SelectMessageAction(selectedMessageForMenu, msg))
    }
}
