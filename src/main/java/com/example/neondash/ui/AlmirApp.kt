/*
 * Chooses the app's starting screen from the stored session, then switches screens through one
 * remembered state that each screen changes by calling back when it is done. The start is Auth if
 * the user is not logged in, SetupProfile if they are logged in with an incomplete profile, and
 * Chats otherwise. A launched effect can open a given chat directly: it loads the chat list, finds
 * the chat with that id, and then tells the caller to drop the target. Every screen gets the same
 * SessionManager, and Crossfade animates each change of screen.
 */
package com.example.neondash.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager
import com.example.neondash.theme.AlmirTheme

@Composable
fun AlmirApp(
    initialChatId: Int? = null,
    onClearTargetChat: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps a single SessionManager across recompositions, so all screens share one
    // instance.
    val sessionManager = remember { SessionManager(context) }

    // Track navigation manually
    var currentScreen by remember { 
        // This start value is computed only once. If the session changes later, currentScreen does
        // not follow it; only the navigation callbacks below move it.
        mutableStateOf<Screen>(
            if (!sessionManager.isLoggedIn) {
                Screen.Auth
            } else if (!sessionManager.isProfileComplete) {
                Screen.SetupProfile
            } else {
                Screen.Chats
            }
        )
    }

    // Login state read at composition, used as an effect key
    val isLoggedInState = sessionManager.isLoggedIn

    // Routing to the initial chat, if one was given
    LaunchedEffect(initialChatId, isLoggedInState) {
        // The effect restarts whenever initialChatId or the login value read above changes. A null
        // id, or an id of zero or less, does nothing.
        if (initialChatId != null && initialChatId > 0 && sessionManager.isLoggedIn) {
            // Load chats to resolve partner details
            val token = sessionManager.token ?: ""
            val result = ApiClient.getChats(token)
            if (result.isSuccess) {
                val chats = result.getOrNull() ?: emptyList()
                // For example, with initialChatId 7 and chats with ids 3 and 7, the screen becomes
                // Chat(7, that chat's partner). If the request fails or no chat matches, the
                // screen stays as it is and onClearTargetChat is not called.
                val targetChat = chats.find { it.chatId == initialChatId }
                if (targetChat != null) {
                    currentScreen = Screen.Chat(targetChat.chatId, targetChat.partner)
                    onClearTargetChat()
                }
            }
        }
    }

    AlmirTheme(useDarkTheme = false) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // Chat screens with different ids or partners are different states, so moving between
            // two chats also crossfades.
            Crossfade(targetState = currentScreen, label = "ScreenTransition") { targetScreen ->
                when (targetScreen) {
                    Screen.Auth -> {
                        AuthScreen(
                            sessionManager = sessionManager,
                            onAuthSuccess = { isProfileComplete ->
                                currentScreen = if (isProfileComplete) Screen.Chats else Screen.SetupProfile
                            }
                        )
                    }
                    Screen.SetupProfile -> {
                        SetupProfileScreen(
                            sessionManager = sessionManager,
                            onComplete = {
                                currentScreen = Screen.Chats
                            }
                        )
                    }
                    Screen.Chats -> {
                        ChatsScreen(
                            sessionManager = sessionManager,
                            onNavigateToChat = { chatId, user ->
                                currentScreen = Screen.Chat(chatId, user)
                            },
                            onNavigateToProfile = {
                                currentScreen = Screen.Profile
                            }
                        )
                    }
                    is Screen.Chat -> {
                        ChatScreen(
                            chatId = targetScreen.chatId,
                            partner = targetScreen.partner,
                            sessionManager = sessionManager,
                            onNavigateBack = {
                                currentScreen = Screen.Chats
                            }
                        )
                    }
                    // Both callbacks only set the screen here. Going back returns to Chats, and
                    // logging out returns to Auth.
                    Screen.Profile -> {
                        ProfileScreen(
                            sessionManager = sessionManager,
                            onNavigateBack = {
                                currentScreen = Screen.Chats
                            },
                            onLogout = {
                                currentScreen = Screen.Auth
                            }
                        )
                    }
                }
            }
        }
    }
}
