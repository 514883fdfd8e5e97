/*
 * Shows one conversation and lets the user send text, edit or delete own messages, react, and send
 * gallery photos, camera photos and voice recordings. A loop reloads the messages every three
 * seconds and replaces the local list only when the server's list differs, while sends, edits and
 * deletions change that list at once. Photo and voice sending are handed to sendGalleryImage,
 * sendCameraImage and sendVoiceAndScroll together with the shared message list, list state and
 * progress flag. Photos are resolved through ImageManager and decoded off the main thread. While a
 * chat is shown, NotificationHelper is given its id and its notification is cancelled.
 */
package com.example.neondash.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.neondash.api.ApiClient
import com.example.neondash.api.Message
import com.example.neondash.api.SessionManager
import com.example.neondash.api.User
import com.example.neondash.media.ImageManager
import com.example.neondash.theme.OneUiEmerald
import com.example.neondash.theme.OneUiRed
import com.example.neondash.theme.OxygenBlue
import com.example.neondash.theme.fieldColors
import com.example.neondash.util.NotificationHelper
import com.example.neondash.voice.VoiceManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The six choices of the emoji row that appears above the input while showEmojis is on.
 */
private val EMOJIS = listOf("😀", "😂", "😍", "👍", "🔥", "😢")

@Composable
fun ChatScreen(
    chatId: Int,
    partner: User,
    sessionManager: SessionManager,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no session token an empty string is passed to every API call below.
    val token = sessionManager.token ?: ""
    // Compared with each message's senderId to place and colour own bubbles on the right.
    val myId = sessionManager.userId

    // A snapshot list, so adding, replacing by index or removing a message recomposes the
    // LazyColumn.
    val messages = remember { mutableStateListOf<Message>() }
    val listState = rememberLazyListState()
    // Kept as a MutableState object, not a delegated var, so it can be handed to
    // AppendEmojiAction.
    val inputText = remember { mutableStateOf("") }
    var editingMessage by remember { mutableStateOf<Message?>(null) }
    var showEmojis by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    // Blocks a second text send or edit until the running request finishes.
    var isSendingText by remember { mutableStateOf(false) }
    // Separate from isSendingText; it drives the progress bar and is passed to the photo-sending
    // helpers.
    val isSending = remember { mutableStateOf(false) }
    // Non-null shows the message dialog drawn after the main Box.
    val selectedMessageForMenu = remember { mutableStateOf<Message?>(null) }
    val viewingFullscreenImage = remember { mutableStateOf<String?>(null) }
    val currentlyPlayingMsgId = remember { mutableStateOf<Int?>(null) }
    val currentlyPlayingPath = remember { mutableStateOf<String?>(null) }
    // Kept in state because TakePicture's result only says whether the file was written, not which
    // file.
    val tempCameraFile = remember { mutableStateOf<File?>(null) }
    // Remembered so the same managers survive recomposition for the life of this screen.
    val voiceManager = remember { VoiceManager(context) }
    val imageManager = remember { ImageManager(context) }

    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    // Keyed on chatId, so opening another chat marks it active and cancels its notification again;
    // the returned object's onDispose runs when the chat changes or the screen leaves composition.
    DisposableEffect(chatId) {
        NotificationHelper.activeChatId = chatId
        NotificationHelper.cancelNotification(context, chatId)
        VoicePlaybackDisposable(voiceManager, currentlyPlayingPath, currentlyPlayingMsgId)
    }

    // Reloads the conversation while the screen is shown; scrolls down when it grew.
    LaunchedEffect(chatId) {
        // Runs until chatId changes or the screen leaves; a failed request shows nothing and the
        // loop just waits for the next round.
        while (true) {
            ApiClient.getMessages(token, chatId).onSuccess { list ->
                if (list != messages.toList()) {
                    // Only growth scrolls: an edit or deletion keeps the position. Example: 10
                    // messages become 11, so the list jumps to index 10. Growth also guarantees
                    // the list is not empty here.
                    val grew = list.size > messages.size
                    messages.clear()
                    messages.addAll(list)
                    if (grew) listState.scrollToItem(messages.size - 1)
                }
            }
            delay(3000)
        }
    }

    // Back closes a full-screen photo first; only with none shown does it leave the chat.
    BackHandler {
        if (viewingFullscreenImage.value != null) viewingFullscreenImage.value = null else onNavigateBack()
    }

    fun startRecording() {
        if (voiceManager.startRecording()) isRecording = true else toast("Не удалось начать запись")
    }

    // Requested only when RECORD_AUDIO is missing; on grant recording starts right away, so the
    // user does not tap again.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast("Нет доступа к микрофону")
    }
    // GetContent gives null when the picker is cancelled, and then nothing is sent.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            sendGalleryImage(imageManager, uri, token, chatId, partner, context, isSending, messages, listState)
        }
    }
    // On cancel or failure the temp file reference is dropped; on success the file goes to
    // sendCameraImage with the state holding it.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = tempCameraFile.value
        if (saved && file != null) scope.launch {
            sendCameraImage(imageManager, file, token, chatId, partner, isSending, messages, listState, context, tempCameraFile)
        } else tempCameraFile.value = null
    }

    fun openCamera() {
        // The file lies under cacheDir/shared/, the folder res/xml/file_paths.xml shares.
        val file = File(context.cacheDir, "shared/photo_${System.currentTimeMillis()}.jpg")
        // The parent folder has to exist before the camera can write the file into it.
        file.parentFile?.mkdirs()
        tempCameraFile.value = file
        // The authority must match the FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        takePicture.launch(FileProvider.getUriForFile(context, "com.example.neondash.fileprovider", file))
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else toast("Нет доступа к камере")
    }

    fun send() {
        val text = inputText.value.trim()
        // Whitespace-only input sends nothing, and a tap while a request is running is ignored.
        if (text.isEmpty() || isSendingText) return
        // Captured now so the branch and the final scroll follow the mode at tap time even if the
        // user cancels the edit while the request runs.
        val editing = editingMessage
        isSendingText = true
        scope.launch {
            if (editing != null) {
                // The server's returned copy replaces the local one by id; if a reload has removed
                // it meanwhile the index is -1 and only edit mode ends.
                ApiClient.editMessage(token, chatId, editing.id, text)
                    .onSuccess { m ->
                        val index = messages.indexOfFirst { it.id == m.id }
                        if (index >= 0) messages[index] = m
                        // Cleared only on success, so a failed edit keeps the text and the edit
                        // mode for another try.
                        editingMessage = null
                        inputText.value = ""
                    }
                    .onFailure { toast(it.message ?: "Ошибка изменения") }
            } else {
                ApiClient.sendMessage(token, chatId, partner.id, text)
                    .onSuccess { m ->
                        messages.add(m)
                        inputText.value = ""
                    }
                    .onFailure { toast(it.message ?: "Ошибка отправки сообщения") }
            }
            // Reset after success and failure alike, so the send button works again.
            isSendingText = false
            // Edits keep the scroll position; new sends animate to the last message, also after a
            // failed send.
            if (editing == null && messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
    ) {
        Column(Modifier.fillMaxSize()) {
            // Top bar: back and the partner's name
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(onClick = onNavigateBack),
                    contentAlignment = Alignment.Center
                ) {
                    Text("←", fontSize = 22.sp, color = MaterialTheme.colorScheme.onSurface)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(partner.name, color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("@${partner.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }

            // weight(1f) gives the list all the height left between the top bar and the input
            // area.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keys and content types are taken from each message's id and type through the
                // lambdas given here.
                items(
                    messages.size,
                    key = ItemKeyLambda({ (it as Message).id }, messages),
                    contentType = ItemContentTypeLambda({ (it as Message).type }, messages)
                ) { i ->
                    val msg = messages[i]
                    // Own messages go right on blue with white text, the partner's go left on the
                    // surface variant colour.
                    val isOwn = msg.senderId == myId
                    val textColor = if (isOwn) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (isOwn) Alignment.CenterEnd else Alignment.CenterStart) {
                        Column(
                            Modifier
                                .widthIn(max = 280.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(if (isOwn) OxygenBlue else MaterialTheme.colorScheme.surfaceVariant)
                                .pointerInput(msg, TapToSelectHandler(selectedMessageForMenu, msg))
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) {
                            // Any type other than voice and image, unknown ones included, shows
                            // msg.text.
                            when (msg.type) {
                                "voice" -> {
                                    // Matching a single id means at most one voice bubble shows
                                    // the stop glyph at a time.
                                    val isPlaying = currentlyPlayingMsgId.value == msg.id
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            Modifier
                                                .size(34.dp)
                                                .clip(CircleShape)
                                                .background(textColor.copy(alpha = 0.2f))
                                                .clickable(onClick = PlayToggleAction(isPlaying, voiceManager, scope, currentlyPlayingMsgId, msg, context))
                                                .semantics { contentDescription = if (isPlaying) "Остановить воспроизведение" else "Воспроизвести" },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(if (isPlaying) "⏹" else "▶", color = textColor)
                                        }
                                        Spacer(Modifier.width(8.dp))
                                        Text("🎤 ${voiceLabel(msg)}", color = textColor, fontSize = 15.sp)
                                    }
                                }
                                "image" -> {
                                    // Null while loading or when the photo cannot be found or
                                    // decoded, and then the placeholder text shows.
                                    val bitmap = rememberImage(imageManager, msg.mediaData)
                                    if (bitmap != null) {
                                        Image(
                                            bitmap,
                                            contentDescription = "Фото",
                                            modifier = Modifier
                                                .heightIn(max = 320.dp)
                                                .clip(RoundedCornerShape(12.dp))
                                                .clickable(onClick = OpenFullscreenImageAction(viewingFullscreenImage, msg)),
                                            contentScale = ContentScale.Fit
                                        )
                                    } else {
                                        Text("📷 Фото", color = textColor, fontSize = 15.sp)
                                    }
                                }
                                else -> Text(msg.text, color = textColor, fontSize = 16.sp)
                            }
                            // The footer row is drawn only when there is a reaction or an edit
                            // mark, so plain bubbles stay one line shorter.
                            if (msg.reaction != null || msg.isEdited) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    msg.reaction?.let { Text(it, fontSize = 14.sp) }
                                    if (msg.isEdited) {
                                        Spacer(Modifier.width(6.dp))
                                        Text("изменено", color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Shown while an edit is in progress; the cross leaves edit mode and empties the input
            // without sending.
            editingMessage?.let {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Изменение сообщения", color = OxygenBlue, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(
                        "✕",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .clickable { editingMessage = null; inputText.value = "" }
                            .semantics { contentDescription = "Отменить изменение" }
                            .padding(4.dp)
                    )
                }
            }

            // A photo is being compressed and uploaded
            if (isSending.value) {
                // Drawn between the list and the input row, so it does not cover messages.
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = OxygenBlue)
            }

            if (showEmojis) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    EMOJIS.forEach { emoji ->
                        Text(
                            emoji,
                            fontSize = 24.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(onClick = AppendEmojiAction(inputText, emoji))
                                .padding(6.dp)
                        )
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                RoundButton("😊", "Эмодзи", MaterialTheme.colorScheme.surfaceVariant) { showEmojis = !showEmojis }
                RoundButton("🖼", "Галерея", MaterialTheme.colorScheme.surfaceVariant) { pickImage.launch("image/*") }
                RoundButton("📷", "Камера", MaterialTheme.colorScheme.surfaceVariant) {
                    // The camera opens at once when permission is already held; otherwise the
                    // request's callback opens it on grant.
                    if (hasPermission(context, Manifest.permission.CAMERA)) openCamera()
                    else cameraPermission.launch(Manifest.permission.CAMERA)
                }
                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение", maxLines = 1) },
                    maxLines = 4,
                    shape = RoundedCornerShape(22.dp),
                    colors = fieldColors()
                )
                // The mic takes the send button's place while there is nothing typed.
                if (isRecording || (inputText.value.isEmpty() && editingMessage == null)) RoundButton(
                    if (isRecording) "⏹" else "🎤",
                    if (isRecording) "Закончить запись" else "Записать голосовое",
                    if (isRecording) OneUiRed else OneUiEmerald
                ) {
                    // isRecording is cleared before stopping, so the button returns to the mic
                    // even when the recording fails.
                    if (isRecording) {
                        isRecording = false
                        val recorded = voiceManager.stopRecording()
                        // A null pair means nothing usable was recorded; otherwise both parts go
                        // to sendVoiceAndScroll.
                        if (recorded != null) scope.launch {
                            sendVoiceAndScroll(token, chatId, partner, recorded.first, recorded.second, voiceManager, messages, listState, context)
                        } else toast("Запись не удалась")
                    } else if (hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
                        startRecording()
                    } else {
                        audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
                else RoundButton("➤", "Отправить", OxygenBlue) { send() }
            }
        }

        // Full-screen photo over everything; a tap or back closes it.
        viewingFullscreenImage.value?.let { mediaData ->
            val bitmap = rememberImage(imageManager, mediaData)
            // Drawn last inside the Box, so it lies over the whole column; the bitmap is loaded
            // again through rememberImage for this media data.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { viewingFullscreenImage.value = null },
                contentAlignment = Alignment.Center
            ) {
                // The screen stays black while the bitmap loads or when it cannot be found.
                bitmap?.let { Image(it, "Фото во весь экран", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            }
        }
    }

    // Drawn outside the Box; AlertDialog shows in its own window anyway.
    selectedMessageForMenu.value?.let { selected ->
        val close = { selectedMessageForMenu.value = null }
        // The list may have been refreshed since the long press, so the current copy is used.
        val msg = messages.firstOrNull { it.id == selected.id } ?: selected
        // Only the sender's own messages offer editing and deletion.
        val isOwn = msg.senderId == myId
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Сообщение") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val toggleReaction = ToggleReactionAction(scope, token, chatId, messages, msg)
                    // The dialog closes before the action runs, so the menu is gone when the
                    // reaction changes.
                    TextButton(onClick = { close(); toggleReaction() }) {
                        // The label follows the message's current reaction: add when none, remove
                        // when one is set.
                        Text(if (msg.reaction == null) "❤️ Реакция" else "Убрать реакцию", color = OxygenBlue)
                    }
                    // Only own text messages can be edited; choosing it fills the input, and
                    // send() then takes the edit path.
                    if (isOwn && msg.type == "text") {
                        TextButton(onClick = { close(); editingMessage = msg; inputText.value = msg.text }) {
                            Text("Изменить", color = OxygenBlue)
                        }
                    }
                    if (isOwn) {
                        TextButton(onClick = {
                            close()
                            scope.launch {
                                // The message leaves the local list only after the server
                                // confirms; a failure shows a toast and keeps it.
                                ApiClient.deleteMessage(token, chatId, msg.id)
                                    .onSuccess { messages.removeAll { it.id == msg.id } }
                                    .onFailure { toast(it.message ?: "Ошибка удаления") }
                            }
                        }) {
                            Text("Удалить", color = OneUiRed)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Закрыть") } }
        )
    }
}

/**
 * A circular button with a glyph and an accessibility label; the glyph uses onSurface on the
 * surface variant colour and white on any other background.
 */
@Composable
private fun RoundButton(glyph: String, description: String, background: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        Text(glyph, fontSize = 18.sp, color = if (background == MaterialTheme.colorScheme.surfaceVariant) MaterialTheme.colorScheme.onSurface else Color.White)
    }
}

/** The photo behind an image message's media data, loaded through ImageManager; null while loading or when missing. */
@Composable
private fun rememberImage(imageManager: ImageManager, mediaData: String): ImageBitmap? {
    // produceState restarts when mediaData changes; the file lookup, any download and the decoding
    // run on the IO dispatcher.
    val bitmap by produceState<ImageBitmap?>(null, mediaData) {
        value = withContext(Dispatchers.IO) {
            // decodeFile returns null for an unreadable file, so a broken image looks the same as
            // a missing one.
            imageManager.getOrFetchImage(mediaData)?.let { BitmapFactory.decodeFile(it.absolutePath)?.asImageBitmap() }
        }
    }
    return bitmap
}

/**
 * The text of a voice message holds its length in seconds: 75 gives 1:15, 5 gives 0:05, and
 * non-numeric text gets the generic label.
 */
private fun voiceLabel(msg: Message): String =
    msg.text.toIntOrNull()?.let { "%d:%02d".format(it / 60, it % 60) } ?: "Голосовое сообщение"

/**
 * True only when the permission is granted right now; nothing is requested.
 */
private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
