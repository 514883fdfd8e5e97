/*
 * Uploads a JPEG file as the raw request body and returns the message the server created for it.
 * The recipient id travels both in the query string and in the x-recipient-id header. Success
 * requires a 2xx status and "success": true, after which the "message" object is converted by
 * ApiClient.parseMessage. File reading, the network call and parsing all run on the IO dispatcher,
 * and any exception becomes Result.failure.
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
 * POST /api/chats/:chatId/image?recipientId=
 * Requires: Authorization: Bearer <token>, x-recipient-id header
 * Body: raw JPEG bytes
 * Response: { "success": true, "message": {...} }
 */
suspend fun sendImageMessageRequest(
    imageFile: File, chatId: Int, recipientId: Int, token: String
): Result<Message> = withContext(Dispatchers.IO) {
    try {
        // The whole file is loaded into memory before the request is built, so a missing or
        // unreadable file throws here and ends as a failure.
        val imageBytes = imageFile.readBytes()
        // The type is always image/jpeg, whatever the file actually contains.
        val mediaType = "image/jpeg".toMediaType()
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/chats/$chatId/image?recipientId=$recipientId")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("x-recipient-id", recipientId.toString())
            .post(imageBytes.toRequestBody(mediaType))
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val obj = JSONObject(body)
        if (response.isSuccessful && obj.optBoolean("success", false)) {
            // getJSONObject throws if "message" is missing, so a success flag without a message
            // still yields a failure.
            val m = obj.getJSONObject("message")
            Result.success(ApiClient.parseMessage(m))
        } else {
            val err = obj.optString("error", "Ошибка отправки фотографии")
            Result.failure(Exception(err))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
