/*
 * Posts one chat message as a JSON body with the bearer token and returns the server's stored
 * copy. The reply is accepted only when the status is 2xx and "success" is true, and its "message"
 * object is then converted through ApiClient.parseMessage. Every thrown exception becomes
 * Result.failure, so callers only need to inspect the Result.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/chats/:chatId/messages
 * Body: { "recipientId": int, "text": string, "type": string, "mediaData": string }
 * Requires: Authorization: Bearer <token>
 * Response: { "success": true, "message": {...} }
 */
suspend fun sendMessageRequest(
    chatId: Int, token: String, recipientId: Int, text: String, type: String, mediaData: String
): Result<Message> = withContext(Dispatchers.IO) {
    try {
        // All four fields are always included, and because the parameters are non-null Strings, an
        // empty one is sent as "".
        val json = JSONObject().apply {
            put("recipientId", recipientId)
            put("text", text)
            put("type", type)
            put("mediaData", mediaData)
        }
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/chats/$chatId/messages")
            .addHeader("Authorization", "Bearer $token")
            .post(json.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        // A non-JSON body, such as a plain-text error page, makes this constructor throw. The
        // failure then carries a parse error instead of the server's message.
        val obj = JSONObject(body)
        if (response.isSuccessful && obj.optBoolean("success", false)) {
            val m = obj.getJSONObject("message")
            Result.success(ApiClient.parseMessage(m))
        } else {
            // This branch covers both error statuses and 2xx replies whose "success" is false or
            // missing.
            val err = obj.optString("error", "Ошибка отправки сообщения")
            Result.failure(Exception(err))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
