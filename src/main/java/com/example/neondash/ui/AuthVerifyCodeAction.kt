/*
 * Checks the entered code with the server. On success it stores the user and token in the session,
 * then tells the caller whether the profile is complete.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableState
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager

suspend fun verifyAuthCode(phone: MutableState<String>,
    code: MutableState<String>,
    isLoading: MutableState<Boolean>,
    sessionManager: SessionManager,
    onAuthSuccess: (isProfileComplete: Boolean) -> Unit,
    errorMessage: MutableState<String?>) {
    val result = ApiClient.verifyCode(phone.value, code.value)
    isLoading.value = false
    result.onSuccess { (token, isProfileComplete, user) ->
        sessionManager.saveUser(user, token)
        onAuthSuccess(isProfileComplete)
    }
    result.onFailure { error -> errorMessage.value = error.message ?: "Неверный код" }
}
