/*
 * Drives the real MainActivity through login and profile-setup flows against the stub server,
 * using the AppHarness helpers. Tests create accounts directly through ApiClient, store sessions
 * with logIn, launch the activity and then wait for screen texts. The first test checks the start
 * screen for three cases: no session, a complete profile, and a verified user without a profile.
 */
package com.example.neondash

import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppHarness() {

    @Test fun startFollowsTheStoredSession() {
        launch()
        waitFor("login") { has("Вход по номеру") }
        // The activity is destroyed between launches, so each launch builds a new one that reads
        // the stored session again.
        controller.destroy()

        val (token, user) = register("+79990000001", "Анна", "anna")
        logIn(token, user)
        launch()
        waitFor("chat list") { has("Чаты") }
        controller.destroy()

        // verifyCode's user is stored without calling completeProfile, so this session has no
        // finished profile.
        val fresh = runBlocking { ApiClient.verifyCode("+79990000002", ApiClient.sendCode("+79990000002").getOrThrow().second!!).getOrThrow() }
        logIn(fresh.first, fresh.third)
        launch()
        waitFor("profile setup") { has("Создание профиля") }
    }

    @Test fun phoneLogin() {
        register("+79990000003", "Борис", "boris")
        launch()
        type("Номер телефона", "+799900000")
        click("Получить код")
        waitFor("short phone error") { has("Введите корректный номер телефона") }

        // a new number: dev code chip, a short code, back to the phone step, then in
        type("Номер телефона", "+79990000004")
        click("Получить код")
        waitFor("code step") { has("Нажмите сюда для авто-ввода") }
        // A two-digit code is rejected right after the click, without waitFor, so this check needs
        // no server reply.
        type("Код подтверждения", "12")
        click("Войти")
        assertTrue(has("Введите 4-значный код"))
        click("Другой номер")
        assertTrue(has("Вход по номеру"))
        // The click comes without retyping, so the phone step is expected to still hold the new
        // number.
        click("Получить код")
        waitFor("code step again") { has("Нажмите сюда для авто-ввода") }
        click("Нажмите сюда для авто-ввода")
        click("Войти")
        waitFor("profile setup") { has("Создание профиля") }
        assertTrue(SessionManager(app).isLoggedIn)
        assertEquals("+79990000004", SessionManager(app).phone)
        controller.destroy()

        // a known, complete user goes straight to the chat list
        SessionManager(app).logout()
        launch()
        type("Номер телефона", "+79990000003")
        click("Получить код")
        waitFor("code step") { has("Нажмите сюда для авто-ввода") }
        click("Нажмите сюда для авто-ввода")
        click("Войти")
        waitFor("chat list") { has("Чаты") }
        assertEquals("boris", SessionManager(app).username)
    }

    @Test fun profileSetupChecksTheUsernameLive() {
        register("+79990000005", "Вера", "vera")
        val fresh = runBlocking { ApiClient.verifyCode("+79990000006", ApiClient.sendCode("+79990000006").getOrThrow().second!!).getOrThrow() }
        logIn(fresh.first, fresh.third)
        launch()
        type("Ваше имя", "Глеб")
        // "Vera" differs from the registered "vera" only in case, yet the test expects the taken
        // message.
        type("Юзернейм", "Vera")
        waitFor("taken") { has("Этот юзернейм уже занят") }
        type("Юзернейм", "abcd")
        type("Юзернейм", "fuckface")
        // This is asserted immediately, with no waitFor, unlike the taken and free checks.
        assertTrue(has("Юзернейм содержит запрещенные слова"))
        type("Юзернейм", "gleb_k")
        waitFor("free") { has("@gleb_k свободен") }
        click("Начать общение")
        waitFor("chat list") { has("Чаты") }
        // Reads the user back from the server to prove the typed name was saved.
        val me = runBlocking { ApiClient.searchUsers(fresh.first, "gleb_k").getOrThrow() }.single()
        assertEquals("Глеб", me.name)
        assertFalse(has("Создание профиля"))
    }
}
