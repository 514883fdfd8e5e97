/*
 * Shows the chat list, a people search and an app update banner. One effect reloads the chats
 * every three seconds and restarts at once when reloadKey is bumped after a deletion. Another
 * checks the server's app version once against the installed version code. A third searches 300 ms
 * after typing stops, or loads the whole user directory when that toggle is on. While a query or
 * the directory is active, people replace chats in the list area; a long press on a chat opens a
 * menu to wake, mute or delete it. messagePreview also supplies the notification text in
 * MainActivity.
 */
package com.example.neondash.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.example.neondash.api.ApiClient
import com.example.neondash.api.AppVersionInfo
import com.example.neondash.api.ChatItem
import com.example.neondash.api.Message
import com.example.neondash.api.SessionManager
import com.example.neondash.api.User
import com.example.neondash.theme.OneUiEmerald
import com.example.neondash.theme.OneUiRed
import com.example.neondash.theme.OxygenBlue
import com.example.neondash.theme.fieldColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** One line for a chat row or a notification: voice and photo messages get a word instead of their file name. */
fun messagePreview(message: Message?): String = when (message?.type) {
    // A null message means the chat has none yet; any type other than voice or image shows the
    // message text as is.
    null -> "Нет сообщений"
    "voice" -> "🎤 Голосовое сообщение"
    "image" -> "📷 Фото"
    else -> message.text
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatsScreen(
    sessionManager: SessionManager,
    onNavigateToChat: (Int, User) -> Unit,
    onNavigateToProfile: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no session token an empty string is passed to every API call below.
    val token = sessionManager.token ?: ""

    // Snapshot lists, so clearing and refilling them recomposes the rows.
    val chats = remember { mutableStateListOf<ChatItem>() }
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateListOf<User>() }
    val showGlobalDirectory = remember { mutableStateOf(false) }
    val selectedChatForMenu = remember { mutableStateOf<ChatItem?>(null) }
    val availableUpdate = remember { mutableStateOf<AppVersionInfo?>(null) }
    val isDownloadingUpdate = remember { mutableStateOf(false) }
    // Download progress in percent, 0 to 100, written during downloadUpdate.
    val downloadProgress = remember { mutableIntStateOf(0) }
    // Bumped after a deletion so the refresh loop below reloads at once.
    var reloadKey by remember { mutableIntStateOf(0) }

    // Keyed on reloadKey: bumping it cancels the running loop and starts a new one whose first
    // request goes out at once, not after up to three seconds.
    LaunchedEffect(reloadKey) {
        while (true) {
            // On failure the previous list stays shown until a later round succeeds.
            ApiClient.getChats(token).onSuccess { chats.clear(); chats.addAll(it) }
            delay(3000)
        }
    }

    LaunchedEffect(Unit) {
        // Read from PackageManager for this package as one long version code.
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        // The banner appears only when the server's code is strictly greater: 12 against 11 shows
        // it, 11 against 11 does not. A failed check shows nothing.
        ApiClient.checkAppVersion().onSuccess { if (it.versionCode > installed) availableUpdate.value = it }
    }

    // A short pause before searching, so typing sends one request for the final text.
    LaunchedEffect(searchQuery.value, showGlobalDirectory.value) {
        val query = searchQuery.value.trim()
        when {
            // A query wins over the directory toggle; the trimmed text decides, so spaces alone
            // count as no query.
            query.isNotEmpty() -> {
                delay(300)
                ApiClient.searchUsers(token, query).onSuccess { searchResults.clear(); searchResults.addAll(it) }
            }
            // No delay here, since the directory changes only on a toggle and not on every
            // keystroke.
            showGlobalDirectory.value -> ApiClient.getAllUsers(token).onSuccess { searchResults.clear(); searchResults.addAll(it) }
            else -> searchResults.clear()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .padding(horizontal = 16.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Чаты", color = MaterialTheme.colorScheme.onBackground, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { showGlobalDirectory.value = !showGlobalDirectory.value }) {
                Text(if (showGlobalDirectory.value) "Скрыть всех" else "Все люди", color = OxygenBlue)
            }
            TextButton(onClick = onNavigateToProfile) { Text("Профиль", color = OxygenBlue) }
        }

        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Поиск людей") },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = fieldColors()
        )

        // Present only after a successful version check found a newer build.
        availableUpdate.value?.let { update ->
            Column(
                Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(18.dp))
                    .background(OneUiEmerald.copy(alpha = 0.12f)).padding(14.dp)
            ) {
                Text("Доступна версия ${update.version}", color = OneUiEmerald, fontWeight = FontWeight.SemiBold)
                if (update.notes.isNotBlank()) Text(update.notes, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                if (isDownloadingUpdate.value) {
                    Text("Загрузка: ${downloadProgress.intValue}%", fontSize = 13.sp)
                    // The percentage becomes a fraction for the bar: 45 gives 0.45.
                    LinearProgressIndicator(progress = { downloadProgress.intValue / 100f }, modifier = Modifier.fillMaxWidth(), color = OneUiEmerald)
                } else {
                    // The button is replaced by the progress text and bar while
                    // isDownloadingUpdate is true, so one update cannot start twice from here.
                    Button(
                        onClick = { scope.launch { downloadUpdate(context, isDownloadingUpdate, downloadProgress, availableUpdate) } },
                        colors = ButtonDefaults.buttonColors(containerColor = OneUiEmerald)
                    ) { Text("Обновить") }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // isNotBlank here matches the trimmed check in the search effect, so the list area and the
        // search agree on whitespace-only input.
        if (searchQuery.value.isNotBlank() || showGlobalDirectory.value) {
            Text(
                if (searchQuery.value.isNotBlank()) "Результаты поиска" else "Все пользователи",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
            )
            // Also shown before the first results arrive; old results stay visible until a new
            // search replaces them.
            if (searchResults.isEmpty()) {
                Text("Никого не найдено", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 16.dp))
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(searchResults.size, key = ItemKeyLambda({ (it as User).id }, searchResults)) { i ->
                    val user = searchResults[i]
                    // The current user can appear in results; the row is marked and isSelf is
                    // passed to OpenOrCreateChatAction.
                    val isSelf = user.id == sessionManager.userId
                    val open = OpenOrCreateChatAction(scope, token, user, searchResults, onNavigateToChat, isSelf, searchQuery, showGlobalDirectory)
                    PersonRow(
                        title = if (isSelf) "${user.name} (вы)" else user.name,
                        subtitle = "@${user.username}",
                        modifier = Modifier.clickable(onClick = open)
                    )
                }
            }
        } else {
            // The hint also shows until the first reload succeeds.
            if (chats.isEmpty()) {
                Text(
                    "Пока нет диалогов. Найдите собеседника через поиск.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 16.dp)
                )
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by chatId, so a reload that reorders chats keeps each row with
                // its chat.
                items(chats.size, key = ItemKeyLambda({ (it as ChatItem).chatId }, chats)) { i ->
                    val chat = chats[i]
                    PersonRow(
                        title = "${chat.partner.name}  @${chat.partner.username}",
                        subtitle = messagePreview(chat.lastMessage),
                        unreadCount = chat.unreadCount,
                        modifier = Modifier.combinedClickable(
                            onClick = OpenChatAction(onNavigateToChat, chat),
                            onLongClick = SelectChatForMenuAction(chat, selectedChatForMenu)
                        )
                    )
                }
            }
        }
    }

    // A long press on a chat sets selectedChatForMenu and shows this menu; every choice closes it
    // before acting.
    selectedChatForMenu.value?.let { chat ->
        val close = { selectedChatForMenu.value = null }
        // Read when the dialog composes, so the mute label matches the state at the moment the
        // menu opened.
        val muted = sessionManager.isChatMuted(chat.chatId)
        AlertDialog(
            onDismissRequest = close,
            title = { Text(chat.partner.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { close(); scope.launch { wakeUser(token, chat, context) } }) {
                        Text("🔔 Разбудить", color = OxygenBlue)
                    }
                    // Toggling writes the opposite of the value shown, so a second use of the menu
                    // switches it back.
                    TextButton(onClick = { close(); sessionManager.setChatMuted(chat.chatId, !muted) }) {
                        Text(if (muted) "🔊 Включить уведомления" else "🔕 Выключить уведомления", color = OxygenBlue)
                    }
                    // reloadKey is bumped after deleteChatForMe returns, so the reload that
                    // follows sees the server's state after the call.
                    TextButton(onClick = { close(); scope.launch { deleteChatForMe(token, chat, context); reloadKey++ } }) {
                        Text("Удалить у меня", color = OneUiRed)
                    }
                    // Same order as above: the delete call finishes, then the chat list reloads at
                    // once.
                    TextButton(onClick = { close(); scope.launch { deleteChatForAll(token, chat, context); reloadKey++ } }) {
                        Text("Удалить у всех", color = OneUiRed)
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Закрыть") } }
        )
    }
}

/**
 * A list row with an initial avatar, a one-line title and subtitle cut with an ellipsis, and an
 * optional unread badge.
 */
@Composable
private fun PersonRow(title: String, subtitle: String, modifier: Modifier, unreadCount: Int = 0) {
    Row(modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(46.dp).clip(CircleShape).background(OxygenBlue),
            contentAlignment = Alignment.Center
        ) {
            // The avatar shows the title's first character in upper case: "anna" gives "A"; an
            // empty title leaves it blank.
            Text(title.take(1).uppercase(), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The badge shows only for a positive count, so the default 0 used for people rows never
        // draws it.
        if (unreadCount > 0) {
            Box(
                Modifier.clip(CircleShape).background(OneUiEmerald).padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("$unreadCount", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
