package com.example.neondash.ui

import androidx.compose.runtime.MutableState

import com.example.neondash.api.Message

internal class OpenFullscreenImageAction(
    private var viewingFullscreenImageDelegate: MutableState<String?>,
    private val msg: Message
) : () -> Unit {
    /**
     * Stores the message's mediaData as the image to show full screen.
     */
    override fun invoke() {
        viewingFullscreenImageDelegate.value = msg.mediaData
    }
}
