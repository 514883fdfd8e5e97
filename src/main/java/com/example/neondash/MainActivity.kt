/*
 * Hosts the Compose app and, while the activity is at least started, polls the server every five
 * seconds to post notifications. A chat id carried by a launch or a later intent goes into
 * targetChatId, which AlmirApp receives and resets through its callback. Each poll posts pending
 * wakes first. It then compares every chat's unread count with the map from the previous poll, and
 * it notifies only for chats whose count rose and that are not muted. The first poll after login
 * only records that map.
 */
package com.example.neondash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager
import com.example.neondash.ui.AlmirApp
import com.example.neondash.ui.messagePreview
import com.example.neondash.util.NotificationHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // The chat a notification asked to open; AlmirApp clears it once that chat is shown.
    private var targetChatId by mutableStateOf<Int?>(null)

    // Unread counts per chat at the last poll; null until the first poll has set the baseline.
    private var lastUnread: Map<Int, Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.initNotificationChannel(this)
        // Only Android 13 and later need the runtime notification permission; the result callback
        // is empty, so a refusal is not acted on here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Read before setContent so the first composition already has the chat to open.
        targetChatId = openChatId(intent)
        setContent {
            AlmirApp(initialChatId = targetChatId, onClearTargetChat = { targetChatId = null })
        }
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this loop when the activity falls below STARTED and starts
            // it again on return, so polling happens only while the activity is started and begins
            // at once each time.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    pollNotifications()
                    delay(5000)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one instead of the launch intent.
        setIntent(intent)
        targetChatId = openChatId(intent)
    }

    /**
     * The hasExtra check keeps an ordinary launch at null; without it getIntExtra would return its
     * default 0 and chat 0 would be targeted.
     */
    private fun openChatId(intent: Intent?): Int? =
        intent?.takeIf { it.hasExtra("open_chat_id") }?.getIntExtra("open_chat_id", 0)

    /** Posts pending wakes, and new messages in chats that aren't muted; NotificationHelper skips the open chat. */
    private suspend fun pollNotifications() {
        val session = SessionManager(this)
        val token = session.token
        if (!session.isLoggedIn || token == null) {
            // Dropping the baseline means the first poll after the next login records counts
            // without notifying.
            lastUnread = null
            return
        }
        ApiClient.getPendingWakes(token).onSuccess { wakes ->
            wakes.forEach { NotificationHelper.showNotification(this, "🔔 Вас будят!", it.message, it.chatId) }
        }
        ApiClient.getChats(token).onSuccess { chats ->
            val previous = lastUnread
            // Replaced before comparing, and only on success, so a failed request keeps the old
            // baseline for the next poll.
            lastUnread = chats.associate { it.chatId to it.unreadCount }
            if (previous == null) return@onSuccess
            // Example: previous {5: 2}; now chat 5 has 3 unread and new chat 9 has 1, so both
            // notify (chat 9 compares with 0) unless muted. A count that stays or falls never
            // notifies.
            chats.filter { it.unreadCount > (previous[it.chatId] ?: 0) && !session.isChatMuted(it.chatId) }.forEach {
                NotificationHelper.showNotification(this, it.partner.name, messagePreview(it.lastMessage), it.chatId)
            }
        }
    }
}
