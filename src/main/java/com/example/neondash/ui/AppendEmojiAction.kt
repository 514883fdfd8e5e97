/*
 * Appends the bound emoji string to the end of the shared input text each time it is invoked.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableState

internal class AppendEmojiAction(
    private val inputText: MutableState<String>,
    private val emoji: String
) : () -> Unit {
    override fun invoke() {
        inputText.value += emoji
    }
}
