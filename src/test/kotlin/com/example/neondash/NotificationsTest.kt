/*
 * Checks that MainActivity's polling posts notifications for wakes and new messages only when it
 * should. Each test starts from a chat between two users. The partner's side acts through
 * ApiClient, and notifications are matched to a chat by the open_chat_id in their content intent.
 * Between steps, cancelAll plus two polls shows that nothing is posted again, and that muted or
 * currently open chats post nothing.
 */
package com.example.neondash

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager
import com.example.neondash.api.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppHarness() {
    private lateinit var alice: Pair<String, User>
    private lateinit var bob: Pair<String, User>
    private var withBob = 0
    /**
     * This is a getter, so each read takes a fresh shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun chat() {
        alice = register("+79993000001", "Алиса", "alice")
        bob = register("+79993000002", "Боб", "bob_b")
        withBob = runBlocking { ApiClient.getOrCreateChat(alice.first, bob.second.id).getOrThrow().first }
    }

    /**
     * A notification belongs to a chat when its content intent carries that id as open_chat_id. 0
     * is the fallback, so a notification without the extra never matches a real chat.
     */
    private fun posted(chatId: Int): Notification? = notifications.allNotifications.firstOrNull {
        shadowOf(it.contentIntent).savedIntent.getIntExtra("open_chat_id", 0) == chatId
    }

    private fun bobSays(text: String) = runBlocking { ApiClient.sendMessage(bob.first, withBob, alice.second.id, text).getOrThrow() }

    /** Lets two of MainActivity's polls pass. */
    private fun pollTwice() = repeat(2) { idle(110) }

    @Test fun wakesAndNewMessagesPostOnce() {
        logIn(alice.first, alice.second)
        launch()
        waitFor("chat list") { has("@bob_b") }
        runBlocking { ApiClient.wakeUpUser(bob.first, withBob).getOrThrow() }
        // The server hands out a pending wake once and deletes it on that read. The empty check
        // after cancelAll and two polls therefore shows the app does not post it again.
        waitFor("wake notification") { posted(withBob) != null }
        NotificationManagerCompat.from(app).cancelAll()
        pollTwice()
        assertTrue("a wake is posted once", notifications.allNotifications.isEmpty())

        bobSays("Ты спишь?")
        waitFor("message notification") { posted(withBob) != null }
        val n = posted(withBob)!!
        // The title is the sender's name and the text is the message itself.
        assertEquals("Боб", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Ты спишь?", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        NotificationManagerCompat.from(app).cancelAll()

        // Muting is a local setting, so the server still stores the message, and only the posting
        // is suppressed.
        SessionManager(app).setChatMuted(withBob, true)
        bobSays("Ау")
        pollTwice()
        assertTrue("a muted chat posts none", notifications.allNotifications.isEmpty())
    }

    @Test fun openChatPostsNoneAndANotificationOpensItsChat() {
        logIn(alice.first, alice.second)
        bobSays("Первое")
        launch(Intent(app, MainActivity::class.java).putExtra("open_chat_id", withBob))
        waitFor("the open chat") { has("Первое") }
        bobSays("Второе")
        waitFor("the message in the open chat") { has("Второе") }
        pollTwice()
        assertTrue("the open chat posts none", notifications.allNotifications.isEmpty())

        activityBack()
        waitFor("chat list") { has("Поиск людей") }
        bobSays("Третье")
        waitFor("notification") { posted(withBob) != null }
        // Delivers the notification's own saved intent to the running activity, as tapping it
        // would. The chat must open from the list.
        controller.newIntent(shadowOf(posted(withBob)!!.contentIntent).savedIntent)
        waitFor("the chat opened from the notification") { has("Третье") && !has("Поиск людей") }
    }
}
