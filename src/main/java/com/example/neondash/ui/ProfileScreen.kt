/*
 * Shows an editable profile form whose name, username and bio fields start from the values in
 * SessionManager and are then held in local Compose state. Save checks the name and then the
 * username with ProfanityFilter. If either check fails, its message is shown in red and nothing is
 * sent. If both pass, both messages are cleared, isSaving is set and saveProfile is launched in
 * the screen's coroutine scope with the state holders, so it can write its outcome back into them.
 * Both the on-screen arrow and system back call onNavigateBack. Logout clears the session and the
 * app's notifications before handing control to onLogout.
 */
package com.example.neondash.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.neondash.api.SessionManager
import com.example.neondash.theme.OneUiEmerald
import com.example.neondash.theme.OneUiRed
import com.example.neondash.theme.OxygenBlue
import com.example.neondash.theme.fieldColors
import com.example.neondash.util.NotificationHelper
import com.example.neondash.util.ProfanityFilter
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    sessionManager: SessionManager,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so these initial values are read from sessionManager only on first
    // composition; later changes to the session do not reach the fields while the screen stays
    // composed.
    val name = remember { mutableStateOf(sessionManager.name) }
    val username = remember { mutableStateOf(sessionManager.username) }
    val bio = remember { mutableStateOf(sessionManager.bio) }
    // isSaving, successMsg and errorMsg are passed as MutableState holders to saveProfile, which
    // can then drive the spinner and the result messages from its coroutine.
    val isSaving = remember { mutableStateOf(false) }
    val successMsg = remember { mutableStateOf<String?>(null) }
    val errorMsg = remember { mutableStateOf<String?>(null) }

    // Routes system back to the same callback as the arrow button, so both leave the screen the
    // same way.
    BackHandler(onBack = onNavigateBack)

    // Each edit clears both result messages, so an old success or error text never stays next to
    // changed input.
    @Composable
    fun field(label: String, state: androidx.compose.runtime.MutableState<String>, singleLine: Boolean = true) {
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it; successMsg.value = null; errorMsg.value = null },
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            label = { Text(label) },
            singleLine = singleLine,
            shape = RoundedCornerShape(18.dp),
            colors = fieldColors()
        )
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .padding(24.dp)
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(onClick = onNavigateBack),
                    contentAlignment = Alignment.Center
                ) {
                    Text("←", fontSize = 22.sp, color = MaterialTheme.colorScheme.onSurface)
                }
                Spacer(Modifier.width(16.dp))
                Text("Профиль", color = MaterialTheme.colorScheme.onBackground, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(16.dp))
            Text("Телефон: ${sessionManager.phone}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)

            field("Ваше имя", name)
            field("Юзернейм", username)
            // The bio field is the only multi-line field; name and username use the default single
            // line.
            field("О себе", bio, singleLine = false)

            Spacer(Modifier.height(24.dp))

            Button(
                onClick = {
                    val problem = ProfanityFilter.validateName(name.value) ?: ProfanityFilter.validateUsername(username.value)
                    if (problem != null) {
                        successMsg.value = null
                        errorMsg.value = problem
                        // Leaves the click handler before isSaving is set, so the button stays
                        // enabled and the user can correct the input and retry.
                        return@Button
                    }
                    errorMsg.value = null
                    successMsg.value = null
                    isSaving.value = true
                    scope.launch { saveProfile(sessionManager, name, username, bio, isSaving, successMsg, errorMsg) }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = !isSaving.value,
                shape = RoundedCornerShape(27.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OxygenBlue)
            ) {
                if (isSaving.value) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.5.dp)
                } else {
                    Text("Сохранить", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // Both messages are cleared before a save starts and on every edit. Each one appears
            // only when its state is non-null.
            successMsg.value?.let { Text(it, color = OneUiEmerald, fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp)) }
            errorMsg.value?.let { Text(it, color = OneUiRed, fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp)) }

            Spacer(Modifier.height(24.dp))

            // The session is cleared and notifications are cancelled before onLogout runs, so the
            // next screen already sees a logged-out state.
            TextButton(
                onClick = {
                    sessionManager.logout()
                    NotificationHelper.cancelAllNotifications(context)
                    onLogout()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Выйти из аккаунта", color = OneUiRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
