/*
 * Re-requests the sign-in code for the current phone number and restarts the sixty-second resend
 * countdown.
 */
package com.example.neondash.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.neondash.api.ApiClient

suspend fun resendAuthCode(phone: MutableState<String>,
    devCode: MutableState<String?>,
    resendTimer: MutableIntState) {
    val result = ApiClient.sendCode(phone.value)
    // On failure, devCode keeps its previous value and no error is shown.
    result.onSuccess { info -> devCode.value = info.second }
    // The countdown restarts whether or not the resend succeeded
    resendTimer.intValue = 60
}
