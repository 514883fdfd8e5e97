/*
 * Drives the chat screen under Robolectric by its visible labels and checks each result both on
 * screen and in the server's copy of the conversation. Each test first calls openChat, which
 * registers two users, creates their chat through ApiClient and launches MainActivity with the
 * open_chat_id extra. The partner's side is played directly through ApiClient with the partner's
 * token, so the screen must pick up those messages, photos and clips by itself. Two MediaRecorder
 * shadows replace recording: one leaves bytes in the output file, and the other fails on start and
 * stop so a test can check that recorders are released and their files removed.
 */
package com.example.neondash

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import com.example.neondash.api.ApiClient
import com.example.neondash.api.Message
import com.example.neondash.api.User
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** Robolectric's recorder writes nothing; this one leaves a few bytes in the output file on stop. */
@Implements(MediaRecorder::class)
class WritingMediaRecorder : ShadowMediaRecorder() {
    /**
     * The bytes are written after super.stop(), so the file holds 64 bytes once recording ends. A
     * non-empty file matters because the server's sendMedia answers 400 to an empty media body,
     * and the voice test waits for a stored voice message.
     */
    @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(ByteArray(64) { 7 }) }
}

/** A recorder that creates its output file on prepare; start fails while the mic is busy, stop always. */
@Implements(MediaRecorder::class)
class FailingMediaRecorder : ShadowMediaRecorder() {
    /**
     * The companion state is shared by every instance. micBusy starts true and is switched off
     * mid-test. made collects each shadow as it is constructed, so the test can read single()
     * after the first attempt and last() after the second.
     */
    companion object { var micBusy = true; val made = mutableListOf<FailingMediaRecorder>() }
    init { made += this }
    /**
     * Creating the file on prepare means a failed start leaves a file behind. The test then
     * expects the voices folder to be empty, so the screen has to delete it.
     */
    @Implementation override fun prepare() { super.prepare(); File(outputPath).createNewFile() }
    /**
     * While micBusy is true, start throws before super.start(), so the recorder never reaches the
     * recording state.
     */
    @Implementation override fun start() { if (micBusy) throw IllegalStateException("mic busy"); super.start() }
    /**
     * Stop never calls super and always throws, so a recording that is ended still has to be
     * released by the screen's own cleanup.
     */
    @Implementation override fun stop() { throw RuntimeException("no audio captured") }
}

class ChatScreenTest : AppHarness() {
    /**
     * These three fields are set only by openChat. stored(), the partner-side sends and the voice
     * and photo tests all depend on openChat having run first.
     */
    private lateinit var me: User
    private lateinit var partnerToken: String
    private var chatId = 0

    /** Alice opens her chat with Boris the way a notification does. */
    private fun openChat() {
        // register gives back the token and the user. Each call needs its own phone number,
        // because the server finds an existing user by phone.
        val (token, alice) = register("+79990000001", "Алиса", "alice")
        val (bToken, boris) = register("+79990000002", "Борис", "boris")
        me = alice; partnerToken = bToken
        // The chat is created from the first user's side before logging in, and first of the
        // returned pair is the chat id.
        chatId = runBlocking { ApiClient.getOrCreateChat(token, boris.id).getOrThrow().first }
        logIn(token, alice)
        launch(Intent(app, MainActivity::class.java).putExtra("open_chat_id", chatId))
        // The record button appears only on the chat screen, so seeing it confirms that the extra
        // opened the chat rather than the list.
        waitFor("chat screen") { has("Записать голосовое") }
    }

    /**
     * Counts only exact text matches, so every bubble with the same label (for example each photo
     * or each play button) is counted separately.
     */
    private fun count(label: String) = nodes().count { text(it) == label }

    /** The conversation as the stand-in holds it, read with the partner's token. */
    private fun stored(): List<Message> = runBlocking { ApiClient.getMessages(partnerToken, chatId).getOrThrow() }

    private fun send(text: String) {
        type("Сообщение", text)
        click("Отправить")
        // The wait checks the server first and then the screen, so a message that is only drawn
        // locally does not satisfy it.
        waitFor("'$text' sent") { stored().any { it.text == text } && has(text) }
    }

    /**
     * Writes a 60×40 solid red bitmap at quality 90 in the given format. It creates parent folders
     * first, because the camera case writes under cacheDir/shared, and returns the same file.
     */
    private fun picture(file: File, format: Bitmap.CompressFormat) = file.apply {
        parentFile?.mkdirs()
        val bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        outputStream().use { bmp.compress(format, 90, it) }
    }

    @Test fun conversation() {
        openChat()
        send("Привет, Борис")
        type("Сообщение", "   ")
        click("Отправить")
        // After a short idle, the blank input must not have produced a second stored message. The
        // server would also reject blank text with 400, so the count stays 1 either way.
        idle(10)
        assertEquals(1, stored().size)
        // The partner's message is sent straight to the server. It can only appear on screen if
        // the open chat reloads by itself.
        runBlocking { ApiClient.sendMessage(partnerToken, chatId, me.id, "Привет, Алиса").getOrThrow() }
        waitFor("partner's message after refresh") { has("Привет, Алиса") }
    }

