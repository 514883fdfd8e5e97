/*
 * Sends the trimmed name, username and bio to the server with the session token. It then stores
 * the returned user and reports success or failure through Compose state.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableState
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager

suspend fun saveProfile(sessionManager: SessionManager,
    nameVal: MutableState<String>,
    usernameVal: MutableState<String>,
    bioVal: MutableState<String>,
    isSaving: MutableState<Boolean>,
    successMsg: MutableState<String?>,
    errorMsg: MutableState<String?>) {
    val token = sessionManager.token ?: ""
    val result = ApiClient.updateProfile(token, nameVal.value.trim(), usernameVal.value.trim(), bioVal.value.trim())
    isSaving.value = false
    // The session copy is replaced by the server's response, not by the typed values.
    result.onSuccess { updatedUser -> sessionManager.saveUser(updatedUser)
        successMsg.value = "Профиль успешно обновлен"
    }
    result.onFailure { error -> errorMsg.value = error.message ?: "Ошибка сохранения" }
}
