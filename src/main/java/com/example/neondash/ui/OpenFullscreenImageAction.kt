/*
 * Writes the bound message's media data into the shared fullscreen-image state, reading it at
 * invoke time.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableState

import com.example.neondash.api.Message

internal class OpenFullscreenImageAction(
    private val viewingFullscreenImage: MutableState<String?>,
    private val msg: Message
) : () -> Unit {
    override fun invoke() {
        viewingFullscreenImage.value = msg.mediaData
    }
}
