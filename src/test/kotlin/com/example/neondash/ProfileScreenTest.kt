/*
 * Covers the profile screen from the chat list. One test checks name validation, a taken username,
 * a successful save confirmed through server search, and values surviving a relaunch. The other
 * checks that logging out clears the session and cancels posted notifications, so a relaunch lands
 * on the login screen.
 */
package com.example.neondash

import android.app.NotificationManager
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager
import com.example.neondash.util.NotificationHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileScreenTest : AppHarness() {

    @Test fun editProfile() {
        val (token, user) = register("+79992000001", "Ира", "ira")
        register("+79992000002", "Олег", "oleg")
        logIn(token, user)
        launch()
        click("Профиль")
        assertTrue(has("Телефон: +79992000001"))

        type("Ваше имя", "fuck off")
        click("Сохранить")
        // This is asserted right after the click without waiting, so the forbidden-word check
        // happens on the screen before any request.
        assertTrue(has("Имя содержит запрещенные"))
        type("Ваше имя", "Ирина")
        type("Юзернейм", "oleg")
        click("Сохранить")
        // The second user already holds that username, so the server answers 409.
        waitFor("taken error") { has("уже занят") }

        type("Юзернейм", "irina")
        type("О себе", "Люблю чай")
        click("Сохранить")
        waitFor("saved") { has("Профиль успешно обновлен") }
        // Searching for the new username must find exactly one user, which confirms the saved
        // values on the server.
        val saved = runBlocking { ApiClient.searchUsers(token, "irina").getOrThrow() }.single()
        assertEquals(listOf("Ирина", "irina", "Люблю чай"), listOf(saved.name, saved.username, saved.bio))

        controller.destroy()
        launch()
        click("Профиль")
        assertTrue(has("Ирина") && has("irina") && has("Люблю чай"))
        activityBack()
        waitFor("chat list") { has("Чаты") }
    }

    @Test fun logoutReturnsToLogin() {
        val (token, user) = register("+79992000003", "Петр", "petr")
        logIn(token, user)
        launch()
        // Posts a notification first so that the logout step has one to cancel.
        NotificationHelper.showNotification(app, "Петр", "привет", 5)
        click("Профиль")
        click("Выйти из аккаунта")
        waitFor("login") { has("Вход по номеру") }
        assertFalse(SessionManager(app).isLoggedIn)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        controller.destroy()
        // After logout, a fresh launch must open the login screen instead of the chat list.
        launch()
        assertTrue(has("Вход по номеру"))
    }
}
