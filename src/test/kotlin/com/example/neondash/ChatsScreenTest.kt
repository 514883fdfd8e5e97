/*
 * Tests the chat list screen and the account-level operations behind it against the server:
 * listing chats with their last message and unread count, finding people, the long-press menu, and
 * the update offer. Three users are registered before each test. Chats and messages are created
 * directly through ApiClient by whichever side the case needs before the app is logged in and
 * launched. Each test checks the screen by labels and then confirms the server's state through
 * ApiClient.
 */
package com.example.neondash

import android.content.Intent
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager
import com.example.neondash.api.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ChatsScreenTest : AppHarness() {
    private lateinit var alice: Pair<String, User>
    private lateinit var bob: Pair<String, User>
    private lateinit var carl: Pair<String, User>

    /**
     * Runs before each test, so every test starts with the same three registered users. Their
     * (token, user) pairs are used by chatWith and send.
     */
    @Before fun users() {
        alice = register("+79991000001", "Алиса", "alice")
        bob = register("+79991000002", "Боб", "bob_b")
        carl = register("+79991000003", "Карл", "carl")
    }

    /**
     * Returns only the chat id (first of the pair). The chat is created or found on the server
     * from the given user's side.
     */
    private fun chatWith(from: Pair<String, User>, to: Int) =
        runBlocking { ApiClient.getOrCreateChat(from.first, to).getOrThrow().first }

    private fun send(from: Pair<String, User>, chatId: Int, to: Int, text: String) =
        runBlocking { ApiClient.sendMessage(from.first, chatId, to, text).getOrThrow() }

    /**
     * Expected counts: two unread from the second user, and one from the third user's voice
     * message. The voice message is listed by its "🎤" caption instead of any text.
     */
    @Test fun listShowsChatsWithLastMessageAndUnreadCount() {
        val withBob = chatWith(bob, alice.second.id)
        send(bob, withBob, alice.second.id, "Привет")
        send(bob, withBob, alice.second.id, "Ты тут?")
        val withCarl = chatWith(alice, carl.second.id)
        // The third user's clip is sent into a chat the logged-in user created. The file holds one
        // byte so the server accepts it, and the Result is not checked.
        runBlocking { ApiClient.sendVoiceMessage(carl.first, withCarl, alice.second.id, java.io.File.createTempFile("voice", ".m4a").apply { writeText("x") }, 3) }
        logIn(alice.first, alice.second)
        launch()
        waitFor("both chats") { has("@bob_b") && has("@carl") }
        // The row text ends with name, username, last message and unread count. endsWith leaves
        // any leading text of the row unchecked.
        assertTrue(text(node("@bob_b")).endsWith("Боб  @bob_b Ты тут? 2"))
        assertTrue(text(node("@carl")).endsWith("Карл  @carl 🎤 Голосовое сообщение 1"))
        click("@bob_b")
        // Leaving the list is detected by its search field disappearing.
        waitFor("the conversation") { !has("Поиск людей") }
    }

    @Test fun findPeopleOpensOrCreatesTheChat() {
        logIn(alice.first, alice.second)
        launch()
        // "кар" matches the name case-insensitively. The server searches name, username and phone,
        // and only among users with a completed profile.
        type("Поиск людей", "кар")
        waitFor("search result") { has("@carl") }
        click("@carl")
        waitFor("the conversation") { !has("Поиск людей") }
        // Opening the search result must have created exactly one chat on the server.
        assertEquals(listOf("carl"), runBlocking { ApiClient.getChats(alice.first).getOrThrow() }.map { it.partner.username })

        controller.destroy()
        launch()
        click("Все люди")
        // The directory lists every complete user, including the logged-in one, marked as self.
        waitFor("directory") { has("@bob_b") && has("Алиса (вы)") }
        click("@bob_b")
        waitFor("the conversation") { !has("Поиск людей") }
        assertEquals(2, runBlocking { ApiClient.getChats(alice.first).getOrThrow() }.size)
    }

    /**
     * The body runs inside runBlocking, so the suspend calls return Results directly. Each
     * failure's message must equal the server's error text: 401 for an unknown token, and 403 for
     * a chat the caller is not in.
     */
    @Test fun listRequestsFailOnAnErrorStatus() = runBlocking {
        assertEquals("Требуется авторизация", ApiClient.getChats("expired").exceptionOrNull()?.message)
        val withBob = chatWith(bob, alice.second.id)
        assertEquals("Нет доступа к этому чату", ApiClient.getMessages(carl.first, withBob).exceptionOrNull()?.message)
    }

    @Test fun chatMenuWakesMutesAndDeletes() {
        val dave = register("+79991000004", "Даша", "dasha")
        val withBob = chatWith(alice, bob.second.id)
        chatWith(alice, carl.second.id)
        chatWith(alice, dave.second.id)
        logIn(alice.first, alice.second)
        launch()
        waitFor("chats") { has("@bob_b") && has("@carl") && has("@dasha") }

        longClick("@bob_b")
        click("Разбудить")
        waitFor("wake toast") { ShadowToast.getTextOfLatestToast()?.contains("Сигнал отправлен @bob_b") == true }
        // The server queues the wake for the partner, and getPendingWakes both returns and removes
        // it, so single() sees exactly this one.
        assertEquals(withBob, runBlocking { ApiClient.getPendingWakes(bob.first).getOrThrow() }.single().chatId)

        longClick("@bob_b")
        click("Выключить уведомления")
        // Muting is kept locally in SessionManager, with no server request, so it is checked right
        // after the click without waiting.
        assertTrue(SessionManager(app).isChatMuted(withBob))
        longClick("@bob_b")
        click("Включить уведомления")
        assertTrue(!SessionManager(app).isChatMuted(withBob))

        longClick("@carl")
        click("Удалить у меня")
        waitFor("carl's chat gone") { !has("@carl") }
        // "Delete for me" only hides the chat for the user who deletes it. The other member still
        // has it.
        assertEquals(1, runBlocking { ApiClient.getChats(carl.first).getOrThrow() }.size)

        // the list has just been reloaded: bob's deletion for all isn't shown yet, so alice's wake meets the stand-in's error
        runBlocking { ApiClient.deleteChat(bob.first, withBob, "all").getOrThrow() }
        longClick("@bob_b")
        click("Разбудить")
        waitFor("error toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Ошибка: ") == true }

        longClick("@dasha")
        click("Удалить у всех")
        waitFor("dasha's chat gone") { !has("@dasha") }
        // "Delete for all" removes the chat together with its messages and wakes, so the other
        // member is left with none.
        assertTrue(runBlocking { ApiClient.getChats(dave.first).getOrThrow() }.isEmpty())
    }

    @Test fun offeredUpdateDownloadsAndStartsTheInstall() {
        // The installed build counts as version 1. Raising the server's versionCode to 2 makes the
        // version reply offer an update.
        server.versionCode = 2
        logIn(alice.first, alice.second)
        val activity = launch()
        waitFor("update card") { has("Доступна версия") }
        click("Обновить")
        waitFor("install intent") { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The apk is saved as cacheDir/shared/update.apk and handed to the installer through the
        // app's FileProvider content Uri.
        assertEquals("content://com.example.neondash.fileprovider/shared/update.apk", install.data.toString())
        assertTrue(java.io.File(app.cacheDir, "shared/update.apk").length() > 0)
    }
}
