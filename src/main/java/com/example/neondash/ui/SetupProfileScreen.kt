/*
 * Collects a display name and a username, checks the username first locally and then on the server
 * after a pause in typing, and submits both to finish the profile. The state variables below are
 * shared between the check function, the rendering code and the submit button.
 * checkUsernameDebounced writes the username, availability, checking flag and error text. The UI
 * reads them to colour the border, show the status line and enable the button. On submit the
 * inputs are checked again, completeProfile runs in a coroutine, and on success the user is saved
 * before onComplete is called.
 */
package com.example.neondash.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager
import com.example.neondash.theme.OneUiEmerald
import com.example.neondash.theme.OneUiRed
import com.example.neondash.theme.OxygenBlue
import com.example.neondash.util.ProfanityFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onComplete is only invoked after the server accepted the profile and the returned user was
 * handed to sessionManager.saveUser.
 */
@Composable
fun SetupProfileScreen(
    sessionManager: SessionManager,
    onComplete: () -> Unit
) {
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    
    var isCheckingUsername by remember { mutableStateOf(false) }
    // Three states: null means not checked yet (empty, or shorter than 3 characters), true means
    // free, false means rejected locally, taken, or the request failed.
    var isUsernameAvailable by remember { mutableStateOf<Boolean?>(null) }
    // Holds the message for a false availability; the status line falls back to a generic text
    // when it is null.
    var usernameErrorText by remember { mutableStateOf<String?>(null) }
    
    // isLoading covers the submit request only; errorMessage is the banner under the button and is
    // separate from usernameErrorText.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    val scope = rememberCoroutineScope()
    // Keeps the pending server check so each new keystroke can cancel it; together with the 400 ms
    // delay, only input that stays unchanged for 400 ms reaches the server.
    var checkJob by remember { mutableStateOf<Job?>(null) }

    fun checkUsernameDebounced(newUsername: String) {
        // Normalises input before storing it, so the field shows the cleaned text: " @User_1 "
        // becomes "user_1" (trimmed, every @ removed, lowercased).
        val cleanUsername = newUsername.trim().replace("@", "").lowercase()
        username = cleanUsername
        // Cancelling first ensures a slower earlier check cannot overwrite the state for the newer
        // text.
        checkJob?.cancel()
        isCheckingUsername = false
        usernameErrorText = null
        
        // 1. Локальная проверка на Bad Words
        val localError = ProfanityFilter.validateUsername(cleanUsername)
        // The isNotEmpty guard means a cleared field never shows a filter error, even if the
        // filter returns one for empty input.
        if (localError != null && cleanUsername.isNotEmpty()) {
            usernameErrorText = localError
            isUsernameAvailable = false
            return
        }

        // Short names like "ab" skip the network and reset availability to null, which hides the
        // status line and restores the default border colour.
        if (cleanUsername.length < 3) {
            isUsernameAvailable = null
            return
        }

        // 2. Сетевая проверка со Spinner'ом и задержкой
        isCheckingUsername = true
        // The job runs in the composition's scope, so it is cancelled when the screen leaves
        // composition.
        checkJob = scope.launch {
            delay(400) // Задержка 0.4 сек
            val result = ApiClient.checkUsername(cleanUsername)
            // The spinner text is cleared before the result is applied, so the status line
            // switches straight to the outcome.
            isCheckingUsername = false
            
            result.onSuccess { isFree ->
                isUsernameAvailable = isFree
                // A successful response with false means the name is taken; true leaves
                // usernameErrorText null, as reset above.
                if (!isFree) usernameErrorText = "Этот юзернейм уже занят"
            }
            result.onFailure {
                isUsernameAvailable = false
                // Any failure, including a server-side validation error, counts as unavailable and
                // shows the exception message when there is one.
                usernameErrorText = it.message ?: "Недопустимый юзернейм"
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .padding(24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Создание профиля",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Укажите имя и ваш персональный @ник (его можно будет изменить в любой момент)",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp
            )

            Spacer(Modifier.height(36.dp))

            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ваше имя") },
                placeholder = { Text("Как к вам обращаться") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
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

            // Поле Username с Live-Status
            val borderColorUsername = when {
                // Emerald for free, red for rejected, blue while availability is unknown; this
                // only affects the focused border.
                isUsernameAvailable == true -> OneUiEmerald
                isUsernameAvailable == false -> OneUiRed
                else -> OxygenBlue
            }
            
            OutlinedTextField(
                value = username,
                onValueChange = { checkUsernameDebounced(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Юзернейм") },
                placeholder = { Text("user123") },
                prefix = { Text("@", fontWeight = FontWeight.Bold, color = OneUiEmerald) },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    focusedBorderColor = borderColorUsername,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )

            // Checking takes priority over the stored result; with null availability and no check
            // running, the box stays empty.
            Box(modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp)) {
                if (isCheckingUsername) {
                    Text("Проверка ника...", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                } else if (isUsernameAvailable == true) {
                    Text("✓ @${username} свободен", color = OneUiEmerald, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                } else if (isUsernameAvailable == false) {
                    Text(usernameErrorText ?: "✗ Этот юзернейм недоступен", color = OneUiRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(32.dp))

            // A null availability still allows continuing: name "Anna" with username "abc" enables
            // the button as long as the last check did not return false.
            val canContinue = !isLoading && name.isNotBlank() && username.length >= 3 && isUsernameAvailable != false

            Button(
                onClick = {
                    val nameErr = ProfanityFilter.validateName(name)
                    if (nameErr != null) { errorMessage = nameErr; return@Button }
                    
                    val usernameErr = ProfanityFilter.validateUsername(username)
                    if (usernameErr != null) { errorMessage = usernameErr; return@Button }
                    
                    if (isUsernameAvailable == false) { errorMessage = usernameErrorText ?: "Выберите другой юзернейм"; return@Button }

                    errorMessage = null
                    isLoading = true
                    scope.launch {
                        // Without a stored token, an empty string is sent as the token.
                        val token = sessionManager.token ?: ""
                        // The name is trimmed here because its field stores raw input; the
                        // username is already trimmed in checkUsernameDebounced.
                        val res = ApiClient.completeProfile(token, name.trim(), username.trim())
                        // Cleared before handling the result so the button becomes usable again
                        // after a failure.
                        isLoading = false
                        res.onSuccess { 
                            // The user is saved before onComplete so the next screen can read it
                            // from sessionManager.
                            sessionManager.saveUser(it)
                            onComplete() 
                        }
                        // On failure the screen stays open and shows the server message in the
                        // banner below.
                        res.onFailure { errorMessage = it.message ?: "Ошибка сохранения профиля" }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = canContinue,
                shape = RoundedCornerShape(27.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OxygenBlue)
            ) {
                // The spinner replaces the label while the request runs; the button is also
                // disabled then through canContinue.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.5.dp)
                } else {
                    Text("Начать общение", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // Visibility follows errorMessage, and setting it to null at the start of a valid
            // submit hides the banner.
            AnimatedVisibility(visible = errorMessage != null) {
                // The let guard is needed because errorMessage is already null while the banner
                // animates out, so the content renders nothing at that point.
                errorMessage?.let {
                    Box(modifier = Modifier.fillMaxWidth().padding(top = 16.dp).clip(RoundedCornerShape(14.dp)).background(OneUiRed.copy(alpha = 0.12f)).padding(14.dp)) {
                        Text(text = it, color = OneUiRed, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
