/*
 * Passes a reaction toggle on the bound message to handleToggleReaction, together with the scope,
 * token, chat id and message list.
 */
package com.example.neondash.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.neondash.api.Message

import kotlinx.coroutines.CoroutineScope

internal class ToggleReactionAction(
    private val scope: CoroutineScope,
    private val token: String,
    private val chatId: Int,
    private val messages: SnapshotStateList<Message>,
    private val msg: Message
) : () -> Unit {
    override fun invoke() {
        // The message's current reaction is read when the action is invoked, not when it is built.
        handleToggleReaction(scope, token, chatId, messages, msg, msg.reaction)
    }
}