    @Test fun editAndDelete() {
        openChat()
        send("Первое")
        send("Второе")
        longPress("Первое")
        click("Изменить")
        type("Первое", "Первое исправлено")
        click("Отправить")
        // isEdited is set by the server's editMessage. Checking it proves the screen sent an edit
        // rather than a new message.
        waitFor("edit stored") { stored().any { it.text == "Первое исправлено" && it.isEdited } }
        waitFor("edit shown") { has("Первое исправлено") && has("изменено") }
        longPress("Второе")
        click("Удалить")
        // Only the sender may delete a message on the server (otherwise 403). Both messages here
        // are the logged-in user's own.
        waitFor("delete stored") { stored().none { it.text == "Второе" } }
        waitFor("delete shown") { !has("Второе") }
    }

    @Test fun reactions() {
        openChat()
        runBlocking { ApiClient.sendMessage(partnerToken, chatId, me.id, "Как дела?").getOrThrow() }
        waitFor("message") { has("Как дела?") }
        longPress("Как дела?")
        click("❤️ Реакция")
        // single() holds because the chat contains only the partner's one message. The server
        // stores an empty reaction as null, which is what the clear step relies on.
        waitFor("reaction set") { stored().single().reaction == "❤️" && has("❤️") }
        longPress("Как дела?")
        click("Убрать реакцию")
        waitFor("reaction cleared") { stored().single().reaction == null && !has("❤️") }
    }

    @Test @Config(shadows = [WritingMediaRecorder::class])
    fun voice() {
        val played = mutableListOf<String>()
        // Every data source the player is given is recorded and reported as 60 000 ms long.
        // played.size == 1 later shows that one play click set exactly one source.
        ShadowMediaPlayer.setMediaInfoProvider { played += it.toString(); ShadowMediaPlayer.MediaInfo(60_000, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        click("Записать голосовое")
        click("Закончить запись")
        waitFor("voice stored") { stored().any { it.type == "voice" } }
        // The clip must be non-empty for the server to accept it. Its duration of 3 travels as the
        // message text.
        val clip = File(app.cacheDir, "clip.m4a").apply { writeBytes(ByteArray(64) { 3 }) }
        runBlocking { ApiClient.sendVoiceMessage(partnerToken, chatId, me.id, clip, 3).getOrThrow() }
        // Two play buttons are expected: one for the clip just recorded and one for the partner's
        // clip.
        waitFor("received voice") { count("▶ Воспроизвести") == 2 }
        click("Воспроизвести")
        waitFor("playing") { has("Остановить воспроизведение") }
        assertEquals(1, played.size)
        click("Остановить воспроизведение")
        waitFor("stopped") { !has("Остановить воспроизведение") }
    }

    @Test @Config(shadows = [FailingMediaRecorder::class])
    fun failedRecordingsAreReleased() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        click("Записать голосовое")
        // On the first attempt start() throws because micBusy is still true. The test expects a
        // toast rather than a crash.
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == "Не удалось начать запись" }
        // Exactly one recorder has been created, and it must be released even though start failed.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingMediaRecorder.made.single().state)
        // The file created on prepare must have been removed. The !! also requires that the voices
        // folder exists.
        assertEquals(0, File(app.filesDir, "voices").list()!!.size)
        FailingMediaRecorder.micBusy = false
        click("Записать голосовое")
        waitFor("recording") { has("Закончить запись") }
        // Leaving the chat while recording makes the screen end the recording. Stop throws, and
        // the recorder still has to reach STATE_RELEASED.
        activityBack()
        waitFor("chat list") { has("Чаты") }
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingMediaRecorder.made.last().state)
    }

    @Test fun photos() {
        openChat()
        val activity = controller.get()
        click("Галерея")
        // The gallery pick goes out as an activity-for-result request. The test answers it itself
        // with a file Uri of a PNG.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val png = picture(File(app.cacheDir, "gallery.png"), Bitmap.CompressFormat.PNG)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor("gallery photo") { stored().count { it.type == "image" } == 1 && count("Фото") == 1 }

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click("Камера")
        val shot = shadowOf(activity).nextStartedActivityForResult
        // The camera request carries its EXTRA_OUTPUT Uri. The test writes a JPEG under
        // cacheDir/shared using that Uri's last path segment, then returns an empty RESULT_OK
        // intent, as a camera writing to the given output would.
        val out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        picture(File(app.cacheDir, "shared/${out.lastPathSegment}"), Bitmap.CompressFormat.JPEG)
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        waitFor("camera photo") { stored().count { it.type == "image" } == 2 && count("Фото") == 2 }

        val jpeg = picture(File(app.cacheDir, "partner.jpg"), Bitmap.CompressFormat.JPEG)
        runBlocking { ApiClient.sendImageMessage(partnerToken, chatId, me.id, jpeg).getOrThrow() }
        // The third photo comes from the partner, so three "Фото" nodes means both sent and
        // received images are drawn.
        waitFor("three photos shown") { count("Фото") == 3 }
        screenshot("chat_photos")
        click("Фото")
        waitFor("full screen") { has("Фото во весь экран") }
        activityBack()
        // Back closes only the full-screen view. The partner's username is still shown, so the
        // chat stays open.
        assertFalse(has("Фото во весь экран"))
        assertTrue(has("@boris"))
    }
}
