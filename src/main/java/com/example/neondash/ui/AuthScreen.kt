/*
 * Runs a two-step phone sign-in. Step 1 collects a number and requests a code, and step 2 takes
 * the code and verifies it, with a back path and a timed resend. All screen state lives in
 * remembered MutableState holders. The composable reads them through delegated locals, while
 * sendAuthCode, verifyAuthCode and resendAuthCode receive the holders themselves, so whatever
 * those helpers read or assign is what the UI recomposes from. The step value decides which
 * inputs, titles, back handling and countdown are active, and each click handler validates
 * locally, sets isLoading, then launches its helper in the screen's coroutine scope.
 */
package com.example.neondash.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.neondash.api.SessionManager
import com.example.neondash.theme.OneUiEmerald
import com.example.neondash.theme.OneUiRed
import com.example.neondash.theme.OxygenBlue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onAuthSuccess is never called here directly; it is only handed to verifyAuthCode together with
 * sessionManager.
 */
@Composable
fun AuthScreen(
    sessionManager: SessionManager,
    onAuthSuccess: (isProfileComplete: Boolean) -> Unit
) {
    // The phone starts prefilled with "+7", and the field's change handler keeps a leading plus
    // from then on.
    val phoneState = remember { mutableStateOf("+7") }
    val codeState = remember { mutableStateOf("") }
    // 1 means phone input and 2 means code input; every branch below tests for exactly these two
    // values.
    val stepState = remember { mutableIntStateOf(1) }
    val isLoadingState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val infoMessageState = remember { mutableStateOf<String?>(null) }
    // Holds a code to show as a tap-to-fill chip on step 2; this composable never assigns it and
    // only passes the holder on.
    val devCodeState = remember { mutableStateOf<String?>(null) }
    // Seconds left before resend is offered; it is reset to 60 each time step 2 is entered.
    val resendTimerState = remember { mutableIntStateOf(60) }
    var phone by phoneState
    var code by codeState
    var step by stepState
    var isLoading by isLoadingState
    var errorMessage by errorMessageState
    var infoMessage by infoMessageState
    // Declared val because nothing in this composable assigns devCode; any write has to go through
    // devCodeState, which is handed to sendAuthCode and resendAuthCode.
    val devCode by devCodeState
    var resendTimer by resendTimerState

    // Coroutines launched from this scope are cancelled when the composable leaves the
    // composition; it carries the requests and the resend countdown.
    val scope = rememberCoroutineScope()

    //  System back on the code step returns to phone input
    BackHandler(enabled = step == 2) {
        step = 1
        errorMessage = null
        infoMessage = null
    }

    // Keyed on step, so every step change cancels the previous run and starts a new one, and
    // leaving step 2 stops the countdown. On entering step 2 the timer resets to 60 and drops by
    // one per second, e.g. 45 after 15 seconds, and reaches 0 after 60 ticks, when the resend
    // button appears.
    LaunchedEffect(step) {
        if (step == 2) {
            resendTimer = 60
            while (resendTimer > 0) {
                delay(1000)
                resendTimer--
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .padding(24.dp)
    ) {

        Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {

            //  Header with back button
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The round back button exists only on step 2; unlike system back it changes the
                // step alone and leaves any messages in place.
                if (step == 2) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable {
                                step = 1
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("←", fontSize = 22.sp, color = MaterialTheme.colorScheme.onSurface)
                    }
                    Spacer(Modifier.width(16.dp))
                }
                Box(
                    Modifier.size(50.dp).clip(RoundedCornerShape(16.dp)).background(OxygenBlue),
                    contentAlignment = Alignment.Center
                ) {
                    Text("A", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(24.dp))

            Text(
                if (step == 1) "Вход по номеру" else "Подтверждение",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )

            // The step 2 subtitle repeats the number being confirmed, read from the current phone
            // state.
            Text(
                text = if (step == 1) "Введите номер телефона для авторизации в Orbitline"
                       else "Введите код подтверждения для номера $phone",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 8.dp)
            )

            Spacer(Modifier.height(32.dp))

            //  STEP 1: PHONE INPUT
            if (step == 1) {
                // Each edit clears any error and forces a leading plus: "79" becomes "+79", an
                // emptied field becomes "+", and text already starting with "+" is kept as typed.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { v ->
                        errorMessage = null
                        phone = if (v.startsWith("+")) v else if (v.isEmpty()) "+" else "+$v"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Номер телефона") },
                    placeholder = { Text("+7 999 000 00 00") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        focusedBorderColor = OxygenBlue,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline
                    )
                )

                Spacer(Modifier.height(24.dp))

                // remember(scope) keeps one lambda across recompositions, yet it still sees
                // current input because phone, errorMessage and isLoading are delegated locals
                // read through their holders at call time, not copied when the lambda is made. A
                // number under 11 characters, plus included, only sets the error; "+7999000000"
                // has 11 and passes. isLoading is set before the launch so the button turns into a
                // spinner at once.
                val requestCode: () -> Unit = remember(scope) {
                    requestCode@{
                        if (phone.length < 11) {
                            errorMessage = "Введите корректный номер телефона"
                            return@requestCode
                        }
                        errorMessage = null
                        isLoading = true
                        scope.launch {
                            sendAuthCode(phoneState, isLoadingState, infoMessageState, devCodeState, stepState, errorMessageState)
                        }
                    }
                }

                // Enabled at 10 or more characters and only while no request is running, so a
                // second tap cannot start another request until isLoading is cleared.
                Button(
                    onClick = requestCode,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = !isLoading && phone.length >= 10,
                    shape = RoundedCornerShape(27.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OxygenBlue)
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.5.dp)
                    } else {
                        Text("Получить код", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

            } else {
                //  STEP 2: CODE INPUT

                //  DEV CODE CHIP (TAP TO FILL)
                devCode?.let { currentDevCode ->
                    val fillCode = remember(currentDevCode) { { code = currentDevCode } }
                    // Shown only while devCode is non-null; tapping anywhere on the chip copies
                    // that code into the field. fillCode is remembered per code value, so a new
                    // code yields a handler that fills the new one.
                    Box(Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(OxygenBlue.copy(alpha=0.12f))
                        .border(1.dp, OxygenBlue.copy(alpha=0.3f), RoundedCornerShape(18.dp))
                        .clickable(onClick = fillCode)
                        .padding(16.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Код подтверждения:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                Text(currentDevCode, color = OxygenBlue, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 4.sp)
                                Text("Нажмите сюда для авто-ввода", color = OxygenBlue, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                            }
                            Box(Modifier.clip(RoundedCornerShape(12.dp)).background(OxygenBlue).padding(horizontal=14.dp, vertical=8.dp)) {
                                Text("Вставить", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                }

                // An edit that would exceed six characters is dropped entirely and the field keeps
                // its previous text; shorter edits replace it and clear any error.
                OutlinedTextField(
                    value = code,
                    onValueChange = { v -> errorMessage = null; if (v.length <= 6) code = v },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код подтверждения") },
                    placeholder = { Text("0000") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        focusedBorderColor = OxygenBlue,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline
                    )
                )

                Spacer(Modifier.height(20.dp))

                // Keyed on scope, sessionManager and onAuthSuccess, so a new manager or callback
                // gives a fresh lambda, while code is read at call time as in requestCode. Fewer
                // than four characters only sets the error; four to six go on to verifyAuthCode,
                // which receives the holders rather than their current values.
                val verifyCode: () -> Unit = remember(scope, sessionManager, onAuthSuccess) {
                    verifyCode@{
                        if (code.length < 4) {
                            errorMessage = "Введите 4-значный код"
                            return@verifyCode
                        }
                        errorMessage = null
                        isLoading = true
                        scope.launch {
                            verifyAuthCode(phoneState, codeState, isLoadingState, sessionManager, onAuthSuccess, errorMessageState)
                        }
                    }
                }

                // Enabled for any non-empty code while idle; the four-character minimum is checked
                // inside verifyCode.
                Button(
                    onClick = verifyCode,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = !isLoading && code.isNotEmpty(),
                    shape = RoundedCornerShape(27.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OxygenBlue)
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.5.dp)
                    } else {
                        Text("Войти", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                Spacer(Modifier.height(12.dp))

                //  Bottom row: Back + Resend
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Returns to step 1 without clearing messages; the step change also cancels
                    // the countdown effect.
                    TextButton(onClick = { step = 1 }) {
                        Text("← Другой номер", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }

                    Spacer(Modifier.weight(1f))

                    //  Resend with timer
                    if (resendTimer > 0) {
                        // Shown while seconds remain and replaced by the resend button once the
                        // timer reaches 0.
                        Text("Повтор через ${resendTimer}с", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    } else {
                        // This countdown runs in scope, not in the LaunchedEffect, so a step
                        // change does not restart it. It only ticks if resendAuthCode leaves
                        // resendTimer above zero; otherwise the loop ends at once and the resend
                        // button stays visible.
                        val resend: () -> Unit = remember(scope) {
                            {
                                scope.launch {
                                    resendAuthCode(phoneState, devCodeState, resendTimerState)
                                    while (resendTimer > 0) {
                                        delay(1000)
                                        resendTimer--
                                    }
                                }
                            }
                        }
                        TextButton(onClick = resend) {
                            Text("Выслать повторно", color = OxygenBlue)
                        }
                    }
                }
            }

            // Errors take priority: the info banner below is visible only while errorMessage is
            // null, so an error hides an info note without clearing it, and the note returns once
            // the error is cleared by the next edit.
            AnimatedVisibility(visible = errorMessage != null) {
                errorMessage?.let { msg ->
                    Box(Modifier.fillMaxWidth().padding(top = 16.dp)
                        .clip(RoundedCornerShape(14.dp)).background(OneUiRed.copy(alpha = 0.12f)).padding(14.dp)
                    ) {
                        Text(msg, color = OneUiRed, fontSize = 14.sp)
                    }
                }
            }

            AnimatedVisibility(visible = infoMessage != null && errorMessage == null) {
                infoMessage?.let { msg ->
                    Box(Modifier.fillMaxWidth().padding(top = 16.dp)
                        .clip(RoundedCornerShape(14.dp)).background(OneUiEmerald.copy(alpha = 0.12f)).padding(14.dp)
                    ) {
                        Text(msg, color = OneUiEmerald, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
