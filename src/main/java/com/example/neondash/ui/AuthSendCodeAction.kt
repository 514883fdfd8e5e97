/*
 * Requests a sign-in code for the entered phone and moves the screen to step 2 on success, or
 * shows an error on failure.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.neondash.api.ApiClient

suspend fun sendAuthCode(phone: MutableState<String>,
    isLoading: MutableState<Boolean>,
    infoMessage: MutableState<String?>,
    devCode: MutableState<String?>,
    step: MutableIntState,
    errorMessage: MutableState<String?>) {
    val result = ApiClient.sendCode(phone.value)
    // Cleared before both branches, so loading stops whether the request succeeded or failed.
    isLoading.value = false
    result.onSuccess { info -> infoMessage.value = info.first; devCode.value = info.second; step.intValue = 2
    }
    result.onFailure { error -> errorMessage.value = error.message ?: "Ошибка отправки СМС" }
}
