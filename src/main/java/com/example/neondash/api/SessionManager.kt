/*
 * Persists the signed-in user's session and profile in a private SharedPreferences file, reading
 * each value back from it on every property access instead of caching it. Property setters write
 * one key each, saveUser writes a whole profile in one batch, and logout wipes the file, per-chat
 * mute flags included.
 */
package com.example.neondash.api

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("demo_app_session", Context.MODE_PRIVATE)

    /**
     * Assigning null removes the stored token, which makes isLoggedIn false.
     */
    var token: String?
        get() = prefs.getString("jwt_token", null)
        set(value) { prefs.edit().putString("jwt_token", value).apply() }

    /**
     * -1 means no stored user, and isLoggedIn treats any id of zero or below as not logged in.
     */
    var userId: Int
        get() = prefs.getInt("user_id", -1)
        set(value) { prefs.edit().putInt("user_id", value).apply() }

    var phone: String
        get() = prefs.getString("user_phone", "") ?: ""
        set(value) { prefs.edit().putString("user_phone", value).apply() }

    var name: String
        get() = prefs.getString("user_name", "") ?: ""
        set(value) { prefs.edit().putString("user_name", value).apply() }

    var username: String
        get() = prefs.getString("user_username", "") ?: ""
        set(value) { prefs.edit().putString("user_username", value).apply() }

    var bio: String
        get() = prefs.getString("user_bio", "") ?: ""
        set(value) { prefs.edit().putString("user_bio", value).apply() }

    /** True only when a token exists AND we know our user id — i.e. a real session. */
    val isLoggedIn: Boolean
        get() = !token.isNullOrEmpty() && userId > 0

    /**
     * Both fields default to empty, so this stays false until a name and username have been saved.
     */
    val isProfileComplete: Boolean
        get() = name.isNotBlank() && username.isNotBlank()

    /**
     * Store a [User] profile. The auth token is only overwritten when a new
     * non-empty [token] is passed (never via the User object, since it carries none).
     */
    fun saveUser(user: User, token: String? = null) {
        // All fields go through one editor and a single apply, so they are stored together, with
        // the disk write done in the background.
        prefs.edit().apply {
            putInt("user_id", user.id)
            putString("user_phone", user.phone)
            putString("user_name", user.name)
            putString("user_username", user.username)
            putString("user_bio", user.bio)
            if (!token.isNullOrEmpty()) {
                putString("jwt_token", token)
            }
        }.apply()
    }

    /**
     * Each chat has its own key; a chat that was never set reads as unmuted.
     */
    fun isChatMuted(chatId: Int): Boolean = prefs.getBoolean("chat_muted_$chatId", false)

    fun setChatMuted(chatId: Int, muted: Boolean) {
        prefs.edit().putBoolean("chat_muted_$chatId", muted).apply()
    }

    fun logout() {
        prefs.edit().clear().apply()
    }
}
