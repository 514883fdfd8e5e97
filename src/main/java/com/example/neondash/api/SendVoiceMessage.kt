/*
 * Uploads a recorded audio file as raw audio/mp4 bytes to a chat and returns the message the
 * server created. The recipient id and the duration in seconds are each sent twice, in the query
 * string and in the x-recipient-id and x-duration headers, and both copies come from the same
 * parameters. Success handling matches the image upload: a 2xx status plus "success": true,
 * followed by ApiClient.parseMessage.
 */
package com.example.neondash.api

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/chats/:chatId/voice?recipientId=&duration=
 * Requires: Authorization: Bearer <token>, x-recipient-id, x-duration headers
 * Body: raw audio/mp4 bytes
 * Response: { "success": true, "message": {...} }
 */
suspend fun sendVoiceMessageRequest(
    audioFile: File, chatId: Int, recipientId: Int, durationSec: Int, token: String
): Result<Message> = withContext(Dispatchers.IO) {
    try {
        // The file is read fully into memory, so an absent file throws and the call returns a
        // failure before any network request is made.
        val audioBytes = audioFile.readBytes()
        val mediaType = "audio/mp4".toMediaType()
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/chats/$chatId/voice?recipientId=$recipientId&duration=$durationSec")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("x-recipient-id", recipientId.toString())
            .addHeader("x-duration", durationSec.toString())
            .post(audioBytes.toRequestBody(mediaType))
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val obj = JSONObject(body)
        if (response.isSuccessful && obj.optBoolean("success", false)) {
            // A missing "message" object throws here and is turned into a failure by the catch
            // below.
            val m = obj.getJSONObject("message")
            Result.success(ApiClient.parseMessage(m))
        } else {
            val err = obj.optString("error", "Ошибка отправки голосового сообщения")
            Result.failure(Exception(err))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
