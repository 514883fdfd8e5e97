package com.example.neondash

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.neondash.ui.AlmirApp
import com.example.neondash.util.NotificationHelper

class MainActivity : ComponentActivity() {
    // The chat a notification asked to open; AlmirApp clears it once that chat is shown.
    private var targetChatId by mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.initNotificationChannel(this)
        targetChatId = openChatId(intent)
        setContent {
            AlmirApp(initialChatId = targetChatId, onClearTargetChat = { targetChatId = null })
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        targetChatId = openChatId(intent)
    }

    private fun openChatId(intent: Intent?): Int? =
        intent?.takeIf { it.hasExtra("open_chat_id") }?.getIntExtra("open_chat_id", 0)
}
