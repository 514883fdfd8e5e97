package com.example.neondash.ui

import androidx.compose.runtime.MutableState
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager

suspend fun verifyAuthCode(phone: MutableState<String>,
    code: MutableState<String>,
    isLoading: MutableState<Boolean>,
    sessionManager: SessionManager,
    onAuthSuccess: (needsSetup: Boolean) -> Unit,
    errorMessage: MutableState<String?>) {
    val phoneValue = phone.value
    val codeValue = code.value
    val result = ApiClient.verifyCode(phoneValue, codeValue)
    isLoading.value = false
    result.onSuccess { t -> val token = t.first; val needsSetup = t.second; val user = t.third
        // The session is saved before the callback runs, so the token is stored first.
        sessionManager.saveUser(user, token)
        onAuthSuccess(needsSetup)
    }
    // Falls back to a fixed message when the error carries none.
    result.onFailure { error -> errorMessage.value = error.message ?: "Неверный код" }
}
