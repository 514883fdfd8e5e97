/*
 * Sets the shared playing-message id to null so no message counts as playing.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableState

internal class ClearPlayingMessageAction(
    private val currentlyPlayingMsgId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        currentlyPlayingMsgId.value = null
    }
}
