/*
 * A click callback launches a coroutine in the given scope that asks ApiClient.getOrCreateChat for
 * a chat with this user, then resets the search UI and opens the chat.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.neondash.api.ApiClient
import com.example.neondash.api.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenOrCreateChatAction(private val scope: CoroutineScope, private val token: String, private val user: User, private val searchResults: SnapshotStateList<User>, private val onOpenChat: (Int, User) -> Unit, private val isSelf: Boolean, private val searchQuery: MutableState<String>, private val showGlobalDirectory: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val res = ApiClient.getOrCreateChat(token, user.id)
            // The result splits into the backend chat id and the partner. Search state is reset
            // before navigating, and the partner is copied with isSelf taken from this action.
            // Only success is handled, so a failure changes nothing.
            res.onSuccess { (backendChatId, partnerUser) ->
                searchQuery.value = ""
                searchResults.clear()
                showGlobalDirectory.value = false
                onOpenChat(backendChatId, partnerUser.copy(isSelf = isSelf))
            }
        }
    }
}
